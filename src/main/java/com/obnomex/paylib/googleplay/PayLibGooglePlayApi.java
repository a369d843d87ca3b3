/*
 * Wraps the Google Play Billing client to load product details, launch purchases, restore owned
 * purchases and check their signatures, reporting each outcome to the PayLib listeners. The
 * constructor connects one BillingClient, and its setup callback sets the billing and subscription
 * support flags that the tasks read. Every task first waits in PayLibTask for the client to be
 * ready, then queries Play or launches a flow. Purchase results arrive later in
 * onPurchasesUpdated, which matches them to the single pending PurchaseOp, verifies them, consumes
 * or acknowledges them and closes the op through endAsyncPurchaseOp. mPurchases caches verified
 * purchases so that an already-owned item can be found again and consumed.
 */
package com.obnomex.paylib.googleplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnomex.events.EV;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.PayLibConsts;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.googleplay.util.Base64;
import com.obnomex.paylib.googleplay.util.Base64DecoderException;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The instance registers itself as the purchase-update, consume and acknowledge listener, so every
 * billing callback that is not given its own listener object lands in the methods of this class.
 */
@SuppressLint("StaticFieldLeak")
public class PayLibGooglePlayApi extends PayLib implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {

    /**
     * Base64 text of the X.509 public key used by verifyPurchase; it is decoded again on every
     * verification rather than kept as a PublicKey.
     */
    protected String mBase64PublicKey;
    /**
     * Non-null while a restore started through restoreManagedItems is running;
     * RestoreTask.onPostExecute clears it, and until then further restore requests are refused.
     */
    protected RestoreTask mCurrRestore;
    /**
     * Both support flags stay false until onBillingSetupFinished runs, so a task that passes the
     * readiness wait before setup has finished still sees billing as unsupported.
     */
    protected boolean mBillingSupported = false;
    protected boolean mSubscriptionSupported = false;

    /**
     * Posted with the evPayLibInitFailed event both when the service disconnects and when shutdown
     * ends the connection.
     */
    public static final String NO_SERVICE_ERROR = "PayLibGoogleApi3->no Play service to bind!";
    /**
     * One Calendar shared by all instances; normalizeToDayStart sets it and reads it back in
     * place.
     */
    private static final Calendar calendar = Calendar.getInstance();
    /**
     * The single pending purchase: startAsyncPurchaseOp sets it only when it is null and
     * endAsyncPurchaseOp clears it, and purchase callbacks are acted on only while it is set.
     */
    protected PurchaseOp mCurrPurchaseOp = null;
    /**
     * Verified purchases keyed by the SKU Play reports for them; handlePurchase adds entries,
     * setRestoredPurchaseTokens replaces the whole content, and the ITEM_ALREADY_OWNED paths read
     * it to find a purchase token.
     */
    protected final HashMap<String, Purchase> mPurchases = new HashMap<>();

    /**
     * Holds each LoadItemTask from the moment loadItemData queues it until notifyIfDone removes
     * it, keeping the task referenced while its async queries are outstanding.
     */
    protected final List<LoadItemTask> mCurrLoadTasks = new ArrayList<>();

    /**
     * A single thread runs load and restore tasks one after another; purchase tasks run on the P4P
     * executor instead.
     */
    Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Created by connect and set back to null by shutdown; the tasks use it on their background
     * threads.
     */
    private BillingClient billingClient;

    /**
     * Connection starts at once, but the support flags are only filled in when Play answers the
     * setup request.
     */
    public PayLibGooglePlayApi(Context context, String base64PublicKey) {
        super(context);
        mBase64PublicKey = base64PublicKey;

        connect();
    }

