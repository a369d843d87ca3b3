/*
 * Abstract base for push services. A concrete service must supply the main activity class, whether
 * the app is active and the app name. Defaults are given for the rest: no default message, the
 * icon taken from App, and processPushAction returning false. The intent extra keys and the
 * deeplink action name are shared here as constants.
 */
package com.obnomex.pushlib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.App;

import java.util.Map;

public abstract class BasePushService extends BaseMessagingService {
    protected static final boolean DBG = false;

    public static final String ACTION_DEEPLINK = "deeplink";

    public static final String TAG = "PushService";

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_NOTIFICATION_DISPLAYED_MESSAGE = "extraNotificationDisplayedMessage";
    public static final String EXTRA_NOTIFICATION_DISPLAYED_TITLE = "extraNotificationDisplayedTitle";
    public static final String EXTRA_IS_PUSH_ORIGINATED_INTENT = "extraIsPushOriginatedIntent";


    public abstract Class<?> getMainActivityClass();

    public abstract boolean isApplicationActive();

    public abstract String getApplicationName(Context context);

    protected String getDefaultPushMsg() {
        return null;
    }

    public int getPushNotificationIcon() {
        return App.get().getPushNotificationIcon();
    }

    public boolean processPushAction(Map<String, String> jsonMessage) {
        return false;
    }

    public PendingIntent createPendingIntent(Intent intent, int requestCode) {
        final App app = App.get();

        // FLAG_UPDATE_CURRENT reuses an existing pending intent with the same request code and a
        // matching intent, and replaces its extras with the new intent's.
        PendingIntent pendingIntent = PendingIntent.getActivity(app, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }
}
