/*
 * Payment backend with no store behind it. It reports itself inactive, ignores item loading
 * without calling the listener, returns null from purchases and false from restores, and its
 * shutdown does nothing.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class NoPayLib extends BasePayLib {

    public NoPayLib(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean isServiceActive() {
        return false;
    }

    @Override
    public void loadItemData(PayLibItemDataListener cb, List<String> skuList, String screenID) {
        // do nothing
    }

    @Override
    public String purchaseItem(Activity act, PayLibPurchaseListener cb, SkuItem item, Object developerPayloadParam, String developerPayload) {
        return null;
    }

    @Override
    public boolean restoreManagedItems(PayLibRestoreListener cb) {
        return false;
    }

    @Override
    public void shutdown() {

    }

}