    /**
     * A purchase counts for the pending op when its reported SKU equals the op's store SKU, or
     * when its subscription base SKU, mapped to platform naming, equals it. Only a PURCHASED
     * purchase with a valid signature ends the op as successful; a matching one in any other state
     * ends it as failed. Purchases matching no pending op are neither cached nor reported, and any
     * exception thrown here is swallowed.
     */
    private void handlePurchase(@NonNull BillingResult billingResult, Purchase purchase) {
        if (purchase == null) {
            return;
        }

        try {
            String signedData = purchase.getOriginalJson();
            String signature = purchase.getSignature();

            // Without a pending op the purchase is dropped here, so updates Play delivers outside
            // a purchase flow are handled only by a later restore.
            if (mCurrPurchaseOp != null) {
                String currSku = mCurrPurchaseOp.item.getStoreSku();
                // The reported subscription SKU may carry a version, so it is also reduced to its
                // base SKU and mapped before comparing.
                String baseSku = getGoogleSubscriptionBaseSku(purchase.getSku());
                String norm = BasePayLib.getSkuMapping() != null ? BasePayLib.getSkuMapping().mapToPlatformSku(baseSku) : baseSku;
                if (currSku.equals(purchase.getSku()) || currSku.equals(norm)) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && verifyPurchase(mBase64PublicKey, signedData, signature)) {
                        synchronized (mPurchases) {
                            // Caching the purchase lets a later ITEM_ALREADY_OWNED response find
                            // its token.
                            mPurchases.put(purchase.getSku(), purchase);
                        }
                        // A non-renewing consumable is consumed so it can be bought again;
                        // anything else is acknowledged once, since Play refunds purchases that
                        // are neither consumed nor acknowledged in time. Both calls are
                        // asynchronous and their results are only logged.
                        if (mCurrPurchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE && !purchase.isAutoRenewing()) {
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.consumeAsync(consumeParams, this);
                        } else if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                        }

                        // The op ends without waiting for the consume or acknowledge result; the
                        // listener receives the raw JSON and signature, and the OK code reaches it
                        // as 0.
                        endAsyncPurchaseOp(true, billingResult.getResponseCode(), mCurrPurchaseOp.payload, signedData, signature);
                    } else {
                        // Reached for a PENDING purchase or a failed signature check; the batch
                        // code is OK here, so the listener sees purchased false with code 0.
                        endAsyncPurchaseOp(false, billingResult.getResponseCode(), mCurrPurchaseOp.payload, signedData, signature);
                    }
                }
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Used by restore to skip purchases lacking a SKU, token or signature before caching or
     * reporting them.
     */
    private static boolean isPurchaseComplete(@NonNull Purchase purchase) {
        return !TextUtils.isEmpty(purchase.getSku())
                && !TextUtils.isEmpty(purchase.getPurchaseToken())
                && !TextUtils.isEmpty(purchase.getSignature());
    }

