// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener, because no registry serves a billing library with Purchase.getSku().
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
