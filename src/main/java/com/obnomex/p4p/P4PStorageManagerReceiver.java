/*
 * Handles a broadcast by running the storage check and, if it passes, hiding the
 * storage-unavailable dialog. When the download manager is still an InactiveDownloadManager, it
 * first initialises it with the primary storage and posts evAppInitDone with the app state.
 */
package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnomex.events.EV;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.InactiveDownloadManager;

public class P4PStorageManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (P4PStorageManager.runStorageCheck()) {
            P4PStorageManager.Storage storage = null;
            // Initialisation and the event only happen while the manager is inactive; otherwise
            // only the dialog is hidden.
            if (DownloadManager.get() instanceof InactiveDownloadManager) {
                storage = P4PStorageManager.get().getPrimaryStorage(true);
                DownloadManager.initWithPrimaryStorage(App.get()
                        .getApplicationContext(), storage);
                AppState appState = App.get()
                        .getState();
                // Without an app state, no init-done event is posted.
                if (appState != null) {
                    EV.post("evAppInitDone", appState);
                }
            }
            P4PStorageManager.hideStorageUnavailableFailoverDialog();
        }
    }
}
