package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;
import java.util.List;

public abstract class BasePayLib {
	

    public interface PayLibPurchaseListener {
        public static final int PAYLIB_PURCHASE_STATUS_OK = 0;
        public static final int PAYLIB_PURCHASE_STATUS_ITEM_ALREADY_OWNED = -1;

        /**
         * @param sku
         * @param item
         * @param success
         * @param status
         * @param orderID
         * @param purchaseToken
         * @param signature
         * @param developerPayloadParam
         */
        void payLibPurchaseResult(String sku, SkuItem item, boolean success, int status, String orderID,
                                  String purchaseToken, String signature, Object developerPayloadParam);

    }

    public interface PayLibItemDataListener {

        /**
         * @param itemlist
         */
        void payLibItemDataLoaded(List<SkuItem> itemlist);
    }

    public interface PayLibRestoreListener {

        public static final int PAYLIB_RESTORE_STATUS_OK = 0;
        public static final int PAYLIB_RESTORE_STATUS_ERROR_NO_ACCOUNT = -1;
        public static final int PAYLIB_RESTORE_STATUS_ERROR = -2;

        void payLibItemRestored(String sku, String orderID, String purchaseToken, String developerPayload, String signature);
        void payLibSubscriptionPeriodRestored(String sku, String orderID, String purchaseToken,
                                              String developerPayload, Date startDate, Date endDate, String period);

        /**
         * @param status
         * @param itemCount number of items restored
         */
        void payLibRestoreFinished(int status, int itemCount);
    }


    public static final boolean DBG = true;
    public static final String TAG = "PayLib";

    /* singleton handling */
    protected static BasePayLib singleton;

    /**
     * Null until one of the init methods succeeds.
     */
    public static BasePayLib get() {
        return singleton;
    }

    public static SkuMapping getSkuMapping() {
        return SkuItem.skuMapping;
    }

    /**
     * Any existing instance is shut down and dropped first. On failure the singleton stays null
     * and false is returned.
     */
    public static boolean initNoPayments(Context ctx) {
        if (singleton != null) {
            singleton.shutdown();
            singleton = null;
        }

        try {
            singleton = new NoPayLib(ctx);
            return true;
        } catch (Throwable th) {
            Log.e(BasePayLib.TAG, "init NoPayLib Failed...", th);
        }
        return false;
    }

    /**
     * Dictionary-based mapping is used to convert platform sku-s to store sku-s.
     *
     * @param skuMappingJson String object in json format; key must be form (or contain) platform sku,
     *                       value must be full store sku
     */
    public static void setDictionarySkuMapping(String skuMappingJson) {
        // Invalid JSON clears the mapping to null, so SkuItem then uses skus unmapped.
        try {
            SkuItem.skuMapping = new DictionarySkuMapping(skuMappingJson);
        } catch (Throwable tr) {
            Log.e(TAG, "setDictionarySkuMapping failed on skuMappingJsonStr: " + skuMappingJson, tr);
            SkuItem.skuMapping=null;
        }
    }
    /* singleton handling */


    protected Context mCtx;
    /**
     * Matches a version suffix of ".v" plus 1–3 digits at a word boundary: "abo.monthly.v12"
     * becomes "abo.monthly".
     */
    protected String mSubsVersionSuffixRegex = "\\.v[0-9]{1,3}\\b";


    protected BasePayLib(Context ctx) {
        mCtx = ctx;
    }


    public abstract boolean isServiceActive();

    /**
     * @return current id (depending on the used store)
     */
    public synchronized String getCurrentUserId() {
        // Fixed placeholder here; store-specific subclasses return a real id.
        return "NULL_ACCOUNT_UID";
    }

    /**
     * By default the result is not consumed, so the caller should handle it.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    /**
     * loads items return in payLibItemDataLoaded
     *
     * @param skuList
     */
    public abstract void loadItemData(PayLibItemDataListener cb, List<String> skuList,
                                      String screenID);

    /**
     * @param act
     * @param cb
     * @param item
     * @param developerPayloadParam - will be returned as developerPayloadParam in payLibPurchaseResult()
     * @return result depending on the used store
     */
    public abstract String purchaseItem(Activity act, PayLibPurchaseListener cb, SkuItem item, Object developerPayloadParam, String developerPayload);

    /**
     * @param cb
     * @return false on error
     */
    public abstract boolean restoreManagedItems(PayLibRestoreListener cb);

    public abstract void shutdown();




}
