// Stand-in for Google Play Billing's BillingResult, because no registry serves a billing library with Purchase.getSku().
package com.android.billingclient.api;

public class BillingResult {
	private final int mResponseCode;

	BillingResult(int responseCode) {
		mResponseCode = responseCode;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	@Override
	public String toString() {
		return "BillingResult{responseCode=" + mResponseCode + "}";
	}
}
