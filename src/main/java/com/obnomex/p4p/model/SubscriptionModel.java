/*
 * Holds a list of subscription products parsed from a JSON array and writes it to the P4PCache in
 * a binary form: a version int, a count, then each product's own data. Deserializing rejects any
 * version other than 1, and the two methods must keep the same layout.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SubscriptionModel implements P4PCache.P4PCacheable
{
    private List<AboProduct> products = new ArrayList<>();

    /**
     * Each array element becomes one product, in order. Any failure, such as null or non-array
     * input, returns null rather than a partial model.
     */
    public static SubscriptionModel fromJSON(String json)
    {
        try
        {
            JSONArray array = new JSONArray(json);
            SubscriptionModel model = new SubscriptionModel();
            for (int i = 0; i < array.length(); i++)
            {
                AboProduct prod = AboProduct.fromJSON(array.optJSONObject(i));
                model.products.add(prod);
            }

            return model;
        }
        catch (Throwable ignored)
        {
        }

        return null;
    }

    /**
     * Returns the list itself, so changes made by callers change the model.
     */
    public List<AboProduct> getSubscriptionProducts()
    {
        return products;
    }

    @Override
    public void p4pCacheDeserialize(DataInput o) throws Throwable
    {
        int ver = o.readInt();
        // A cached version other than 1 throws the shared exception instead of reading a layout
        // that may differ.
        if (ver != 1)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;

        int num = o.readInt();
        // Cleared first, so deserializing into a used model replaces its products instead of
        // adding to them.
        products.clear();
        for (int i = 0; i < num; i++)
        {
            AboProduct product = new AboProduct();
            product.p4pCacheDeserialize(o);

            products.add(product);
        }
    }

    @Override
    public void p4pCacheSerialize(DataOutput o) throws Throwable
    {
        // Must match the version that p4pCacheDeserialize accepts.
        int ver = 1; // Version
        o.writeInt(ver);
        o.writeInt(products.size());
        for (AboProduct purchase : products)
        {
            purchase.p4pCacheSerialize(o);
        }
    }
}
