/*
 * Base for download operations that report progress and can wait for a usable network. Each
 * instance registers for network status events on construction and keeps the latest "network
 * proper for download" answer in an atomic flag. uiEvent updates that flag and wakes a thread
 * parked in blockOnNetworkConditions when the network turns usable. Subclasses implement perform,
 * call notifyProgress as work advances, and split their progress range into a download phase of
 * maxDownloadProgress units followed by a post-download phase of maxActionProgress units.
 * setCancelled only raises a volatile flag, which the wait loop and uiEvent check.
 */
package com.obnomex.util.download.zip.operations;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.tasks.DownloadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DownloadOperation implements EvReceiver {
    public interface DownloadOperationProgressListener {
        void publishProgress(DownloadOperation downloadOperation, long progress, long outof);
    }

    protected long mCurrentProgress = 0;
    /**
     * With weak keys, the operation does not keep a listener alive; a listener with no other
     * reference can drop out without being removed.
     */
    private WeakHashMap<DownloadOperationProgressListener, Void> mListeners = new WeakHashMap<DownloadOperationProgressListener, Void>();
    private volatile boolean mCancelled = false;
    private AtomicBoolean mNetworkProperForDownload = new AtomicBoolean(false);
    protected DownloadManager mDlManager;

    public DownloadOperation(DownloadManager dlManager) {
        mDlManager = dlManager;
        // Registering before reading the current state means a network change after the read still
        // reaches uiEvent.
        EV.register("evNetworkMonitorStatusUpdate", this);
        mNetworkProperForDownload.set(NetworkMonitor.get().isNetworkProperForDownload());
    }


// ----------------------------------------------------------------------------------
// Abstract Methods
// ----------------------------------------------------------------------------------

    public abstract DownloadListener.DownloadStatus perform();
    protected abstract long maxDownloadProgress();
    protected abstract long maxActionProgress();


// ----------------------------------------------------------------------------------
// Methods
// ----------------------------------------------------------------------------------

    protected int calcProgress(long downloadProgress, long downloadTotal, long postDownloadProgress, long postDownloadTotal) {
        if (DownloadManager.DBG) {
            String msg = "calcProgress " + downloadProgress + " / " + downloadTotal + " " + postDownloadProgress + " / " + postDownloadTotal;
        }

        return (downloadProgress < downloadTotal ?
                (int)(downloadProgress*maxDownloadProgress() / downloadTotal) :
                (int)(maxDownloadProgress() + postDownloadProgress*maxActionProgress() / postDownloadTotal)
        );
    }

    /**
     * Blocks the calling thread until the network is suitable or the operation is cancelled. It rechecks every 5 seconds or when
     * uiEvent wakes it. An interrupt ends the wait and the method returns regardless of network
     * state.
     */
    protected synchronized void blockOnNetworkConditions() {
        try {
            // wait releases this object's monitor, which is what lets uiEvent enter its
            // synchronized block to notify.
            while (!mNetworkProperForDownload.get() && !mCancelled) {
                this.wait(5000);
            }
        } catch (Throwable t) {}
    }

// ----------------------------------------------------------------------------------
// Listeners
// ----------------------------------------------------------------------------------
    public void addDownloadOperationProgressListener(DownloadOperationProgressListener listener) {
        synchronized (mListeners) {
            mListeners.put(listener, null);
        }
    }


// ----------------------------------------------------------------------------------
// Getters
// ----------------------------------------------------------------------------------
    public long getProgress() {
        return mCurrentProgress;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public boolean isPossibleToDownload() {
        return mNetworkProperForDownload.get();
    }

    public long maxTotalProgress() { return maxActionProgress() + maxDownloadProgress(); }


// ----------------------------------------------------------------------------------
// Methods
// ----------------------------------------------------------------------------------
    protected void notifyProgress(long progress, long outof) {
        if (DownloadManager.DBG) {
            String msg = "op progress " + progress + " / " + outof;
        }
        mCurrentProgress = progress;
        synchronized (mListeners) {
            // Listeners are called from a copy of the keys. A listener that removes itself during
            // publishProgress, which the reentrant lock allows on the same thread, therefore does
            // not disturb the iteration.
            List<DownloadOperationProgressListener> tmpCollection = new ArrayList<>();
            for (DownloadOperationProgressListener listener : mListeners.keySet()) {
                tmpCollection.add(listener);
            }
            for (DownloadOperationProgressListener listener : tmpCollection) {
                listener.publishProgress(DownloadOperation.this, progress, outof);
            }
        }
    }

    public void removeDownloadOperationProgressListener(DownloadOperationProgressListener listener) {
        synchronized (mListeners) {
            if (mListeners.keySet().contains(listener)) {
                mListeners.remove(listener);
            }
        }
    }


    public void setCancelled() {
        mCancelled = true;
    }

// ----------------------------------------------------------------------------------
// Event Overrides
// ----------------------------------------------------------------------------------
    @Override
    public boolean uiEvent(String event, Object data) {
        // Returns true only for the network event while not cancelled; a cancelled operation stops
        // tracking network changes.
        if (!isCancelled()) {
            if (event.equals("evNetworkMonitorStatusUpdate")) {
                boolean wasProper = mNetworkProperForDownload.get();
                final boolean newNetworkStateProperForDownload = NetworkMonitor.get().isNetworkProperForDownload();
                mNetworkProperForDownload.set(newNetworkStateProperForDownload);
                if (DownloadManager.DBG) {
                    String msg = "ZipDownload - new network state proper for download: " + newNetworkStateProperForDownload;
                }
                // Only a change from unusable to usable wakes a waiter, and notify wakes a single
                // thread waiting on this operation.
                if (!wasProper && newNetworkStateProperForDownload) {
                    synchronized (this) {
                        this.notify(); //Wake up a thread blocked on network conditions
                    }
                }
                return true;
            }
        }
        return false;
    }
}
