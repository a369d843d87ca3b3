/*
 * Handles the cancel action of a download notification; the intent carries an issue id, which is
 * resolved to a document and then to its package. A package that is not READY has its download
 * stopped, or only its notification removed when it has no task. Its document is then removed from
 * the archive, unmarked, stripped of local access and deleted, and App is told. A ready package
 * only loses its notification. A missing intent, id, document or package ends silently.
 */
package com.obnomex.util.download.zip;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.packages.DownloadPackage;

public class DownloadNotificationCancelService extends IntentService {

    public static final String EXTRA_ISSUE_ID = "EXTRA_ISSUE_ID";

    public DownloadNotificationCancelService() {
        super("DownloadNotificationCancelService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        if (intent == null) {
            return;
        }

        String issueId = intent.getStringExtra(EXTRA_ISSUE_ID);

        if (issueId == null) {
            return;
        }

        PdfDocument pdfDocument = App.get().findDocument(issueId);

        if (pdfDocument == null) {
            return;
        }

        DownloadPackage pkg = DownloadManager.get().getPackage(pdfDocument);

        if (pkg == null) {
            return;
        }

        if (pkg.getStatus() != DownloadPackage.PackageStatus.READY) {

            if (pkg.getDownloadTask() != null) {
                pkg.getDownloadTask().stop();
            } else {
                DownloadManager.get().getNotificationManager().removeNotification(pkg);
            }

            App.get().archive().removeDocument(pdfDocument);
            App.get().archive().unmarkDocumentAsArchived(pdfDocument);
            App.get().abo().revokeLocalDocAccess(pdfDocument);
            pkg.delete();
            App.get().onDocumentDeleted(pdfDocument);
            pkg.clearDownloadTask();
        } else {
            DownloadManager.get().getNotificationManager().removeNotification(pkg);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app task is removed, all download notifications are cleared before the service
        // stops itself.
        if (DownloadManager.get() != null) {
            DownloadManager.get().getNotificationManager().removeNotifications();
        }
        stopSelf();
    }
}
