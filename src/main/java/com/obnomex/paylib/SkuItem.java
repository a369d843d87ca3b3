/*
 * Describes one purchasable store item: its sku in platform form, store form or both, with price,
 * title, description, type, purchase state and an app-supplied object. The static skuMapping
 * converts between the two sku forms: the missing form is derived on first read and cached in its
 * field. A price can be set from a display string parsed by CurrencyUtil, from that string with a
 * micro-unit fallback, or from parts already parsed.
 */
package com.obnomex.paylib;

import com.obnomex.util.CurrencyUtil;

public class SkuItem {
    /* --- store item type --- */
    public enum SkuItemType {CONSUMABLE, ENTITLED, SUBSCRIPTION }

    /**
     * Shared by all items and set by PayLib.initGooglePlay and BasePayLib.setDictionarySkuMapping.
     * When it is null, each sku getter returns the other form unchanged.
     */
    static SkuMapping skuMapping;
    public final static String UNKNOWN_TITLE = "--";
    public final static String UNKNOWN_DESC = "--";
    public final static String UNKNOWN_PRICE = "--";


    /**
     * mPrice starts as "--", so an item whose price was never set still has placeholder text.
     */
    protected String mPrice = UNKNOWN_PRICE, mCurrencyCode;
    protected String mTransactionId;
    protected String mTitle;
    protected String mDescription;
    protected String mCurrencySign;
    /**
     * Stays 0 until a setter parses a price.
     */
    protected double mPriceVal;

    protected String mSKU;

    protected String mStoreSku;
    protected String mOriginalStoreProductId;

    protected String mGooglePlayToken;
    protected SkuItemType mItemType;
    /* --- store item type --- */

    protected boolean mPurchased = false;

    protected Object mObject;//for apps which want to attach an object to the skuitem


    /*	---- public functions ---- */
    /* --- getter --- */

