/*
 * Posts, updates and cancels Android status-bar notifications for download packages: one
 * notification per package plus a group summary. The post and remove methods build a package's
 * notification from its status, pick a stable ID through getNotificationId, and record name-to-ID
 * pairs in mActiveNotifcations. The size of that map then decides whether the summary under
 * NOTIFICATION_SUMMARY_ID is posted or cancelled. Every notification uses the lazily created
 * download channel and shares one group key, so the summary can bundle them.
 */
package com.obnomex.util.download.zip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.util.download.zip.packages.DownloadPackage;

import java.util.Calendar;
import java.util.HashMap;

public class DownloadNotificationManager {
    public static final String DBG_TAG = "DownloadNotification";
    public static final boolean DBG = false;

    /**
     * Created once on Android O and above by getDefaultDownloadNotificationChannelId and reused
     * after that; it stays null below O.
     */
    protected NotificationChannel mChannel;

    protected NotificationManager mNotificationManager;
    /**
     * Maps a package name to the notification ID it was posted under. Entries are added on every
     * post and removed per package or all at once. The map's size decides whether the summary is
     * shown and whether it is marked ongoing.
     */
    protected HashMap<String, Integer> mActiveNotifcations = new HashMap<String, Integer>();
    private Context context;

    /**
     * Fixed ID for the group summary; it is never stored in mActiveNotifcations.
     */
    public static final int NOTIFICATION_SUMMARY_ID = 125;

// ------------------------------------------------------------------------------------------------
// PUBLIC
// ------------------------------------------------------------------------------------------------

    public DownloadNotificationManager(Context context) {
        this.context = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

// ------------------------------------------------------------------------------------------------
// PRIVATE
// ------------------------------------------------------------------------------------------------

    private int resolveSmallIcon() {
        // The summary shows the download arrow while any notifying package in the manager's queue
        // is downloading, and the app's push icon otherwise. The queue is walked while holding the
        // manager's monitor.
        DownloadManager manager = DownloadManager.get();
        if (manager != null) {
            synchronized (manager) {
                if (manager.queue != null) {
                    for (DownloadPackage dp : manager.queue) {
                        if (dp.supportsNotification() && dp.getStatus() == DownloadPackage.PackageStatus.DOWNLOADING) {
                            return android.R.drawable.stat_sys_download;
                        }
                    }
                }
            }
        }
        return App.get().getPushNotificationIcon();
    }

    /**
     * Makes the same icon choice for a single package; a null package yields 0, meaning no icon
     * resource.
     */
    private int getPackageIcon(DownloadPackage dp) {
        if (dp == null) {
            return 0;
        } else {
            if (dp.getStatus() == DownloadPackage.PackageStatus.DOWNLOADING) {
                return android.R.drawable.stat_sys_download;
            } else {
                return App.get().getPushNotificationIcon();
            }
        }
    }

    /**
     * Builds the per-package notification from dp's status. Downloading shows a 0–100 progress
     * bar, queued shows plain text with no tap action, and ready shows a finished ticker and
     * alerts with sound, vibration and lights. Any other status returns null and nothing is
     * posted. dp must not be null, since its event string is read for the sort key.
     */
    private Notification buildNotification(DownloadPackage dp) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getDefaultDownloadNotificationChannelId());
        builder.setAutoCancel(false);
        builder.setSmallIcon(getPackageIcon(dp));
        builder.setSortKey(dp.getEvQueueZipDirEvent());
        // With only-alert-once set, repeated progress updates under the same ID replace the
        // notification silently.
        builder.setOnlyAlertOnce(true);
        builder.setLocalOnly(true);
        builder.setOngoing(false);
        builder.setCategory(android.app.Notification.CATEGORY_PROGRESS);
        builder.setWhen(Calendar.getInstance().getTimeInMillis());

        boolean registerPendingIntent = true;
        if (dp.getStatus() == DownloadPackage.PackageStatus.DOWNLOADING) {
            // Progress is requested on a scale of 100 to match the bar's maximum below.
            int progress = dp.getDownloadProgress(100);
            builder.setContentText(context.getString(R.string.notification_download_in_progress));
            builder.setContentTitle(dp.getNotificationText());
            builder.setProgress(100, progress, false);
            builder.setDefaults(0);
        } else if (dp.getStatus() == DownloadPackage.PackageStatus.DOWNLOAD_QUEUED){
            builder.setContentText(context.getString(R.string.notification_download_in_queue));
            builder.setContentTitle(dp.getNotificationText());
            builder.setDefaults(0);
            // Queued packages get no content intent, so tapping them does nothing.
            registerPendingIntent = false;
        } else if (dp.getStatus() == DownloadPackage.PackageStatus.READY) {
            builder.setTicker(dp.getNotificationText() + " - " + context.getString(R.string.notification_download_finished));
            builder.setContentText(context.getString(R.string.notification_download_finished));
            builder.setContentTitle(dp.getNotificationText());
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            return null;
        }


