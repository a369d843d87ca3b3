/*
 * Clears every download notification when one is dismissed; any error, including a manager not yet
 * created, is ignored.
 */
package com.obnomex.util.download.zip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadNotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloadManager.get().getNotificationManager().removeNotifications();
        } catch (Throwable th) {
        }
    }
}
