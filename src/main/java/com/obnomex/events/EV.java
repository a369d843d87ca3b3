/*
 * Gives static entry points to the shared event queue: post delivers an event to receivers in this
 * process, postMultiProcess wraps it in a broadcast intent sent to the app's own package, and
 * register subscribes a receiver. Each call fetches the lazily created EvQueue instance and
 * forwards to it. Any Throwable, including one raised while creating the queue, is logged and
 * swallowed, so callers never see a failure. The string constants are the event names, which
 * receivers match exactly.
 */
package com.obnomex.events;

import android.content.Intent;
import android.util.Log;

public class EV {
    
    /**
     * Each value is a key in the queue's receiver map, so changing a value cuts off receivers and
     * broadcasts that still use the old string.
     */
    public static final String UI_NIGHT_MODE_CHANGE ="uiNightModeChange";
    public static final String APP_INIT_DONE ="evAppInitDone";
    public static final String CONTENT_UPDATED ="evContentUpdated";

    public static final String CLOUD_BOOKMARKS_UPDATED ="evBookmarksUpdated";
    public static final String ADS_UPDATED ="evAdsUpdated";
    public static final String REGIONS_UPDATED ="evRegionsUpdated";
    
    public static final String DOC_ACCESS_UPDATED ="evDocAccessUpdated";
   
    public static final String ARCHIV_DELETE_TASK_DONE = "evArchivDeleteTaskDone";
    public static final String OLD_ISSUES_AUTO_DELETE_TASK_DONE = "evOldIssuesAutoDeleteTaskDone";

    public static final String SSO_LOGGED_IN ="evSSOLogin";
    public static final String SSO_TOKEN_UPDATED ="evSSOTokenRefreshed";
    public static final String SSO_LOGGED_OUT ="evSSOLogout";
    public static final String SSO_LOGGED_IN_FAILED ="evSSOLoginFailed";
    public static final String SSO_LOGGED_OUT_FAILED ="evSSOLogoutFailed";
    public static final String SSO_LOGIN_STATE_UPDATED ="evSSOStateChanged";

    public static final String PAYLIB_INIT_FAILED ="evPayLibInitFailed";
    public static final String PURCHASE_SUCCESS ="evPayLibPurchaseSuccess";
    public static final String PURCHASE_SUCCESS_AFTER_LOGIN ="evPayLibPurchaseSuccessAfterLogin";
    public static final String PURCHASE_SUCCESS_AFTER_RESTORE ="evPayLibPurchaseSuccessAfterRestore";
    public static final String PURCHASE_FAILED ="evPayLibPurchaseFailed";
    public static final String PURCHASE_FAILED_ALREADY_OWNED ="evPayLibPurchaseFailedAlreadyOwned";
    public static final String RESTORE_SUCCESS ="evPayLibRestoreSuccess";
    public static final String RESTORE_SUCCESS_NO_PAYMENTS ="evPayLibRestoreSuccessNoPayments";
    public static final String RESTORE_FAILED ="evPayLibRestoreFailed";
    public static final String RESTORE_FAILED_NO_ACCOUNT ="evPayLibRestoreFailedNoAccount";

    public static final String PUSH_STATE_SAVED ="evPushStateSaved";
    public static final String PUSH_STATE_SAVE_FAILED ="evPushStateSaveFailed";
    public static final String PUSH_STATE_UPDATED ="evPushStateUpdated";


    public static final String ZIPDIR_READY = "evZipDirReady"; // ZipDir completely downloaded
    public static final String ZIPDIR_REMOVED = "evZipDirRemoved"; // ZipDir removed
    
    public static final String ZIPDIR_DOWNLOAD_ERROR_INSUFFICIENT_SPACE = "evZipDirDlErrorInsufficientSpace"; // not enough space on system to download
    public static final String ZIPDIR_DOWNLOAD_ERROR = "evZipDirDlError"; // common zipdir download error

    /**
     * Returns once the callbacks are queued on the main thread; data is handed over as the same
     * object, so a mutable value may change before receivers read it.
     */
    public static void post(String eventName, Object data) {
        try {
			EvQueue.get().post(eventName,data);
		} catch (Throwable err) {
			Log.e("EV", "EV.post(..) error!",err);
		}
    }

    /**
     * Unlike post, data must be a String because it travels as an intent extra; with null data the
     * extra is left out, and the receiving queue then posts null.
     */
    public static void postMultiProcess(String eventName, String data) {
        try {
            Intent intent = new Intent();
            // The action and key literals must stay equal to EvQueue.ACTION_EV, EVENT_NAME_KEY and
            // EVENT_DATA_KEY, because EvQueue.onReceive reads the intent by those constants.
            intent.setAction("com.obnomex.events.EVENT_RECEIVER");
            intent.putExtra("broadcast_event_name_key", eventName);
            if (data != null)
                intent.putExtra("broadcast_event_data_key", data);

            // Only the broadcast is sent here; receivers in this process are reached when the
            // queue's own BroadcastReceiver gets the intent back and re-posts it.
            EvQueue.get().postMultiProcess(intent);
        } catch (Throwable err) {
            Log.e("EV", "EV.post(..) error!",err);
        }
    }

    /**
     * registers an EvReceiver for given event;
     * the receiver is called on the UI thread via uiEvent(..)
     * and is held by a weak reference only.
     */
    public static void register(String eventName, EvReceiver receiver) {
        try {
			// The queue ignores a second registration of the same receiver object for one event.
			EvQueue.get().register(eventName,receiver);
		} catch (Throwable err) {
			Log.e("EV", "EV.post(..) error!",err);
		}
    }
    
}