        // Tapping a downloading or ready HTML package opens the HTML reader on the package's
        // directory, resuming at the last read page path and offset stored for the issue ID. Other
        // document types get no tap action.
        if (registerPendingIntent) {
            PdfDocument notificationDocument = dp.getNotificationDocument();
            if (notificationDocument != null && notificationDocument.isTypeHtml()) {
                // Open reader
                HtmlReader.Opener opener = HtmlReader.opener(context, dp.getDir());
                final String startPageUrl = HtmlReader.get().getLastReadPagePath(notificationDocument.getIssueId());
                final long startPageOffset = HtmlReader.get().getLastReadPageOffset(notificationDocument.getIssueId());
                opener.getIntent().putExtra("HTML_INDEX_FILE_PATH", dp.getDir().getAbsolutePath());
                opener.getIntent().putExtra("HTML_START_PAGE_PATH", startPageUrl);
                opener.getIntent().putExtra("HTML_START_PAGE_OFFSET", startPageOffset);
                opener.getIntent().putExtra("HTML_ISSUE_VERSION", notificationDocument.getVersion());
                opener.getIntent().putExtra("HTML_TITLE", notificationDocument.getName());
                opener.getIntent().putExtra("HTML_ISSUE_ID", notificationDocument);
                opener.getIntent().putExtra("HTML_PRODUCT", notificationDocument.getProduct());
                opener.getIntent().putExtra("HTML_STRUCTURE", notificationDocument.getStructure());
                opener.getIntent().putExtra("HTML_FORCE_TO_UPDATE", false);
                // Using the package's event string as the action makes each package's intent
                // distinct under Intent matching. So FLAG_UPDATE_CURRENT with the shared request
                // code -1 replaces only this package's extras, not another package's pending
                // intent.
                opener.getIntent().setAction(dp.getEvQueueZipDirEvent());
                PendingIntent contentIntent = PendingIntent.getActivity(context,
                        -1,
                        opener.getIntent(),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                builder.setContentIntent(contentIntent);
            } else {
                builder.setContentIntent(null);
            }
        } else {
            builder.setContentIntent(null);
        }

        // Swiping away an HTML package's notification starts DownloadNotificationCancelService
        // with the issue ID. The "_cancel" suffix on the action keeps this intent separate from
        // the content intent and from other packages' intents.
        PdfDocument notificationDocument = dp.getNotificationDocument();
        if (notificationDocument != null && notificationDocument.isTypeHtml()) {
            Intent intent = new Intent(context, DownloadNotificationCancelService.class);
            intent.putExtra("EXTRA_ISSUE_ID", notificationDocument.getIssueId());
            intent.setAction(dp.getEvQueueZipDirEvent() + "_cancel");

            PendingIntent deleteIntent = PendingIntent.getService(context, 0, intent, 0);
            builder.setDeleteIntent(deleteIntent);
        } else {
            builder.setDeleteIntent(null);
        }

        // Uses the same group key as getSummaryNotification, which is what lets the summary bundle
        // these notifications.
        builder.setGroup("com.obnomex.util.download");

        return builder.build();
    }

    /**
     * Returns the ID already recorded for the package's name, so later posts replace the same
     * notification. For an untracked name it derives an ID from the event string's hash and steps
     * up past IDs already in use. Example: hash 123456 gives 123456 % 10000 = 3456, plus 1000 is
     * 4456, or 4457 if 4456 is taken. Java's remainder keeps the sign, so hash -123456 gives -3456
     * + 1000 = -2456.
     */
    private int getNotificationId(DownloadPackage dp) {
        int notification_id = -1;
        if (mActiveNotifcations.get(dp.getName()) != null) {
            notification_id = mActiveNotifcations.get(dp.getName());
        } else {
            notification_id = (dp.getEvQueueZipDirEvent().hashCode() % 10000) + 1000;
            //Avoid same notificaton ID
            while(mActiveNotifcations.containsValue(notification_id)) {
                notification_id++;
            }
        }
        return notification_id;
    }

    /**
     * On Android O and above, creates the low-importance "download_channel" once, registers it
     * with the system, and returns its ID from the cached mChannel on later calls. Below O it
     * returns "miscellaneous", since those platforms have no channels to apply.
     */
    public String getDefaultDownloadNotificationChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mChannel != null) {
                return mChannel.getId();
            } else {
                CharSequence name = context.getString(R.string.notification_download_channel_name);
                String description = context.getString(R.string.notification_download_channel_description);
                String id = "download_channel";
                mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
                // Configure the notification channel.
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(mChannel);
                return mChannel.getId();
            }
        } else {
            return "miscellaneous";
        }
    }

