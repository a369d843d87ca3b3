// Stand-in for Google Play Billing's BillingClientStateListener, because no registry serves a billing library with Purchase.getSku().
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
