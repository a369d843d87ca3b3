/*
 * Google Play side of the payment layer. initPayments tries to install a PayLibGooglePlayApi as
 * the shared singleton and installs NoPayLib instead if that constructor throws. Subclasses also
 * get subscription sku helpers, driven by a JSON dictionary that maps an offline sku to a version
 * suffix and by an optional regex that strips such suffixes.
 */
package com.obnomex.paylib;

import android.content.Context;
import android.util.Log;

import com.obnomex.paylib.googleplay.PayLibGooglePlayApi;

import org.json.JSONObject;

public abstract class PayLib extends BasePayLib {

    private static boolean initGooglePlay(Context ctx, String publicKey, SkuMapping skuMapping) {
        // PayLibConsts.get is created on the first init and reused afterwards.
        if (PayLibConsts.get == null) {
            PayLibConsts.create();
        }
        // The mapping is set before the store is built, so it stays in effect even if init falls
        // back to NoPayLib.
        SkuItem.skuMapping = skuMapping;
        // The previous backend is shut down before it is replaced.
        if (singleton != null) {
            singleton.shutdown();
            singleton = null;
        }

        try {
            singleton = new PayLibGooglePlayApi(ctx, publicKey);
            return true;
        } catch (Throwable th) {
            Log.e(BasePayLib.TAG, "init Google Failed...", th);
        }
        return false;
    }

    public static boolean initPayments(Context ctx, boolean amazonPayments,
                                          String publicKey,
                                          SkuMapping skuMapping) {
        // Returns false only when both the Google Play backend and NoPayLib fail to construct.
        if (initGooglePlay(ctx, publicKey, skuMapping))
            return true;
        return BasePayLib.initNoPayments(ctx);
    }


    /* google subscription management */
    protected boolean mReplaceDotToCommaInPrice = true;
    protected JSONObject mSubsPriceSuffixDictionary;


    protected PayLib(Context ctx) {
        super(ctx);
    }


    /**
     * With the inherited regex, "sub.monthly.v12" becomes "sub.monthly", while "x.v12a" stays
     * unchanged because \b needs a word boundary after the digits.
     */
    protected String getGoogleSubscriptionBaseSku(String offlineSku) {
        if (mSubsVersionSuffixRegex != null)
            return offlineSku.replaceFirst(mSubsVersionSuffixRegex, "");

        return offlineSku;
    }

    /**
     * Appends the dictionary's suffix for the sku, so {"sub.monthly":".v3"} turns sub.monthly into
     * sub.monthly.v3. A sku missing from the dictionary, or a missing dictionary, returns the sku
     * unchanged.
     */
    protected String getGoogleSubscriptionVersionedSku(String offlineSku) {
        final String googleVersionSuffix;
        if (mSubsPriceSuffixDictionary != null &&
                (googleVersionSuffix = mSubsPriceSuffixDictionary.optString(offlineSku, null)) != null)
            return offlineSku + googleVersionSuffix;
        else
            return offlineSku;
    }

    public boolean isGoogleSubscription(String offlineSku) {
        // Only skus listed in the dictionary count, and the suffixesRegEx key is removed on load
        // so it never matches.
        return (mSubsPriceSuffixDictionary != null && mSubsPriceSuffixDictionary.has(offlineSku));
    }

    public void setReplaceDotToCommaInPrice(boolean replaceDotToCommaInPrice) {
        this.mReplaceDotToCommaInPrice = replaceDotToCommaInPrice;
    }

    /**
     * On a parse error it returns false and keeps the previous dictionary and regex.
     */
    protected boolean setSubsConfigJson(String subsConfigJsonStr) {
        try {
            mSubsPriceSuffixDictionary = new JSONObject(subsConfigJsonStr);

            // it may be used for regex match
            if (mSubsPriceSuffixDictionary.has("suffixesRegEx")) {
                // The regex from the JSON replaces the inherited default and is removed from the
                // dictionary so it is not treated as a sku.
                mSubsVersionSuffixRegex = mSubsPriceSuffixDictionary.getString("suffixesRegEx");
                mSubsPriceSuffixDictionary.remove("suffixesRegEx");
            }

            return true;
        } catch (Throwable tr) {
            return false;
        }


    }
    /* google subscription management */

}
