/*
 * Describes a purchasable product, either a subscription with a length in days or a single
 * purchase tied to a document. Instances come from JSON through the two fromJSON factories, get
 * their price later through setPrice, and are copied either to the cache stream or to an Android
 * Parcel. Both copy paths write the same fields in the same order (type ordinal, period,
 * availability, product id, second id, price), and each reader must follow the order of its
 * writer. The owner document is carried by neither path.
 */
package com.obnomex.p4p.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AboProduct implements P4PCache.P4PCacheable, Parcelable{

    /**
     * Price shown until setPrice is called, for example before store prices have been fetched.
     */
    public final static String NO_PRICE = "--";

    public enum TYPE{
        SINGLE_PURCHASE,
        ABO_7,
        ABO_30,
        ABO_60,
        ABO_90,
        ABO_180,
        ABO_365,
        ABO_XDAYS,
        INVALID;

        /**
         * Maps a day count to a type: any negative count gives INVALID, the listed counts give
         * their own constant, and any other count falls to ABO_XDAYS (14 or 0 gives ABO_XDAYS, -1
         * gives INVALID).
         */
        static TYPE typeForDays(int days){
            if (days < 0){
                return INVALID;
            }
            else{
                switch (days){
                    case 1: return SINGLE_PURCHASE;
                    case 7: return ABO_7;
                    case 30: return ABO_30;
                    case 60: return ABO_60;
                    case 90: return ABO_90;
                    case 180: return ABO_180;
                    case 365: return ABO_365;
                    default: return ABO_XDAYS;
                }
            }
        }

        /**
         * Turns a JSON duration and unit into days, with months rounded to fixed counts: (3,
         * "month") gives 90 and (12, "month") gives 365. Unlisted month counts, years other than
         * 1, unknown or null units and durations of zero or less give -1. Unit matching is
         * case-sensitive.
         */
        static int subscriptionDays(int duration, String unit){
            if (unit == null || duration <= 0){
                return -1;
            }
            else if (unit.equals("day")){
                return duration;
            }
            else if (unit.equals("month")){
                if (duration == 1){
                    return 30;
                }
                else if (duration == 2){
                    return 60;
                }
                else if (duration == 3){
                    return 90;
                }
                else if (duration == 6){
                    return 180;
                }
                else if (duration == 12){
                    return 365;
                }
                else{
                    return -1;
                }
            }
            else if (unit.equals("year")){
                return duration == 1 ? 365 : -1;
            }
            else{
                return -1;
            }
        }
    }

    /**
     * Single purchases built by fromJSON(o, owner) use 1 here.
     */
    protected int mSubscribtionPeriod = -1; // -1 for unknown
    protected TYPE mType; // type consistent with subscriptionPeriod
    protected boolean mAvailable = false;

    /**
     * Set only by the owner constructor and the single-purchase factory; objects restored from the
     * cache or a Parcel have a null owner.
     */
    protected PdfDocument mOwnerDocument = null;

    protected String mProductId = null;
    protected String miTunesProductId = null;

    protected String mPrice = NO_PRICE;

    protected AboProduct(){
        mType = TYPE.INVALID; // default not valid
    }

    protected AboProduct(PdfDocument owner){
        this();

        mOwnerDocument = owner;
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws Throwable { int ver = 1;
        out.writeInt(ver);

        // Stores the ordinal, so reordering or inserting TYPE constants changes the meaning of
        // data that is already cached.
        out.writeInt(mType.ordinal());
        out.writeInt(mSubscribtionPeriod);
        out.writeBoolean(mAvailable);
        out.writeUTF(mProductId);

        // The marker string stands in for null because writeUTF rejects null, and the reader maps
        // it back.
        if (miTunesProductId != null) {
            out.writeUTF(miTunesProductId);
        }
        else{
            out.writeUTF("nUlL");
        }

        out.writeUTF(mPrice);
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        int ver = in.readInt();
        if (ver == 1) {
            // Indexes values() by the stored ordinal, which must still be in range for the current
            // enum.
            mType = TYPE.values()[in.readInt()];

            mSubscribtionPeriod = in.readInt();
            mAvailable = in.readBoolean();
            mProductId = in.readUTF();
            miTunesProductId = in.readUTF();

            if (miTunesProductId.equals("nUlL")){
                miTunesProductId = null;
            }

            mPrice = in.readUTF();
        }
        else {
            // Any other version is rejected with the shared exception, so old cache entries are
            // not read field by field.
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        }
    }

    public static List<String> getSkus(AboProduct baseProduct){
        List<String> skus = new Vector<>();
        skus.add(baseProduct.getProductId());

        return skus;
    }

    /**
     * Keeps the input order, one id per product.
     */
    public static List<String> getSkus(List<AboProduct> baseProducts){
        List<String> skus = new Vector<>();
        for (int i = 0; i < baseProducts.size(); i++){
            skus.add(baseProducts.get(i).getProductId());
        }

        return skus;
    }

    /**
     * Sorts the given list in place in ascending period order and returns that same list. Unknown
     * periods (-1) come first: 365, -1, 30 becomes -1, 30, 365.
     */
    public static List<AboProduct> sortBySubscriptionPeriod(List<AboProduct> baseProducts){
        Collections.sort(baseProducts, new Comparator<AboProduct>() {
            @Override
            public int compare(AboProduct lhs, AboProduct rhs) {
                return (lhs.getSubscribtionPeriod() - rhs.getSubscribtionPeriod());
            }
        });

        return baseProducts;
    }

    /**
     * Builds a subscription product. duration and unit are optional, but a missing subscriptionId
     * makes getString throw JSONException. {"duration":1,"unit":"year"} gives 365 days and
     * ABO_365. A missing unit gives -1 and INVALID. Both ids get the same value, and no owner is
     * set.
     */
    public static AboProduct fromJSON(JSONObject o) throws JSONException{
        AboProduct res = new AboProduct();

        int duration = o.optInt("duration", -1);
        String unit = o.optString("unit", null);
        int subscribtionPeriod = TYPE.subscriptionDays(duration, unit);

        res.mSubscribtionPeriod = subscribtionPeriod;
        res.mAvailable = true;
        res.mProductId = o.getString("subscriptionId");
        res.miTunesProductId = res.mProductId;

        res.mType = TYPE.typeForDays(subscribtionPeriod);

        return res;
    }

    public static final SimpleDateFormat SINGLE_PURCHASE_SKU_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Builds a single-purchase product for an owner document. optString returns an empty string
     * for a missing key, so absent ids become "" rather than null.
     */
    public static AboProduct fromJSON(JSONObject o, PdfDocument owner) throws JSONException{
        AboProduct res = new AboProduct();

        res.mAvailable = true;
        res.mSubscribtionPeriod = 1;
        res.mOwnerDocument = owner;

        res.mProductId = o.optString("googleProductId");
        res.miTunesProductId = o.optString("itunesProductId");
        res.mType = TYPE.SINGLE_PURCHASE;

        return res;
    }

    public PdfDocument getDocument(){
        return mOwnerDocument;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getProductId() {
        return mProductId;
    }

    public int getSubscribtionPeriod() {
        return mSubscribtionPeriod;
    }

    public TYPE getType() {
        return mType;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void setPrice(String s) {
        mPrice = s;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    //##########################################################
    //  Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. writeToParcel never writes a null
     * second id, so the marker comparison has a string to test.
     */
    AboProduct(Parcel in)
    {
        mType = TYPE.values()[in.readInt()];

        mSubscribtionPeriod = in.readInt();
        // The boolean travels as an int, 1 or 0.
        mAvailable = in.readInt() > 0;
        mProductId = in.readString();
        miTunesProductId = in.readString();

        if (miTunesProductId.equals("nUlL")){
            miTunesProductId = null;
        }

        mPrice = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(mType.ordinal());

        dest.writeInt(mSubscribtionPeriod);
        dest.writeInt(mAvailable ? 1 : 0);
        dest.writeString(mProductId);

        if (miTunesProductId != null) {
            dest.writeString(miTunesProductId);
        }
        else{
            dest.writeString("nUlL");
        }

        dest.writeString(mPrice);
    }

    /**
     * Android uses this creator to rebuild products from a Parcel through the reading constructor.
     */
    public static final Parcelable.Creator<AboProduct> CREATOR = new Parcelable.Creator<AboProduct>()
    {
        public AboProduct createFromParcel(Parcel in)
        {
            return new AboProduct(in);
        }

        public AboProduct[] newArray(int size)
        {
            return new AboProduct[size];
        }
    };
    //#################################################
}
