/*
 * Base class for one package download run as an AsyncTask. startDownload checks network, SD card
 * and package state, then runs the task on the instant or queued executor or only marks the
 * package as queued; subclasses do the work in doInBackground. Progress reaches onProgressUpdate,
 * which notifies listeners, posts the package event and refreshes the notification. onPostExecute
 * splits into success and error paths and always calls downloadFinished. cancel and stop both
 * cancel the AsyncTask but set the purge flag differently, and the package reads that flag.
 */
package com.obnomex.util.download.zip.tasks;

import android.os.AsyncTask;

import com.obnomex.events.EV;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.packages.DownloadPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public abstract class DownloadTask extends AsyncTask<Void, Integer, DownloadListener.DownloadStatus> {

    /**
     * Free-space thresholds checked before a download starts: 25 MiB, 10 MiB, 10 MiB and 512 KiB.
     */
    final protected static long DEMO_FILE_SIZE = 25 * 1024 * 1024;
    final protected static long BOOKMARK_FILE_SIZE = 10 * 1024 * 1024;
    final protected static long PREVIEW_FILE_SIZE = 10 * 1024 * 1024;
    final protected static long MANIFEST_FILE_SIZE = 512 * 1024;

    protected DownloadManager mDlManager;
    protected int mCurrProgress;
    /**
     * Listeners are weak keys, so registering here does not keep a listener alive.
     */
    protected final WeakHashMap<DownloadListener, Void> mListeners = new WeakHashMap<DownloadListener, Void>();
    protected final WeakHashMap<DownloadCompletedListener, Object> mDownloadCompletedListeners = new WeakHashMap<DownloadCompletedListener, Object>();
    /**
     * Read by the package to decide whether to delete its files before handing out a new task; set
     * by cancel, cleared by stop.
     */
    protected boolean mCanceledWithPurge = false;
    protected boolean mQueued = true;
    /**
     * Last value delivered to listeners; -1 lets the first update through for any non-negative
     * progress.
     */
    protected int mLastReportedProgress = -1;

    public DownloadTask(DownloadManager dlManager, boolean queued) {
        mDlManager = dlManager;
        mQueued = queued;
    }

    public void addDownloadCompletedListener(DownloadCompletedListener completedListener) {
        if (completedListener == null) {
            return;
        }
        synchronized (mDownloadCompletedListeners) {
            // A PPDPartsDownload is stored as its own value, and a WeakHashMap value strongly
            // references its key. That listener therefore stays registered while this task is
            // reachable, while other listeners may be collected.
            if (completedListener instanceof PdfPPDService.PPDPartsDownload) {
                mDownloadCompletedListeners.put(completedListener, completedListener);
            } else {
                mDownloadCompletedListeners.put(completedListener, null);
            }
        }
    }

    public synchronized void addListener(DownloadListener listener) {
        synchronized (mListeners) {
            mListeners.put(listener, null);
        }
    }

    public abstract DownloadPackage getPackage();

    public abstract int getProgress();

    public abstract int getProgressMax();

    public abstract void setInitialProgress(int currProgress);
    
    public void cancel() {
        // Sets the purge flag before cancelling, so a package such as PreviewPackage deletes its
        // directory when asked for the next task.
        mCanceledWithPurge = true;
        cancel(true);
    }

    public boolean isCancelledWithPurge() {
        return mCanceledWithPurge;
    }

    public boolean isQueued() {
        return mQueued;
    }

    protected synchronized void onAddedToQueue() {

    }

    @Override
    protected void onPreExecute() {
        synchronized (mListeners) {
            // Listeners are copied first so a callback that adds or removes listeners does not
            // change the map during iteration.
            List<DownloadListener> list = new ArrayList<DownloadListener>();
            for (DownloadListener listener : mListeners.keySet()) {
                list.add(listener);
            }
            for (DownloadListener listener : list) {
                // Sends the starting progress, which the subclasses seed from the package.
                listener.onZipDownloadProgressUpdate(this, getProgress(), getProgressMax());
            }
        }
        onAddedToQueue();
    }

    public void removeDownloadCompletedListener(DownloadCompletedListener completedListener) {
        if (completedListener == null) {
            return;
        }
        synchronized (mDownloadCompletedListeners) {
            if (mDownloadCompletedListeners.keySet().contains(completedListener)) {
                mDownloadCompletedListeners.remove(completedListener);
            }
        }
    }

    public void removeListener(DownloadListener listener) {
        synchronized (mListeners) {
            if (mListeners.keySet().contains(listener)) {
                mListeners.remove(listener);
            }
        }
    }

    public boolean startDownload() {
        // An AsyncTask runs only once, so a cancelled task only refreshes the package event,
        // clears the notification and returns false.
        if (isCancelled()) {
            EV.post(getPackage().getEvQueueZipDirEvent(), getPackage());
            DownloadManager.get().getNotificationManager().removeNotification(getPackage());
            return false;
        }
        // An already running download just refreshes its event and notification.
        if (getPackage().getStatus() == DownloadPackage.PackageStatus.DOWNLOADING) {
            EV.post(getPackage().getEvQueueZipDirEvent(), getPackage());
            DownloadManager.get().getNotificationManager().postProgressNotification(getPackage());
            return true;
        }
        // Without network or SD card nothing changes and false is returned.
        if (mDlManager.hasNetwork() && DownloadManager.isSDCardAvailable()) {
            if (mQueued) {
                // Runs at once only when queuePut returns 0 and this task has never executed;
                // otherwise the package waits as DOWNLOAD_QUEUED.
                if (mDlManager.queuePut(getPackage()) == 0 && getStatus() == AsyncTask.Status.PENDING) {
                    getPackage().setStatus(DownloadPackage.PackageStatus.DOWNLOADING);
                    mDlManager.setCurrDownload(getPackage(), false);
                    executeOnExecutor(DownloadManager.QUEUED_DOWNLOAD_EXECUTOR, (Void)null);
                    onAddedToQueue();
                } else {
                    // waiting for turn
                    getPackage().setStatus(DownloadPackage.PackageStatus.DOWNLOAD_QUEUED);
                }
            } else {
                // instant download
                if (getStatus() == AsyncTask.Status.PENDING) {
                    getPackage().setStatus(DownloadPackage.PackageStatus.DOWNLOADING);
                    mDlManager.setCurrDownload(getPackage(), true);
                    executeOnExecutor(DownloadManager.INSTANT_DOWNLOAD_EXECUTOR, (Void)null);
                    onAddedToQueue();
                } else if (getPackage().getStatus() != DownloadPackage.PackageStatus.DOWNLOADING) {
                    cancel();
                }
            }
            EV.post(getPackage().getEvQueueZipDirEvent(), getPackage());
            DownloadManager.get().getNotificationManager().postProgressNotification(getPackage());
            return true;
        }
        return false;
    }

    public void stop() {
        mCanceledWithPurge = false;
        cancel(true);
        // Unlike cancel, leaves the purge flag off, resets the package to NOT_PRESENT and tells
        // the manager right away that the task is done.
        getPackage().setStatus(DownloadPackage.PackageStatus.NOT_PRESENT);
        EV.post(getPackage().getEvQueueZipDirEvent(), getPackage());
        mDlManager.downloadFinished(this);
        DownloadManager.get().getNotificationManager().removeNotification(getPackage());
    }

    @Override
    protected void onPostExecute(DownloadListener.DownloadStatus status) {
        // Runs on the UI thread after doInBackground; the package first re-derives its status from
        // disk so listeners and events see the final state.
        getPackage().updateStatus();
        // ERR_STOPPED counts as success here: progress, completion listeners and the ready event
        // all fire.
        if (status == DownloadListener.DownloadStatus.FINISHED || status == DownloadListener.DownloadStatus.ERR_STOPPED) {
            synchronized (mListeners) {
                List<DownloadListener> list = new ArrayList<DownloadListener>();
                for (DownloadListener listener : mListeners.keySet()) {
                    list.add(listener);
                }
                for (DownloadListener listener : list) {
                    listener.onZipDownloadProgressUpdate(this, getProgress(), getProgressMax());
                }
            }
            synchronized (mDownloadCompletedListeners) {
                List<DownloadCompletedListener> list = new ArrayList<DownloadCompletedListener>();
                for (DownloadCompletedListener listener : mDownloadCompletedListeners.keySet()) {
                    list.add(listener);
                }
                for (DownloadCompletedListener listener : list) {
                    listener.onZipDownloadCompleted(this);
                }
            }
            EV.post(getPackage().getEvQueueZipDirEvent(), getPackage());
            EV.post("evZipDirReady", getPackage());
            DownloadManager.get().getNotificationManager().postReadyNotification(getPackage());
        } else {
            synchronized (mListeners) {
                List<DownloadListener> list = new ArrayList<DownloadListener>();
                for (DownloadListener listener : mListeners.keySet()) {
                    list.add(listener);
                }
                for (DownloadListener listener : list) {
                    listener.onZipDownloadError(this, status);
                }
            }
            EV.post(getPackage().getEvQueueZipDirEvent(), getPackage());
            EV.post("evZipDirDlError", getPackage());
            DownloadManager.get().getNotificationManager().removeNotification(getPackage());
            // On error the package is asked to clear its task; in PreviewPackage this caches the
            // progress and drops the reference.
            getPackage().clearDownloadTask();
            if (status == DownloadListener.DownloadStatus.ERR_INSUFFICIENT_SPACE_ERROR) {
                EV.post("evZipDirDlErrorInsufficientSpace", getPackage());
            }
        }

        // Reached on both paths, so the manager always learns that the task ended.
        mDlManager.downloadFinished(this);
    }

    @Override
    protected synchronized void onProgressUpdate(Integer... values) {
        // values[0] comes from publishProgress; a call with no values re-sends the stored progress
        // only if it differs from the last report.
        if (values.length > 0) {
            mCurrProgress = values[0];
        }
        // Repeated values are dropped, e.g. several operation callbacks that round to the same
        // per-mille value trigger one notification.
        if (mCurrProgress == mLastReportedProgress) {
            return;
        }
        if (DownloadManager.DBG) {
            String debugString = "task onProgressUpdate " + mCurrProgress + " / 1000";
        }
        mLastReportedProgress = mCurrProgress;
        synchronized (mListeners) {
            List<DownloadListener> list = new ArrayList<DownloadListener>();
            for (DownloadListener listener : mListeners.keySet()) {
                list.add(listener);
            }
            for (DownloadListener listener : list) {
                listener.onZipDownloadProgressUpdate(this, getProgress(), getProgressMax());
            }
        }
        EV.post(getPackage().getEvQueueZipDirEvent(), getPackage());
        DownloadManager.get().getNotificationManager().postProgressNotification(getPackage());
    }

}