    /**
     * Truncates to midnight in the default time zone: a Date at 14:35:12.250 comes back as
     * 00:00:00.000 of the same local day, as a new Date from getTime.
     */
    public static Date normalizeToDayStart(Date date) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Synchronized and does nothing once a client exists, so only the first call, or the first
     * after shutdown, builds and connects one. Pending purchases are enabled, so updates may carry
     * PENDING purchases, which handlePurchase does not count as bought.
     */
    protected synchronized void connect() {
        if (billingClient != null) {
            return;
        }

        billingClient = BillingClient.newBuilder(mCtx)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Both flags are reset first so a repeated setup result replaces earlier values
                // instead of keeping them.
                mSubscriptionSupported = mBillingSupported = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mBillingSupported = true;
                    // Subscription support is only queried after a successful setup; otherwise
                    // both flags stay false.
                    if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mSubscriptionSupported = true;
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The client field stays assigned here, so a later connect call returns without
                // building a new connection.
                EV.post("evPayLibInitFailed", NO_SERVICE_ERROR);
            }
        });
    }

    /**
     * Maps Play codes to the listener's codes: OK becomes 0, ITEM_ALREADY_OWNED becomes -1, and
     * anything else passes through unchanged, so USER_CANCELED arrives as its own value. Listener
     * exceptions are printed, and the op is cleared even when there is no listener.
     */
    protected synchronized void endAsyncPurchaseOp(boolean purchased, int responseCode, String payload, String data, String signature) {
        try {
            if (mCurrPurchaseOp != null && mCurrPurchaseOp.listener != null) {
                int iapCode = responseCode;

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    iapCode = 0;
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    iapCode = -1;
                }

                mCurrPurchaseOp.listener
                        .payLibPurchaseResult(mCurrPurchaseOp.requestId, mCurrPurchaseOp.item, purchased, iapCode, payload, data, signature, mCurrPurchaseOp.extra);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        // The op is cleared only after the listener returns, so a purchase started from inside the
        // callback finds an op still pending and is refused.
        mCurrPurchaseOp = null;
    }

    /**
     * Decodes the base64 key and builds a public key from its X.509 encoding with the algorithm
     * named in PayLibConsts. A missing algorithm becomes a RuntimeException, and a malformed key
     * or base64 text becomes an IllegalArgumentException; verifyPurchase catches both.
     */
    protected PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(PayLibConsts.get.GPIAB3_KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("PayLib", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            Log.e("PayLib", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The task is registered before it starts, so it is already in the list when a fast query
     * callback reaches notifyIfDone and removes it.
     */
    @Override
    public void loadItemData(BasePayLib.PayLibItemDataListener listener, List<String> skuItems, String platform) {
        LoadItemTask task
                = new LoadItemTask(listener, skuItems);

        synchronized (mCurrLoadTasks) {
            mCurrLoadTasks.add(task);
        }

        task.executeOnExecutor(executor);
    }

    /**
     * Acknowledge and consume results are only logged; no listener or cache hears of them.
     */
    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        android.util.Log.e("PayLib", "onAcknowledgePurchaseResponse result "+billingResult.toString());
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchase) {
        android.util.Log.e("PayLib", "onConsumeResponse result "+billingResult.toString()+" "+purchase);
    }

    /**
     * Three outcomes: an OK batch passes each purchase to handlePurchase; ITEM_ALREADY_OWNED ends
     * the pending op as failed (code -1) after trying to consume a cached consumable; any other
     * code, such as USER_CANCELED, ends the pending op as failed with that code.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        android.util.Log.e("PayLib", "onPurchasesUpdated result "+billingResult.toString());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(billingResult, purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (mCurrPurchaseOp != null) {
                // The lookup uses the op's store SKU, which finds purchases whose reported SKU is
                // exactly that string.
                Purchase foundPurchase = mPurchases != null ? mPurchases.get(mCurrPurchaseOp.item.getStoreSku()) : null;

                try {
                    // Consuming the cached consumable frees the item so that a later purchase
                    // attempt can succeed; the current op still ends as failed.
                    if (mCurrPurchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE && foundPurchase != null) {
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(foundPurchase.getPurchaseToken())
                                        .build();
                        billingClient.consumeAsync(consumeParams, this);
                    }
                } catch (Throwable ignore) {

                }

                endAsyncPurchaseOp(false, billingResult.getResponseCode(), mCurrPurchaseOp.payload, null,
                        null);
            }
        } else {
            if (mCurrPurchaseOp != null) {
                endAsyncPurchaseOp(false, billingResult.getResponseCode(), mCurrPurchaseOp.payload, null,
                        null);
            }
        }
    }

    /**
     * The task claims the pending op in its constructor, before it runs. If another purchase is
     * pending it claims nothing, the returned request id is null, and the task returns without
     * launching a flow.
     */
    @Override
    public String purchaseItem(Activity activity, BasePayLib.PayLibPurchaseListener listener, SkuItem item, Object extra, String payload) {
        final PayLibTask task = new PurchaseTask(activity, listener, item, extra, payload);

        task.executeOnP4PExecutor();

        return ((PurchaseTask) task).getRequestId();
    }

    /**
     * Returns false while a previous restore is running; otherwise the restore is queued on the
     * single-thread executor and the listener hears the outcome from onPostExecute.
     */
    @Override
    public boolean restoreManagedItems(BasePayLib.PayLibRestoreListener listener) {
        if (mCurrRestore != null) {
            return false;
        }

        mCurrRestore = new RestoreTask(listener);

        mCurrRestore.executeOnExecutor(executor);

        return true;
    }

    /**
     * Replaces the whole cache, so purchases missing from the latest restore are dropped; a null
     * map empties it.
     */
    protected void setRestoredPurchaseTokens(HashMap<String, Purchase> restoredPurchases) {
        synchronized (mPurchases) {
            mPurchases.clear();
            if (restoredPurchases != null) {
                mPurchases.putAll(restoredPurchases);
            }
        }
    }

    /**
     * After shutdown the next task's onPreExecute finds no client and calls connect again, so the
     * connection can be rebuilt.
     */
    @Override
    public synchronized void shutdown() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
            EV.post("evPayLibInitFailed", NO_SERVICE_ERROR);
        }
    }

    /**
     * Base for all tasks: onPreExecute rebuilds the client if shutdown removed it, and
     * doInBackground waits until the client is ready, returning false if it never becomes ready.
     */
    protected abstract class PayLibTask extends P4PSimpleAsyncTask {
        @Override
        protected Boolean doInBackground() {
            if (billingClient.isReady()) {
                return true;
            }

            // Polls every 50 ms for at most 2000 ms: 2000 / 50 gives 40 checks after the first, so
            // a client that is not ready after about two seconds makes the task return false.
            long timeout = 2000;
            while (timeout > 0) {
                try {
                    Thread.sleep(50);
                } catch (Throwable ignore) {
                }

                // The sleep is counted whether or not it was interrupted, so the loop still ends
                // after 40 rounds.
                timeout -= 50;

                if (billingClient.isReady()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            if (billingClient == null) {
                connect();
            }
        }
    }

    /**
     * Data for the single pending purchase. The request id is the creation time in milliseconds as
     * a decimal string and is what purchaseItem returns to its caller.
     */
    protected static class PurchaseOp {
        String requestId = "" + System.currentTimeMillis();
        BasePayLib.PayLibPurchaseListener listener;
        SkuItem item;
        Object extra;
        String payload;

        protected PurchaseOp(BasePayLib.PayLibPurchaseListener listener, SkuItem item, Object extra, String payload) {
            this.listener = listener;
            this.item = item;
            this.extra = extra;
            if (item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION) {
            }
            this.payload = payload;
        }
    }

    /**
     * Accepts a purchase only when both checks pass: verify uses the Signature API directly and
     * verify2 resolves the same steps at runtime. Null data or an empty signature gives false, and
     * any exception, such as a bad key from generatePublicKey, is swallowed as false.
     */
    protected boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (signedData == null) {
            return false;
        }

        boolean verified = false;

        try {
            if (!TextUtils.isEmpty(signature)) {
                PublicKey key = generatePublicKey(base64PublicKey);

                verified = verify(key, signedData, signature);

                if (!verified) {
                    Log.e("PayLib", "signature does not match data.");
                }

                // verify2 is run only after verify has succeeded, and its result decides the final
                // answer.
                if (verified && verify2(signedData.getBytes(), key, Base64.decode(signature))) {
                    verified = true;
                } else {
                    verified = false;
                }
            }
        } catch (Throwable ignore) {
        }

        return verified;
    }

    /**
     * Loads two classes and four methods by names held in PayLibConsts, then calls a static
     * factory with the signature algorithm name followed by init with the key, update with the
     * data and verify with the signature, in that order. The receiver passed to the static call is
     * ignored by Method.invoke. Any failure prints its stack trace and returns false.
     */
    protected boolean verify2(byte[] signedData, Object key, byte[] signature) {
        try {
            Class gpSignatureClass = Class.forName(PayLibConsts.get.GPIAB3_SIGNATURE_CLASS);
            Class publicKeyClass = Class.forName(PayLibConsts.get.GPIAB3_PUBLICKEY_CLASS);

            // 1.  gpSignature = Signature.getInstance(SignatureAlgorithm);
            Method getInstanceMethod = gpSignatureClass.getDeclaredMethod(PayLibConsts.get.GPIAB3_GETINSTANCE_METHOD, String.class); // no need to use static here. it's static anyway
            Object gpSignature = getInstanceMethod.invoke(this, PayLibConsts.get.GPIAB3_SIGNATURE_ALGORITHM);

            // 2.  gpSignature.initVerify(key);
            Method initVerifyMethod = gpSignature.getClass().getMethod(PayLibConsts.get.GPIAB3_INITVERIFY_METHOD, publicKeyClass);

            // 3.  gpSignature.update(signedData);
            Method updateMethod = gpSignature.getClass().getMethod(PayLibConsts.get.GPIAB3_UPDATE_METHOD, Class.forName(PayLibConsts.get.GPIAB3_BYTEARRAY_TYPE));

            // 4.  gpSignature.verify();
            Method verifyMethod = gpSignature.getClass().getMethod(PayLibConsts.get.GPIAB3_VERIFY_METHOD, Class.forName(PayLibConsts.get.GPIAB3_BYTEARRAY_TYPE));

            // 5.1. gpSignature.initVerify(key);
            initVerifyMethod.invoke(gpSignature, key);
            // 5.2. gpSignature.update(signedData);
            updateMethod.invoke(gpSignature, (Object) signedData);
            // 5.3. gpSignature.verify(signature);
            return !verifyMethod.invoke(gpSignature, (Object) signature).equals(Boolean.FALSE);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
            return false;
        }
    }

    /**
     * Checks the base64 signature against the bytes of the JSON in the platform default charset,
     * with the algorithm named in PayLibConsts. Each expected failure is logged and returns false;
     * other runtime exceptions propagate to verifyPurchase.
     */
    protected boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance(PayLibConsts.get.GPIAB3_SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                Log.e("PayLib", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e("PayLib", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("PayLib", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("PayLib", "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e("PayLib", "Base64 decoding failed.");
        }
        return false;
    }

    /**
     * Claims the pending op when constructed, then runs the billing flow in the background. The
     * item must carry the SkuDetails that LoadItemTask stored in it, since the flow is built from
     * that object.
     */
    protected class PurchaseTask extends PayLibTask {
        private final PurchaseOp purchaseOp;
        private final Activity activity;

        private BillingFlowParams billingFlowParams;

        public PurchaseTask(@NonNull Activity activity,
                            @Nullable BasePayLib.PayLibPurchaseListener listener,
                            @NonNull SkuItem item,
                            @NonNull Object extra,
                            @NonNull String payload) {


            this.activity = activity;

            // Null when another purchase is still pending; doInBackground then returns at once.
            purchaseOp = startAsyncPurchaseOp(listener, item, extra, payload);

            String sku = item.getStoreSku();
            // Subscriptions record the versioned SKU as their store product id, matching the name
            // LoadItemTask queries them by.
            if (item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION) {
                item.setOriginalStoreProductId(getGoogleSubscriptionVersionedSku(sku));
            } else {
                item.setOriginalStoreProductId(sku);
            }
        }

        @Override
        protected Boolean doInBackground() {
            if (purchaseOp == null) {
                return Boolean.FALSE;
            }

            if (!super.doInBackground()) {
                return Boolean.FALSE;
            }

            // Since && binds tighter than ||, missing subscription support only blocks
            // subscription items, while missing billing support or missing SkuDetails blocks every
            // item.
            if (!mBillingSupported
                    || purchaseOp.item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION && !mSubscriptionSupported
                    || purchaseOp.item.getObject() == null || !(purchaseOp.item.getObject() instanceof SkuDetails)) {
                return Boolean.FALSE;
            }

            billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails((SkuDetails) purchaseOp.item.getObject())
                    .build();

            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

            // Once the flow has launched, the outcome arrives through onPurchasesUpdated, which
            // ends the op.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                return Boolean.TRUE;
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Purchase foundPurchase = mPurchases != null ? mPurchases.get(purchaseOp.item.getStoreSku()) : null;

                try {
                    if (foundPurchase == null) {
                        // The restore runs here on the current thread through its restorePurchases
                        // method only, with no listener; it is not executed as a task, so
                        // mCurrRestore and its result code stay untouched, but the cache is
                        // replaced.
                        RestoreTask restoreTask = new RestoreTask(null);
                        boolean newItems = restoreTask.restorePurchases();
                        if (newItems) {
                            foundPurchase = mPurchases != null ? mPurchases.get(purchaseOp.item.getStoreSku()) : null;
                        }
                    }

                    if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE) {
                        if (foundPurchase != null) {
                            // Returns once the consume is queued; the outcome of the relaunched
                            // flow reaches the op through the consume callback or
                            // onPurchasesUpdated.
                            if(consumePurchase(foundPurchase.getPurchaseToken())) {
                                return Boolean.TRUE;
                            }
                        }
                    } else if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.ENTITLED && foundPurchase != null){
                        // purchased is true while the code is ITEM_ALREADY_OWNED, so the listener
                        // receives success with code -1 and no purchase data.
                        endAsyncPurchaseOp(true, billingResult.getResponseCode(), purchaseOp.payload, null, null);
                        return Boolean.TRUE;
                    }
                } catch (Throwable ignore) {
                }
            }

            // Any launch code other than OK, and an owned item this task could not resolve, ends
            // the op as failed with the launch code, for example -1 for ITEM_ALREADY_OWNED; the
            // task still returns true.
            endPurchase(billingResult.getResponseCode());

            return Boolean.TRUE;
        }

        /**
         * Consumes the token and, on a successful consume, launches the same billing flow again
         * from the consume callback; a failed consume or relaunch ends the op with that code. A
         * null token returns false, and the caller then ends the purchase as failed.
         */
        private boolean consumePurchase(String purchaseToken) {
            if (purchaseToken != null) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            BillingResult result2 = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (result2.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                endPurchase(result2.getResponseCode());
                            }
                        } else {
                            endPurchase(billingResult.getResponseCode());
                        }
                    }
                };

                billingClient.consumeAsync(consumeParams, consumeResponseListener);

                return true;
            }

            return false;
        }


        /**
         * Null when the constructor could not claim the pending op.
         */
        public String getRequestId() {
            return purchaseOp != null ? purchaseOp.requestId : null;
        }

        /**
         * Does nothing when this task never claimed the op, so a task that lost the race cannot
         * end another task's purchase.
         */
        private void endPurchase(int responseCode) {
            if(purchaseOp != null) {
                endAsyncPurchaseOp(false, responseCode, purchaseOp.payload, null, null);
            }
        }
    }

    /**
     * Synchronized with endAsyncPurchaseOp on this instance, so claiming and clearing the single
     * pending op cannot interleave; returns null while another op is pending.
     */
    protected synchronized PurchaseOp startAsyncPurchaseOp(BasePayLib.PayLibPurchaseListener listener, SkuItem item, Object extra, String payload) {
        if (mCurrPurchaseOp != null) {
            return null;
        }

        mCurrPurchaseOp = new PurchaseOp(listener, item, extra, payload);

        return mCurrPurchaseOp;
    }

    /**
     * Reads owned in-app purchases, then owned subscriptions, verifies each one, and consumes,
     * acknowledges or reports it. onPostExecute then reports the result code and the count of
     * restored purchases.
     */
    protected class RestoreTask extends PayLibTask {
        /**
         * Both consume options are read during restorePurchases, so they must be set before the
         * task runs; consume-all takes precedence over the SKU set.
         */
        protected boolean mConsumeAll = false;
        protected Set<String> mProductsToConsume = null;

        private final BasePayLib.PayLibRestoreListener listener;
        /**
         * 0 on success, -1 when a query reports the service or billing as unavailable, -2 for any
         * other failed query; stays 0 when the task stops because the client was not ready.
         */
        private int resultCode = 0;

        /**
         * Restored purchases keyed by reported SKU; its size is what the listener receives as the
         * count.
         */
        private final HashMap<String, Purchase> restoredPurchases = new HashMap<>();

        public RestoreTask(BasePayLib.PayLibRestoreListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground() {
            if (!super.doInBackground()) {
                return Boolean.FALSE;
            }

            boolean restored = restorePurchases();

            return restored;
        }

        /**
         * Returns true when at least one verified purchase was handled without an exception,
         * consumed ones included. A failed query returns early and skips the cache update at the
         * end, so mPurchases keeps its previous content.
         */
        private boolean restorePurchases() {
            boolean restored = false;
            if (mBillingSupported) {
                Purchase.PurchasesResult lastResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                List<Purchase> purchases = lastResult.getPurchasesList();
                int responseCode = lastResult.getBillingResult().getResponseCode();

                // SERVICE_UNAVAILABLE or BILLING_UNAVAILABLE map to -1; a code such as ERROR, or a
                // missing list with OK, maps to -2.
                if (responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
                    resultCode = responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                            responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ? -1 : -2;
                    return false;
                }

                for (final Purchase purchase : purchases) {
                    final String signedData = purchase.getOriginalJson();
                    final String signature = purchase.getSignature();

                    // Only PURCHASED purchases whose signature verifies are handled; pending or
                    // unverified ones are skipped without changing the result.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && verifyPurchase(mBase64PublicKey, signedData, signature)) {
                        try {
                            // Consumed purchases are neither cached nor reported to the listener.
                            if (mConsumeAll) {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);
                            } else if (mProductsToConsume != null && mProductsToConsume.contains(purchase.getSku())) {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);
                            } else {
                                // A verified but incomplete purchase is neither cached nor
                                // reported, yet still sets restored to true.
                                if (isPurchaseComplete(purchase)) {
                                    restoredPurchases.put(purchase.getSku(), purchase);

                                    if (!purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, PayLibGooglePlayApi.this);
                                    }

                                    if (listener != null) {
                                        // The listener receives the mapped platform SKU first and
                                        // the raw store SKU last, so it can use either name.
                                        listener.payLibItemRestored(BasePayLib.getSkuMapping() == null ? purchase.getSku() : BasePayLib.getSkuMapping().mapToPlatformSku(purchase.getSku())
                                                , purchase.getDeveloperPayload(), signedData, signature, purchase.getSku());
                                    }
                                }
                            }
                            restored = true;
                        } catch (Throwable t) {
                            android.util.Log.e("PayLib", "restore error", t);
                        }
                    }
                }
            }
            // Handled like in-app purchases, except the consume set is matched against the raw SKU
            // or the mapped base SKU, and the listener receives the purchase time truncated to
            // local midnight, with null passed for the argument after it.
            if (mSubscriptionSupported) {
                Purchase.PurchasesResult result2 = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                List<Purchase> purchases2 = result2.getPurchasesList();
                int responseCode = result2.getBillingResult().getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK || purchases2 == null) {
                    resultCode = responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                            responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ? -1 : -2;
                    return false;
                }
                for (final Purchase purchase : purchases2) {
                    final String signedData = purchase.getOriginalJson();
                    final String signature = purchase.getSignature();

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && verifyPurchase(mBase64PublicKey, signedData, signature)) {
                        try {
                            String sku = getGoogleSubscriptionBaseSku(purchase.getSku());
                            String mappedSku = BasePayLib.getSkuMapping() != null ? BasePayLib.getSkuMapping().mapToPlatformSku(sku) : sku;

                            if (mConsumeAll) {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);
                            } else if (mProductsToConsume != null && (mProductsToConsume.contains(purchase.getSku()) || mProductsToConsume.contains(mappedSku))) {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);
                            } else {
                                if (isPurchaseComplete(purchase)) {
                                    restoredPurchases.put(purchase.getSku(), purchase);

                                    if (!purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, PayLibGooglePlayApi.this);
                                    }

                                    if (listener != null) {
                                        listener.payLibSubscriptionPeriodRestored(mappedSku, purchase.getDeveloperPayload(), signedData,
                                                signature, normalizeToDayStart(new Date(purchase.getPurchaseTime())), null, purchase.getSku());
                                    }
                                }
                            }
                            restored = true;
                        } catch (Throwable t) {
                            android.util.Log.e("PayLib", "restore error", t);
                        }
                    }
                }
            }

            // save restored purchase tokens
            setRestoredPurchaseTokens(restoredPurchases);
            return restored;
        }

        /**
         * Restricts consumption to these SKUs for in-app purchases; for subscriptions the mapped
         * base SKU matches too.
         */
        public void setConsume(Set<String> productsToConsume) {
            mProductsToConsume = productsToConsume;
        }

        /**
         * Consumes every verified purchase instead of restoring it, so the listener then receives
         * a count of zero.
         */
        public void setConsumeAll() {
            mConsumeAll = true;
        }

        /**
         * Reports even when the task returned false, using whatever code was set, and then clears
         * mCurrRestore so a new restore can start.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (listener != null) {
                listener.payLibRestoreFinished(resultCode, restoredPurchases.size());
            }
            mCurrRestore = null;
        }
    }

    /**
     * Splits the requested SKUs into in-app and subscription lists, queries each non-empty list
     * once and converts the results into SkuItems. The shared list is handed to the listener once
     * both queries have answered.
     */
    protected class LoadItemTask extends PayLibTask {

        private final List<String> inAppSkus = new ArrayList<>();
        private final List<String> subsSkus = new ArrayList<>();
        private final List<SkuItem> items = new ArrayList<>();
        private final BasePayLib.PayLibItemDataListener listener;

        private boolean inAppPending;
        private boolean subsPending;

        public LoadItemTask(BasePayLib.PayLibItemDataListener listener, List<String> skuItems) {
            for (String sku : skuItems) {
                // Without a mapping the SKU is only lowercased; with one it is translated to its
                // store name.
                String storeSku = BasePayLib.getSkuMapping() == null ? sku.toLowerCase() : BasePayLib.getSkuMapping().mapToStoreSku(sku);

                // Subscriptions are queried by their versioned SKU; the subscription listener
                // strips the version again.
                if (isGoogleSubscription(storeSku)) {
                    subsSkus.add(getGoogleSubscriptionVersionedSku(storeSku));
                } else {
                    inAppSkus.add(storeSku);
                }
            }
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground() {
            if (!super.doInBackground()) {
                return Boolean.FALSE;
            }

            if (inAppSkus.size() > 0) {
                // Each pending flag is set before its query is sent, so the query's own callback
                // always finds it set when it clears it.
                inAppPending = true;
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(inAppSkus).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(builder.build(),
                        inAppDetailsListener);
            }

            if (subsSkus.size() > 0) {
                subsPending = true;
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(subsSkus).setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(builder.build(),
                        subsDetailsListener);
            }

            return Boolean.TRUE;
        }

        private final SkuDetailsResponseListener inAppDetailsListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult result, @Nullable List<SkuDetails> details) {
                // Both listeners add to the same list, so it is locked while each batch is
                // appended.
                synchronized (items) {
                    if (details != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (SkuDetails skuDetails : details) {
                            String skuID = skuDetails.getSku();
                            String price = skuDetails.getPrice(); // Get price in String type
                            String title = skuDetails.getTitle();
                            String description = skuDetails.getDescription();
                            String type = skuDetails.getType();

                            skuID = BasePayLib.getSkuMapping() != null ? BasePayLib.getSkuMapping().mapToPlatformSku(skuID) : skuID;

                            // Items from this query become ENTITLED unless Play reports the type
                            // as subs; none become CONSUMABLE here.
                            SkuItem skuItem = new SkuItem(skuID, type.equals("subs") ? SkuItem.SkuItemType.SUBSCRIPTION : SkuItem.SkuItemType.ENTITLED, false);
                            skuItem.setObject(skuDetails);
                            skuItem.setTitle(title);
                            skuItem.setDescription(description);
                            // Play gives the price in micros, so 990000 micros becomes 0.99 after
                            // dividing by 1000000.
                            double priceAmount = skuDetails.getPriceAmountMicros();
                            skuItem.setPriceParsed(price, skuDetails.getPriceCurrencyCode(), priceAmount/1000000);
                            items.add(skuItem);
                        }
                    }
                }

                // A failed or empty response still clears the flag, so the listener is called even
                // when one query fails.
                inAppPending = false;
                notifyIfDone();
            }
        };

        private final SkuDetailsResponseListener subsDetailsListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult result, @Nullable List<SkuDetails> details) {
                synchronized (items) {
                    if (details != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (SkuDetails skuDetails : details) {
                            String skuID = skuDetails.getSku();
                            // The versioned SKU is reduced to its base before mapping, so callers
                            // get back the name they asked for.
                            skuID = getGoogleSubscriptionBaseSku(skuID);
                            String price = skuDetails.getPrice(); // Get price in String type
                            String title = skuDetails.getTitle();
                            String description = skuDetails.getDescription();
                            String type = skuDetails.getType();

                            skuID = BasePayLib.getSkuMapping() != null ? BasePayLib.getSkuMapping().mapToPlatformSku(skuID) : skuID;

                            SkuItem skuItem = new SkuItem(skuID, type.equals("subs") ? SkuItem.SkuItemType.SUBSCRIPTION : SkuItem.SkuItemType.ENTITLED, false);
                            skuItem.setObject(skuDetails);
                            skuItem.setTitle(title);
                            skuItem.setDescription(description);
                            double priceAmount = skuDetails.getPriceAmountMicros();
                            skuItem.setPriceParsed(price, skuDetails.getPriceCurrencyCode(), priceAmount/1000000);
                            items.add(skuItem);
                        }
                    }
                }

                subsPending = false;
                notifyIfDone();
            }
        };

        /**
         * Hands the task's own list to the listener rather than a copy, then removes the task from
         * mCurrLoadTasks.
         */
        private void notifyIfDone() {
            if (!subsPending && !inAppPending) {
                if (listener != null) {
                    listener.payLibItemDataLoaded(items);
                }

                synchronized (mCurrLoadTasks) {
                    mCurrLoadTasks.remove(this);
                }
            }
        }
    }

    /**
     * Reports the service as active whatever the client's state.
     */
    @Override
    public boolean isServiceActive() {
        return true;
    }
}
