// Stand-in for Google Play Billing's BillingClient, because no registry serves a billing library with Purchase.getSku(): a store that answers unpaid (it owns no purchases, and a purchase flow ends without one).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	private final PurchasesUpdatedListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mReady;

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class FeatureType {
		public static final String SUBSCRIPTIONS = "subscriptions";
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	private BillingClient(PurchasesUpdatedListener listener) {
		mListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener mListener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(mListener);
		}
	}

	public void startConnection(BillingClientStateListener listener) {
		mReady = true;
		listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
	}

	public void endConnection() {
		mReady = false;
	}

	public boolean isReady() {
		return mReady;
	}

	public BillingResult isFeatureSupported(String feature) {
		return new BillingResult(BillingResponseCode.OK);
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		List<SkuDetails> details = new ArrayList<>();
		try {
			for (String sku : params.mSkus) {
				// Details are built from the requested ids with a zero price, where the library
				// queries the store.
				details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.mType).put("title", sku)
						.put("description", "").put("price", "0,00 €").put("price_amount_micros", 0).put("price_currency_code", "EUR").toString()));
			}
		} catch (JSONException ignore) {
		}
		mHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		// Every purchase flow is answered USER_CANCELED with a null list on the main looper,
		// without the store screen the library would show.
		mHandler.post(() -> mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
		return new BillingResult(BillingResponseCode.OK);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		// Always an empty OK list, whatever the type, where the library returns the purchases the
		// account owns.
		return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>());
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		mHandler.post(() -> listener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.mPurchaseToken));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		mHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
	}
}
