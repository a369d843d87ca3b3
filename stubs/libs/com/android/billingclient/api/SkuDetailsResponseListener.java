// Stand-in for Google Play Billing's SkuDetailsResponseListener, because no registry serves a billing library with Purchase.getSku().
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