// ------------------------------------------------------------------------------------------------
// Public
// ------------------------------------------------------------------------------------------------

    /**
     * Builds the group summary notification for all download notifications.
     *
     * @return the summary notification, or null below Android N
     */
    public Notification getSummaryNotification() {
        // Group summaries are only built on Android N and above; below that, callers get null and
        // cancel the summary ID instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.Builder summaryNotification =
                    new NotificationCompat.Builder(context, getDefaultDownloadNotificationChannelId());
            summaryNotification.setContentTitle(context.getString(R.string.notification_download_channel_name));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                summaryNotification.setGroup("com.obnomex.util.download");
                summaryNotification.setGroupSummary(true);
            }
            summaryNotification.setLocalOnly(true);
            summaryNotification.setOnlyAlertOnce(true);
            summaryNotification.setDefaults(0);
            summaryNotification.setCategory(android.app.Notification.CATEGORY_PROGRESS);
            summaryNotification.setSmallIcon(resolveSmallIcon());
            // GROUP_ALERT_CHILDREN keeps the summary itself silent, so only package notifications
            // can alert.
            summaryNotification.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);
            // The summary cannot be swiped away while any package notification is tracked.
            summaryNotification.setOngoing(mActiveNotifcations.size() > 0);

            Intent intent = new Intent(context, DownloadNotificationDismissedReceiver.class);
            // Dismissing the summary sends a broadcast to DownloadNotificationDismissedReceiver;
            // the resource ID serves as the request code.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context.getApplicationContext(), R.id.downloadNotificationForegroundId, intent, 0);
            summaryNotification.setDeleteIntent(deleteIntent);

            return summaryNotification.build();
        } else {
            return null;
        }
    }

    /**
     * Posts or refreshes dp's notification while its download task is live; with no task, or a
     * cancelled one, it removes the notification instead.
     */
    public void postProgressNotification(DownloadPackage dp) {
        if (dp == null) {
            return;
        }
        if (!dp.supportsNotification()) {
            return;
        }
        if (dp.getDownloadTask() == null || dp.getDownloadTask().isCancelled()) {
            removeNotification(dp);
            return;
        }

        Notification customNotification = buildNotification(dp);
        int notification_id = getNotificationId(dp);
        if (customNotification != null) {
            mNotificationManager.notify(notification_id, customNotification);
        }
        // The entry is recorded even when buildNotification returned null, so such a package still
        // counts toward the summary.
        mActiveNotifcations.put(dp.getName(), notification_id);

        // The summary is refreshed after every change, so its icon and ongoing flag follow the
        // current map. It is cancelled when nothing is tracked or below Android N.
        Notification summaryNotification = getSummaryNotification();
        if (summaryNotification != null && mActiveNotifcations.size() > 0) {
            mNotificationManager.notify(NOTIFICATION_SUMMARY_ID, summaryNotification);
        } else {
            mNotificationManager.cancel(NOTIFICATION_SUMMARY_ID);
        }
    }

    /**
     * Works like postProgressNotification but skips the download task check, so it posts whatever
     * the task's state.
     */
    public void postReadyNotification(DownloadPackage dp) {
        if (dp == null) {
            return;
        }
        if (!dp.supportsNotification()) {
            return;
        }


        Notification customNotification = buildNotification(dp);
        int notification_id = getNotificationId(dp);
        if (customNotification != null) {
            mNotificationManager.notify(notification_id, customNotification);
        }
        mActiveNotifcations.put(dp.getName(), notification_id);

        Notification summaryNotification = getSummaryNotification();
        if (summaryNotification != null && mActiveNotifcations.size() > 0) {
            mNotificationManager.notify(NOTIFICATION_SUMMARY_ID, summaryNotification);
        } else {
            mNotificationManager.cancel(NOTIFICATION_SUMMARY_ID);
        }
    }

    public void removeNotification(DownloadPackage dp) {
        if (dp == null) {
            return;
        }
        if (!dp.supportsNotification()) {
            return;
        }

        // The ID is looked up before the map entry is removed. In the other order, an ID bumped
        // past a collision would be lost, and the recomputed hash ID could cancel a different
        // notification.
        int notification_id = getNotificationId(dp);
        mNotificationManager.cancel(notification_id);
        mActiveNotifcations.remove(dp.getName());

        Notification summaryNotification = getSummaryNotification();
        if (summaryNotification != null && mActiveNotifcations.size() > 0) {
            mNotificationManager.notify(NOTIFICATION_SUMMARY_ID, summaryNotification);
        } else {
            mNotificationManager.cancel(NOTIFICATION_SUMMARY_ID);
        }
    }

    public void removeNotifications() {
        // Cancels every tracked package notification. The summary is cancelled only on N and
        // above, because it is only ever built there.
        for (int notification_id : mActiveNotifcations.values()) {
            mNotificationManager.cancel(notification_id);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mNotificationManager.cancel(NOTIFICATION_SUMMARY_ID);
        }
        mActiveNotifcations.clear();

    }

}
