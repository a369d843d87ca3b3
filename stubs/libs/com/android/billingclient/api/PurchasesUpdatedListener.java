// Stand-in for Google Play Billing's PurchasesUpdatedListener, because no registry serves a billing library with Purchase.getSku().
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
