// Stand-in for the CeleraOne connector SDK's C1ConnectorSettings, because no registry serves that SDK.
package com.celeraone.connector.sdk.model;

public class C1ConnectorSettings {
	private final C1LogSettings mLogSettings = new C1LogSettings();
	private String mApiBaseUrl, mCipBaseUrl, mStoreId, mOrigin, mClientKey, mClientSecret, mAppId;
	private boolean mNetworkSecurityHeader;

	public void setApiBaseUrl(String url) {
		mApiBaseUrl = url;
	}

	public void setCipBaseUrl(String url) {
		mCipBaseUrl = url;
	}

	public void setStoreId(String storeId) {
		mStoreId = storeId;
	}

	public void setOrigin(String origin) {
		mOrigin = origin;
	}

	public void setClientKey(String clientKey) {
		mClientKey = clientKey;
	}

	public void setClientSecret(String clientSecret) {
		mClientSecret = clientSecret;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	public void setEnableNetworkSecurityHeader(boolean enable) {
		mNetworkSecurityHeader = enable;
	}

	public boolean isNetworkSecurityHeaderEnabled() {
		return mNetworkSecurityHeader;
	}

	public C1LogSettings getC1LogSettings() {
		return mLogSettings;
	}

	public static class C1LogSettings {
		private boolean mEnabled;

		public void setEnabled(boolean enabled) {
			mEnabled = enabled;
		}
	}
}
