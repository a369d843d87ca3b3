// Stand-in for Google Play Billing's AcknowledgePurchaseParams, because no registry serves a billing library with Purchase.getSku().
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
	String mPurchaseToken;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

		public Builder setPurchaseToken(String purchaseToken) {
			mParams.mPurchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build() {
			return mParams;
		}
	}
}
