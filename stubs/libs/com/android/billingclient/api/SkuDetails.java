// Stand-in for Google Play Billing's SkuDetails, because no registry serves a billing library with Purchase.getSku().
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject mJson;

	public SkuDetails(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getType() {
		return mJson.optString("type");
	}

	public String getPrice() {
		return mJson.optString("price");
	}

	public long getPriceAmountMicros() {
		return mJson.optLong("price_amount_micros");
	}

	public String getPriceCurrencyCode() {
		return mJson.optString("price_currency_code");
	}

	public String getTitle() {
		return mJson.optString("title");
	}

	public String getDescription() {
		return mJson.optString("description");
	}
}
