// Stand-in for Google Play Billing's Purchase, because no registry serves a billing library with Purchase.getSku().
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final JSONObject mJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getPurchaseToken() {
		return mJson.optString("purchaseToken");
	}

	public long getPurchaseTime() {
		return mJson.optLong("purchaseTime");
	}

	/**
	 * Returns the raw purchaseState field (0 when it is missing), whereas the library maps the
	 * stored value onto its PurchaseState constants.
	 */
	public int getPurchaseState() {
		return mJson.optInt("purchaseState");
	}

	public boolean isAcknowledged() {
		return mJson.optBoolean("acknowledged");
	}

	public boolean isAutoRenewing() {
		return mJson.optBoolean("autoRenewing");
	}

	public String getDeveloperPayload() {
		return mJson.optString("developerPayload");
	}

	public static final class PurchaseState {
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	public static class PurchasesResult {
		private final BillingResult mBillingResult;
		private final List<Purchase> mPurchases;

		PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
			mBillingResult = billingResult;
			mPurchases = purchases;
		}

		public BillingResult getBillingResult() {
			return mBillingResult;
		}

		public List<Purchase> getPurchasesList() {
			return mPurchases;
		}
	}
}
