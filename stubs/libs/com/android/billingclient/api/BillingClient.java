// Stand-in for Google Play Billing's BillingClient, because no registry serves a billing library with Purchase.getSku(): a store that answers unpaid (it owns no purchases, and a purchase flow ends without one).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BillingClient {
	/** Set only by tests: a purchase flow then ends with a purchase that carries no valid signature. */
	public static boolean sPaid = false;
	private static final HashMap<String, List<Purchase>> sOwned = new HashMap<>();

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
				details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.mType).put("title", sku)
						.put("description", "").put("price", "0,00 €").put("price_amount_micros", 0).put("price_currency_code", "EUR").toString()));
			}
		} catch (JSONException ignore) {
		}
		mHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		List<Purchase> bought = null;
		if (sPaid) {
			try {
				SkuDetails sku = params.mSkuDetails;
				Purchase purchase = new Purchase(new JSONObject().put("productId", sku.getSku()).put("purchaseToken", UUID.randomUUID().toString())
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", Purchase.PurchaseState.PURCHASED).toString(), "unsigned");
				bought = new ArrayList<>();
				bought.add(purchase);
				synchronized (BillingClient.class) {
					owned(sku.getType()).add(purchase);
				}
			} catch (JSONException ignore) {
			}
		}
		final List<Purchase> purchases = bought;
		mHandler.post(() -> mListener.onPurchasesUpdated(new BillingResult(purchases != null ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED), purchases));
		return new BillingResult(BillingResponseCode.OK);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		synchronized (BillingClient.class) {
			return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned(skuType)));
		}
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		boolean consumed = false;
		synchronized (BillingClient.class) {
			for (List<Purchase> list : sOwned.values()) {
				consumed |= list.removeIf(p -> p.getPurchaseToken().equals(params.mPurchaseToken));
			}
		}
		BillingResult result = new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
		mHandler.post(() -> listener.onConsumeResponse(result, params.mPurchaseToken));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		mHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
	}

	private static List<Purchase> owned(String skuType) {
		return sOwned.computeIfAbsent(skuType, k -> new ArrayList<>());
	}
}