    public String getCurrencySign() {
        return mCurrencySign;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    /* --- store item type --- */
    public SkuItemType getItemType() {
        return mItemType;
    }
    /* --- store item type --- */


    public double getPriceVal() {
        return mPriceVal;
    }

    public String getGooglePlayToken() {
        return mGooglePlayToken;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getName() {

        // A stored mSKU is returned first. Otherwise the store sku is mapped and the result
        // cached, so a later change of skuMapping does not affect this item.
        if ( mSKU != null )
            return mSKU;

        if ( skuMapping != null ){
            mSKU = skuMapping.mapToPlatformSku(mStoreSku);
            return mSKU;
        }

        // Without a mapping, the store sku is returned as the name.
        return mStoreSku;
    }

    public String getStoreSku() {

        // Mirrors getName: the cached store sku first, then a mapped and cached value, then the
        // platform sku.
        if ( mStoreSku != null )
            return mStoreSku;

        if ( skuMapping != null ){
            mStoreSku = skuMapping.mapToStoreSku(mSKU);
            return mStoreSku;
        }

        return mSKU;
    }

    public String getOriginalStoreProductId() {
        return mOriginalStoreProductId;
    }

    public String getPrice() {
        return mPrice;
    }

    public Object getObject() {
        return mObject;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    @Override
    public String toString() {
        return "SkuItem{" +
                "mSKU='" + mSKU + '\'' +
                ", mPrice='" + mPrice + '\'' +
                ", mCurrencyCode='" + mCurrencyCode + '\'' +
                ", mPriceVal=" + mPriceVal +
                ", mOriginalStoreProductId='" + mOriginalStoreProductId + '\'' +
                ", mStoreSku='" + mStoreSku + '\'' +
                '}';
    }

    /* --- getter --- */


    /* --- setter --- */

    /**
     * @param consumable true turns an entitled item into a consumable one, false turns a consumable item into an entitled one
     */
    public void setConsumable(boolean consumable) {
        // Only swaps between ENTITLED and CONSUMABLE, and leaves SUBSCRIPTION or a null type as it
        // is.
        if (consumable) {
            if (mItemType == SkuItemType.ENTITLED)
                mItemType = SkuItemType.CONSUMABLE;
        } else {
            if (mItemType == SkuItemType.CONSUMABLE)
                mItemType = SkuItemType.ENTITLED;
        }
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setGooglePlayToken(String googlePlayToken) {
        this.mGooglePlayToken = googlePlayToken;
    }

    public void setItemType(SkuItemType type) {
        this.mItemType = type;
    }

    public void setName(String sKU) {
        mSKU = sKU;
    }

    public void setOriginalStoreProductId(String mOriginalStoreProductId) {
        this.mOriginalStoreProductId = mOriginalStoreProductId;
    }

    public void setObject(Object object) {
        this.mObject = object;
    }

    public void setPrice(String price) {
        this.mPrice = price;
        // If parsing fails, the previous value, sign and code are kept, while mPrice already holds
        // the new string.
        CurrencyUtil.Price p = CurrencyUtil.parsePriceWithSymbol(price);
        if (p != null) {
            mPriceVal = p.value;
            mCurrencySign = p.currencySign;
            mCurrencyCode = p.currencyCode;
        }
    }

    public void setPrice(String price, String currencyCode, String currencyValue) {
        this.mPrice = price;
        CurrencyUtil.Price p = CurrencyUtil.parsePriceWithSymbol(price);
        if (p != null) {
            mPriceVal = p.value;
            mCurrencySign = p.currencySign;
            mCurrencyCode = p.currencyCode;
        }
        // Falls back to the given code and micro-unit amount when the string cannot be parsed or
        // CurrencyUtil reports code "---". For example, "1990000" gives 1.99, and a non-numeric
        // value gives 0.
        if (p == null || mCurrencyCode.equals("---")) {
            mCurrencyCode = currencyCode;
            // The sign is set to the code itself, such as EUR.
            mCurrencySign = currencyCode;
            try {
                mPriceVal = Double.parseDouble(currencyValue) / 1000000;
            } catch (Throwable th) {
                mPriceVal = 0;
            }
        }
    }

    /**
     * Skips CurrencyUtil and stores the given code as the sign as well.
     */
    public void setPriceParsed(String priceString, String currencyCode, double amount) {
        this.mPrice = priceString;
        mCurrencyCode = currencyCode;
        mCurrencySign = currencyCode;
        mPriceVal = amount;

    }

    public void setPurchased(boolean purched) {
        this.mPurchased = purched;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setTransactionId(String transactionId) {
        this.mTransactionId = transactionId;
    }


    /* --- setter --- */
	
	/*	========== public functions ========== */

    /**
     * @param sku
     * @param type
     * @param isStoreSku true if sku is a store sku, false if it is a platform sku
     */
    public SkuItem(String sku, SkuItemType type, boolean isStoreSku) {

        // Only one sku form is stored here, and getName or getStoreSku derives the other through
        // skuMapping.
        if (isStoreSku)
            this.mStoreSku = sku;
        else
            this.mSKU = sku;

        this.mItemType = type;
    }

    /**
     * copy fields BUT NOT mStoreSku, mOriginalStoreProductId or mGooglePlayToken
     *
     * @param other
     */
    public SkuItem(SkuItem other) {
        this.mCurrencyCode = other.mCurrencyCode;
        this.mCurrencySign = other.mCurrencySign;
        this.mDescription = other.mDescription;
        this.mItemType = other.mItemType;
        this.mPrice = other.mPrice;
        this.mPriceVal = other.mPriceVal;
        this.mPurchased = other.mPurchased;
        // Since mStoreSku is not copied, the copy's getStoreSku derives it again from mSKU through
        // the current mapping, or returns mSKU if there is no mapping.
        this.mSKU = other.mSKU;
        this.mTitle = other.mTitle;
        this.mTransactionId = other.mTransactionId;
        // The copy refers to the same attached object as the original.
        this.mObject = other.mObject;
    }

}
