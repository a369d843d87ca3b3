// Stand-in for Google Play Billing's ConsumeResponseListener, because no registry serves a billing library with Purchase.getSku().
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
