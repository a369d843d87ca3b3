package com.obnomex.paylib;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Mapping from a JSON object whose keys are platform skus and values store skus. A sku not in
 * it maps to itself.
 */
public class DictionarySkuMapping implements SkuMapping {

	private final JSONObject mDictionary;

	public DictionarySkuMapping(String a_Json) throws JSONException {
		mDictionary = new JSONObject(a_Json);
	}

	@Override
	public String mapToPlatformSku(String a_StoreSku) {
		for (Iterator<String> it = mDictionary.keys(); it.hasNext(); ) {
			String platformSku = it.next();
			if (mDictionary.optString(platformSku).equals(a_StoreSku))
				return platformSku;
		}
		return a_StoreSku;
	}

	@Override
	public String mapToStoreSku(String a_PlatformSku) {
		return mDictionary.optString(a_PlatformSku, a_PlatformSku);
	}
}
