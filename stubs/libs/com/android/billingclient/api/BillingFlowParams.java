// Stand-in for Google Play Billing's BillingFlowParams, because no registry serves a billing library with Purchase.getSku().
package com.android.billingclient.api;

public class BillingFlowParams {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final BillingFlowParams mParams = new BillingFlowParams();

		/** The stand-in's purchase flow ends without a purchase, so it needs no product. */
		public Builder setSkuDetails(SkuDetails skuDetails) {
			return this;
		}

		public BillingFlowParams build() {
			return mParams;
		}
	}
}
