/*
 * Routes requests to open an issue, from push notification extras or from deeplink URIs, to
 * callbacks that are held until the issue's document is found and the login state allows delivery.
 * processPushIntent and processDeeplinkIntent turn the request into an issue key, queue the
 * callback under that key in mCallbacks and call handlePendingIssue. If the document is missing,
 * an app update is started and the key waits for "evAppInitDone". If an expired token exists
 * together with a registered purchase, a token refresh is requested and the key waits for
 * "evSSOTokenRefreshed". uiEvent then retries or fails the queued keys, and the methods that touch
 * the queue are synchronized on this instance.
 */
package de.torrera;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.AppUpdateAsyncTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.KioskModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.FLog;

import de.torrera.messages.issue.SideIssueMessagePopupFragment;
import de.torrera.model.DeeplinkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PushActionPolicy implements EvReceiver {
    public static final String DBG_TAG_PUSH = "PUSH";
    /**
     * Debug logging is on only when App.appIsReleaseBuild() returns false; every log call here and
     * in PushLauncherActivity is guarded by this flag.
     */
    public static final boolean DBG_PUSH = !App.appIsReleaseBuild();

    /**
     * Key prefix for "latest issue of a product" instead of a concrete id; for product "abc" with
     * no issueId the key is "LATEST_ISSUE_abc", and lookups strip the prefix and call
     * findLatestDocument("abc").
     */
    private static final String LATEST_ISSUE_ID = "LATEST_ISSUE_";

    /**
     * True while a token refresh started by handlePendingIssue is outstanding; uiEvent acts on
     * "evSSOTokenRefreshed" only while it is set.
     */
    private boolean awaitingTokenRefresh = false;
    /**
     * A non-null value counts as a running update. It is cleared only in uiEvent when
     * "evAppInitDone" arrives with queued callbacks and a state, so until then no second update is
     * started here.
     */
    private AppUpdateAsyncTask mUpdateTask = null;
    /**
     * Callbacks waiting per issue key, either a concrete id or a LATEST_ISSUE_ key; repeated
     * requests for the same issue add more callbacks to one list. This is a plain HashMap, so
     * every access goes through synchronized methods.
     */
    private Map<String, List<PushActionCallback>> mCallbacks = new HashMap<>();

    public PushActionPolicy(Context context) {
    }

    /**
     * Tries to hand the key's document to its queued callbacks. Returns true only if at least one
     * callback reported success; returns false when nothing is queued or when it has to wait for a
     * document or a token refresh. Callbacks that return true are removed and the others stay
     * queued.
     */
    private synchronized boolean handlePendingIssue(String pushPendingIssueId){
        if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssue pushPendingIssueId " + pushPendingIssueId);}
        if(pushPendingIssueId == null){return false;}
        boolean bool = false;

        App app = SZApp.get();
        PdfDocument doc = app.findDocument(pushPendingIssueId);
        // Falls back for prefixed keys; replace removes every occurrence of the prefix, not only
        // the leading one.
        if(doc == null && pushPendingIssueId.startsWith(LATEST_ISSUE_ID)){
            String product = pushPendingIssueId.replace(LATEST_ISSUE_ID, "");
            doc = SZApp.get().findLatestDocument(product);
        }

        if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssue pushPendingIssueId " + pushPendingIssueId + " document " + doc);}
        if(doc == null){
            if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssue mInitTask active " + isInitTaskActive() + " mUpdateTask active " + isUpdateTaskActive());}
            //doc not loaded yet, continue when init is complete
            EV.register("evAppInitDone", this);

            // An update is started only when no app init is running, no earlier task from here is
            // still uncleared, and the app already has a state.
            if(!isInitTaskActive() && !isUpdateTaskActive() && app.getState() != null){
                app.getState().invalidate();
                if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssue start new AppUpdateAsyncTask");}
                mUpdateTask = new AppUpdateAsyncTask(true);
                mUpdateTask.execute();
            }

            // False keeps the entry queued, and the "evAppInitDone" handling in uiEvent retries
            // it.
            return false;
        }

        //has access?
        if(!app.sso().isTokenValid()){
            if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssue no valid token -> wait for refresh; mInitTask active " + isInitTaskActive() + " mUpdateTask active " + isUpdateTaskActive());}

            boolean hasPurchases = false;
            // A registered purchase counts only when the pair and both of its parts are non-null.
            Pair purchases = App.get().abo() != null ? App.get().abo().getRegisteredPurchase() : null;
            if(purchases != null && purchases.first != null && purchases.second != null){ hasPurchases = true; }

            // A refresh is attempted only when there is an old token and a purchase. Without a
            // token, or without a purchase, the document is delivered with the current access and
            // the callback decides what to do, such as checking access.
            if(app.sso().getToken() != null && hasPurchases){
                //token is expired
                if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssue previous token " + app.sso().getToken() + " has purchases " + hasPurchases);}
                // Set before the early return below, so uiEvent still handles a refresh event
                // while init or an update is running.
                awaitingTokenRefresh = true;
                EV.register("evSSOTokenRefreshed", this);

                //refresh token
                if(isInitTaskActive() || isUpdateTaskActive()){
                    if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssue other updates are active");}
                    return false;
                }

                if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssue start new sso update");}

                // update(false) returning true means a refresh started, so delivery waits. False
                // means none started, so the flag is cleared and delivery goes ahead with the
                // current token.
                if(app.sso().update(false)){
                    if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssue new sso update started");}
                    return false;
                }else{
                    if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssue no sso update started");}
                    awaitingTokenRefresh = false;
                }

            }else{
                //not logged in
                if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssue no token available so continue with current state");}
            }
        }

        // iterator.remove avoids a ConcurrentModificationException. An emptied list stays in the
        // map, and removing the key is left to uiEvent.
        List<PushActionCallback> list = mCallbacks.get(pushPendingIssueId);
        if(list != null){
            Iterator<PushActionCallback> iterator = list.iterator();
            while(iterator.hasNext()){
                PushActionCallback callback = iterator.next();
                if(callback.handleNewIssue(doc)){
                    iterator.remove();
                    bool = true;
                }
            }
            // True if any callback succeeded, even when others remain queued.
            return bool;
        }
        return false;
    }

    /**
     * Calls callbackFailed on every callback under the key and empties the list. The key itself
     * stays in the map, so uiEvent removes the entry after calling this.
     */
    private synchronized void handlePendingIssueFailed(String pushPendingIssueId){
        if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "handlePendingIssueFailed pushPendingIssueId " + pushPendingIssueId);}
        if(pushPendingIssueId == null){return;}

        List<PushActionCallback> list = mCallbacks.get(pushPendingIssueId);
        if(list != null){
            Iterator<PushActionCallback> iterator = list.iterator();
            while(iterator.hasNext()){
                PushActionCallback callback = iterator.next();
                callback.callbackFailed();
                iterator.remove();
            }
        }
    }

    private boolean isInitTaskActive() {
        return SZApp.get().isInitTaskActive();
    }

    private boolean isUpdateTaskActive(){
        // "Active" means only that the field is non-null, not that the task is still executing.
        return mUpdateTask != null;
    }

    //region actions

    public synchronized boolean processDeeplinkIntent(Uri uri, PushActionCallback callback){
        // Queues the callback and returns true when the URI matches the issue pattern; returns
        // false for a null argument or a non-matching URI.
        if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "processDeeplinkIntent " + uri);}
        if(uri == null || callback == null){ return false; }

        // The host is treated as the first path element; for example host H and path
        // /webapp/issue/abc give [H, webapp, issue, abc], which is matched against deeplinkHost +
        // "/webapp/issue/:product(/:issueId)".
        List<String> path = new ArrayList<>();
        if(uri.getHost() != null && uri.getHost().length() > 0){
            path.add(uri.getHost());
        }
        if(uri.getPathSegments() != null){
            path.addAll(uri.getPathSegments());
        }

        Map<String, String> data = DeeplinkHelper.parseDeeplink(path, App.get().getString(R.string.deeplinkHost) + "/webapp/issue/:product(/:issueId)");
        if(data != null){
            String product = data.get("product");
            String issueId = data.get("issueId");

            // With a product but no issueId, the key becomes the latest-issue form, for example
            // "LATEST_ISSUE_abc".
            if((issueId == null || issueId.length() == 0) && product != null && product.length() > 0){
                issueId = LATEST_ISSUE_ID + product;
            }

            List<PushActionCallback> list = mCallbacks.get(issueId);
            if(list == null){list = new ArrayList<>();}
            list.add(callback);
            mCallbacks.put(issueId, list);

            if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "processDeeplinkIntent pushPendingIssueId " + issueId);}
            handlePendingIssue(issueId);
            // True means the callback is queued, whether or not it was already served; the caller
            // waits for handleNewIssue or callbackFailed.
            return true;
        }

        return false;
    }

    /**
     * Copies each entry into a Bundle as a string extra and uses the Bundle overload; data must be
     * non-null because its entries are iterated.
     */
    public synchronized boolean processPushIntent(Map<String,String> data, PushActionCallback callback){
        Bundle bundle = new Bundle();
        for(Map.Entry<String, String> item :  data.entrySet()){
            bundle.putString(item.getKey(), item.getValue());
        }
        return processPushIntent(bundle, callback);
    }

    public synchronized boolean processPushIntent(Bundle extras, PushActionCallback callback){
        if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "processPushIntent " + extras);}
        if(extras == null || callback == null){ return false; }

        // The "acction" extra holds JSON text and only its issueId field is read; optString gives
        // "" for a missing field, and the length check rejects that.
        String acction = extras.getString("acction");
        if(acction != null && acction.length() > 0){

            JSONObject jsonObj = null;

            String issueId = null;
            // Any Throwable from parsing or from the delivery call is caught, and the method then
            // returns false.
            try {
                jsonObj = new JSONObject(acction);
                issueId = jsonObj.optString("issueId");

                if(issueId != null && issueId.length() > 0){

                    List<PushActionCallback> list = mCallbacks.get(issueId);
                    if(list == null){list = new ArrayList<>();}
                    list.add(callback);
                    mCallbacks.put(issueId, list);

                    if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "processPushIntent pushPendingIssueId " + issueId);}
                    handlePendingIssue(issueId);
                    return true;
                }
            } catch (Throwable t) {
            }
        }

        return false;
    }

    /**
     * Shows SideIssueMessagePopupFragment for the issue. Returns false when the activity cannot
     * show it now: null, finishing, a "sidePopup" fragment already present, or not resumed.
     * Returns true when the popup is shown or when KioskModel says the issue should not be
     * displayed.
     */
    public boolean showNewIssuePopup(FragmentActivity activity, PdfDocument issue) {
        // The tag lookup stops a second popup from stacking on one that is already showing.
        if (activity != null && !activity.isFinishing() && activity.getSupportFragmentManager() != null && activity.getSupportFragmentManager().findFragmentByTag("sidePopup") == null) {

            if(activity instanceof P4PActivity && !((P4PActivity)activity).isResumedAux()){
                if(DBG_PUSH){ FLog.log(DBG_TAG_PUSH, "showNewIssuePopup not resumed " + activity); }
                return false;
            }
            if(activity instanceof HtmlActivity && !((HtmlActivity)activity).isResumedAux()){
                if(DBG_PUSH){ FLog.log(DBG_TAG_PUSH, "showNewIssuePopup not resumed " + activity); }
                return false;
            }

            if(!KioskModel.canDisplayNewIssueOnKiosk(issue)){
                if(DBG_PUSH){ FLog.log(DBG_TAG_PUSH, "showNewIssuePopup canDisplayNewIssueOnKiosk = false"); }
                // True here means nothing is left to do for this issue, even though nothing was
                // shown.
                return true;
            }

            if(DBG_PUSH){ FLog.log(DBG_TAG_PUSH, "showNewIssuePopup display"); }

            SideIssueMessagePopupFragment popup = new SideIssueMessagePopupFragment();

            Bundle args = new Bundle();
            args.putParcelable("argIssue", issue);
            args.putString("argGAaction", "neue_ausgabe_popup");
            args.putString("argGAlabelAction", "laden");
            args.putString("argGAlabelCancel", "nicht_jetzt");
            popup.setArguments(args);

            // Shown under the same tag that the check above looks for, so the next call sees it.
            popup.show(activity.getSupportFragmentManager(), "sidePopup");

            // Marked as displayed after show is called, so KioskModel's check can turn down later
            // calls for this issue.
            KioskModel.setNewIssueOnKioskDisplayed(issue);

            return true;
        }else{
            // Only logs; the caller gets false.
            if(DBG_PUSH){ FLog.log(DBG_TAG_PUSH, "showNewIssuePopup " + activity); }
            if(activity != null) {
                if(DBG_PUSH){ FLog.log(DBG_TAG_PUSH, "showNewIssuePopup " + activity.isFinishing()); }
            }
        }
        return false;
    }
    //endregion

    //region events
    @Override
    public synchronized boolean uiEvent(String name, Object data) {
        // Event names are compared ignoring case. The token event returns the refresh flag after
        // handling, the init event returns whether callbacks remain queued, and any other name
        // returns false.
        if(name.equalsIgnoreCase("evSSOTokenRefreshed")){
            if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "SSO_TOKEN_UPDATED " + awaitingTokenRefresh + " " + SZApp.get().sso().isTokenValid());}
            // A refresh event that arrives while no refresh is awaited changes nothing.
            if(awaitingTokenRefresh){
                if(SZApp.get().sso().isTokenValid()){
                    if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "SSO_TOKEN_UPDATED got valid token");}
                    awaitingTokenRefresh = false;

                    // Entries whose callbacks all handled the document are removed; the rest keep
                    // waiting.
                    Iterator<Map.Entry<String, List<PushActionCallback>>> i = mCallbacks.entrySet().iterator();
                    while(i.hasNext()) {
                        Map.Entry<String,List<PushActionCallback>> entry = i.next();

                        String pushPendingIssueId = entry.getKey();
                        if(pushPendingIssueId != null && pushPendingIssueId.length() > 0){
                            // handlePendingIssue changes only the lists, not the map's keys, so
                            // this iterator stays valid.
                            if(handlePendingIssue(pushPendingIssueId) && entry.getValue().isEmpty()){
                                i.remove();
                            }
                        }
                    }

                }else{
                    // No valid token after the refresh, so every non-empty key is failed and
                    // removed.
                    awaitingTokenRefresh = false;

                    Iterator<Map.Entry<String, List<PushActionCallback>>> i = mCallbacks.entrySet().iterator();
                    while(i.hasNext()) {
                        Map.Entry<String,List<PushActionCallback>> entry = i.next();
                        String pushPendingIssueId = entry.getKey();
                        if(pushPendingIssueId != null && pushPendingIssueId.length() > 0){
                            handlePendingIssueFailed(pushPendingIssueId);
                            i.remove();
                        }
                    }
                }
            }
            return awaitingTokenRefresh;
        }else if(name.equalsIgnoreCase("evAppInitDone")){
            if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "APP_INIT_DONE " + mCallbacks.keySet() + " data " + data);}

            // Event data is used only if it is an AppState; otherwise the app's current state is
            // read.
            AppState state = data instanceof AppState ? (AppState) data : null;
            if(state == null){ state = App.get().getState(); }
            if(mCallbacks.size() > 0 && state != null){
                // Clearing the task marks the update as finished, so handlePendingIssue can start
                // another.
                if(mUpdateTask != null){ mUpdateTask = null; }

                Iterator<Map.Entry<String, List<PushActionCallback>>> i = mCallbacks.entrySet().iterator();
                while(i.hasNext()){
                    Map.Entry<String, List<PushActionCallback>> entry = i.next();
                    String pushPendingIssueId = entry.getKey();

                    PdfDocument doc = pushPendingIssueId != null && pushPendingIssueId.length() > 0 ? SZApp.get().findDocument(pushPendingIssueId) : null;
                    if(doc == null && pushPendingIssueId.startsWith(LATEST_ISSUE_ID)){
                        String product = pushPendingIssueId.replace(LATEST_ISSUE_ID, "");
                        doc = SZApp.get().findLatestDocument(product);
                    }

                    if(DBG_PUSH){FLog.log(DBG_TAG_PUSH, "APP_INIT_DONE " + pushPendingIssueId + " document " + doc + " state " + state.getStatusCode());}

                    // The INIT_OK check comes first, so a missing document after a successful init
                    // fails the key. Error states fail the key whether or not a document exists.
                    // Other codes without a document keep waiting.
                    if(doc == null && state.getStatusCode() == AppState.INIT_OK){
                        //finish activity
                        handlePendingIssueFailed(pushPendingIssueId);
                        i.remove();
                    }

                    else if(state.getStatusCode() == AppState.INIT_ERROR || state.getStatusCode() == AppState.INIT_ERROR_NO_NETWORK){
                        //finish activity
                        handlePendingIssueFailed(pushPendingIssueId);
                        i.remove();
                    }

                    else{
                        // Without a document, or with callbacks still waiting, the entry stays and
                        // waits for a later init event.
                        if(doc != null && handlePendingIssue(pushPendingIssueId) && entry.getValue().isEmpty()){
                            i.remove();
                        }
                    }
                }

            }

            // True while any key, even one with an empty list, remains queued.
            return mCallbacks.size() > 0;
        }
        return false;
    }
    //endregion

    public interface PushActionCallback {
        /**
         * this intent can no longer be executed. finish the activity
         */
        void callbackFailed();

        /**
         * @return true if the intent was successfuly processed...
         */
        boolean handleNewIssue(PdfDocument doc);
    }
}
