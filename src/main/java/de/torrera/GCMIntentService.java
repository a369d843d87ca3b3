/*
 * Receives push messages, passes each payload to the app's push policy, and answers the policy's
 * callbacks, showing a new-issue popup only on a resumed MainActivity. A static weak map tracks
 * registered activities, where true means active and false means disabled. Entries disappear on
 * unregister or once an activity is no longer strongly referenced. getActiveActivity and
 * isApplicationActive read that map, and notification intents get a back stack rooted at
 * MainActivity.
 */
package de.torrera;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.FLog;

import java.util.Map;
import java.util.WeakHashMap;

public class GCMIntentService extends PushService implements PushActionPolicy.PushActionCallback {

    @Override
    public Class<?> getMainActivityClass() {
        return PushLauncherActivity.class;
    }

    @Override
    public boolean processPushAction(final Map<String, String> payload) {
        // The push is rejected with false while the app object or its state is not yet available.
        if (App.get() == null || App.get().getState() == null) {
            return false;
        }
        return SZApp.get().getPushPolicy().processPushIntent(payload, this);
    }

    @Override
    public boolean handleNewIssue(final PdfDocument doc) {
        if (PushActionPolicy.DBG_PUSH) {
            FLog.log("PUSH", GCMIntentService.class.getSimpleName() + " handleNewIssue document " + doc);
        }
        // A null document is reported as handled, so nothing further is attempted.
        if (doc == null) {
            return true;
        }

        boolean r = false;
        P4PActivity pa = null;
        // The current activity from SZApp is tried first and the weak map second; either one must
        // be a MainActivity.
        if (SZApp.get().getCurrActivity() != null && SZApp.get().getCurrActivity() instanceof MainActivity) {
            pa = (MainActivity) SZApp.get().getCurrActivity();
        } else if (getActiveActivity() != null && getActiveActivity() instanceof MainActivity) {
            pa = (MainActivity) getActiveActivity();
        }

        if (PushActionPolicy.DBG_PUSH) {
            FLog.log("PUSH", GCMIntentService.class.getSimpleName() + " handleNewIssue with activity " + pa);
        }

        // Returns true only when the activity is resumed and the policy reports that it showed the
        // popup.
        if (pa != null) {
            if (pa.isResumedAux()) {
                if (SZApp.get().getPushPolicy().showNewIssuePopup(pa, doc)) {
                    r = true;
                }
            }
        }

        return r;
    }

    @Override
    public void callbackFailed() {
    }

    @Override
    public String getApplicationName(final Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * Weak keys let activities drop out once nothing else references them, even without
     * unregisterActivity.
     */
    static private WeakHashMap<Activity, Boolean> activityStates = new WeakHashMap<>();

    public static void registerActivity(final Activity activity) {
        activityStates.put(activity, true);
    }

    public static void unregisterActivity(final Activity activity) {
        activityStates.remove(activity);
    }

    public static void disableActivity(final Activity activity) {
        activityStates.put(activity, false);
    }

    /**
     * Returns the first entry marked true in the map's unspecified iteration order, so with
     * several active activities the pick is arbitrary.
     */
    public static Activity getActiveActivity() {
        if (activityStates.size() > 0) {
            for (Activity activity : activityStates.keySet()) {
                if (activityStates.get(activity)) {
                    return activity;
                }
            }
        }
        return null;
    }

    @Override
    public PendingIntent createPendingIntent(Intent intent, int requestCode) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code.
        return TaskStackBuilder.create(this)
                .addParentStack(MainActivity.class)
                .addNextIntentWithParentStack(intent)
                .getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public boolean isApplicationActive() {
        // True as soon as any registered activity is still marked active.
        if (activityStates.size() > 0) {
            if (activityStates.containsValue(true)) {
                return true;
            }
        }
        return false;
    }
}
