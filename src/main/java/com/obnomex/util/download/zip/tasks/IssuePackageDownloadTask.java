/*
 * Downloads an issue package in three stages run in order by doInBackground: the issue manifest,
 * then the package manifest, then every region package one after another. The issue manifest goes
 * to a temp file and replaces manifest.xml in the package directory only once it has fully
 * arrived. Operations report bytes back through publishProgress(operation, progress, total), which
 * maps the package manifest onto the first 50 of 1000 steps and the summed region progress onto
 * the rest. cancel and stop mark whichever operations are held in the fields as cancelled, and the
 * region list they share with doInBackground is locked on its own monitor. onAddedToQueue
 * refreshes and saves the package info once, and removes manifest.xml when the package reports a
 * modification so that it is downloaded again.
 */
package com.obnomex.util.download.zip.tasks;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.operations.DownloadOperation;
import com.obnomex.util.download.zip.operations.FileDownloadOperation;
import com.obnomex.util.download.zip.operations.PackageDownloadOperation;
import com.obnomex.util.download.zip.operations.RegionPackageDownloadOperation;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.packages.IssuePackage;
import com.obnomex.util.download.zip.packages.RegionPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class IssuePackageDownloadTask extends DownloadTask
        implements DownloadOperation.DownloadOperationProgressListener {

    private IssuePackage mIssuePackage;
    private AtomicBoolean manifestDownloading = new AtomicBoolean(false);
    private AtomicBoolean regionsDownloading = new AtomicBoolean(false);
    /**
     * Held while the issue manifest download runs so cancel and stop can reach it, and reset to
     * null once the new manifest has been renamed into place.
     */
    private FileDownloadOperation mIssueManifestOperation = null;
    private FileDownloadOperation mManifestOperation = null;
    /**
     * Locked by cancel, stop and publishProgress, and by doInBackground whenever it fills or
     * clears the list.
     */
    private final List<RegionPackageDownloadOperation> mRegionOperations = new ArrayList<RegionPackageDownloadOperation>();
    /**
     * True only when onAddedToQueue actually deleted an existing manifest.xml, which makes
     * doInBackground fetch it again.
     */
    private boolean mIssueManifestDeleted = false;
    /**
     * Limits the info refresh in onAddedToQueue to one run, although doInBackground calls that
     * method again before downloading.
     */
    private boolean mInfoSaved = false;

    public IssuePackageDownloadTask(final DownloadManager downloadManager,
                                    IssuePackage issuePackage, boolean runOnExecutor) {
        super(downloadManager, runOnExecutor);
        mIssuePackage = issuePackage;
        // Restores earlier progress on the same 0..1000 scale that getProgressMax reports.
        mCurrProgress = mIssuePackage.getDownloadProgress(1000);
    }

    // The manifest takes the first 50 of 1000 progress steps, the regions the remaining 950.
    private int calcProgress(long manProgress, long manTotalProgress,
                             long regProgress, long regTotalProgress) {
        // Example: with the manifest at 200 of 400 bytes the result is 200*50/400 = 25; once it is
        // complete, regions at 500 of 1000 give 500*950/1000 + 50 = 525.
        if (manProgress < manTotalProgress) {
            long progress = ((manProgress * 50) / manTotalProgress);
            return (int) progress;
        } else {
            long progress = ((regProgress * 950) / regTotalProgress);
            return (int) (progress + 50);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // The field is read once into a local so that a null written by doInBackground between the
        // check and the call cannot reach setCancelled.
        DownloadOperation issueManifestOperation = mIssueManifestOperation;
        if (issueManifestOperation != null) {
            issueManifestOperation.setCancelled();
        }
        DownloadOperation manifestOperation = mManifestOperation;
        if (manifestOperation != null) {
            manifestOperation.setCancelled();
        }
        synchronized (mRegionOperations) {
            for (PackageDownloadOperation operation : mRegionOperations) {
                operation.setCancelled();
            }
        }
    }

    /**
     * Get the package related to this task.
     */
    @Override
    public DownloadPackage getPackage() {
        return mIssuePackage;
    }

    @Override
    public int getProgress() {
        return mCurrProgress;
    }

    @Override
    public int getProgressMax() {
        return 1000;
    }

    @Override
    protected synchronized void onAddedToQueue() {
        super.onAddedToQueue();
        if (!mInfoSaved) {
            try {
                // When either URL begins with the {none} prefix, the package is checked against
                // the document found by its issue id before its URLs are refreshed and its info
                // file saved.
                if (mIssuePackage.getManifestUrl().startsWith("{none}")
                        || mIssuePackage.getIssueManifestUrl().startsWith("{none}"))
                    mIssuePackage.checkIfMigrated(App.get().findDocument(mIssuePackage.getIssueId()));
                mIssuePackage.updateDownloadUrls();
                mIssuePackage.saveInfoFile();
            } catch (Throwable t) {
            }
            // Any failure in the refresh above is swallowed, and the stale manifest check still
            // runs.
            mIssueManifestDeleted = false;
            File issueManifestFile = new File(mIssuePackage.getDir(), "manifest.xml");
            // Deletes manifest.xml only when the package is modified; the flag records whether
            // that delete succeeded.
            if (issueManifestFile.exists() && mIssuePackage.isModified()) {
                mIssueManifestDeleted = issueManifestFile.delete();
            }
        }
        // Set outside the if, so every later call skips the refresh.
        mInfoSaved = true;
    }

    @Override
    public void publishProgress(DownloadOperation operation, long progress,
                                long total) {
        // Passing 0 of 1 for regions, or 1 of 1 for the manifest, selects the matching branch of
        // calcProgress. Any operation other than the package manifest triggers a recount over all
        // region operations, so their totals form one fraction of the 950 region steps.
        if (operation == mManifestOperation) {
            int progressTotal = calcProgress(progress, total, 0, 1);
            publishProgress(progressTotal);
        } else {
            long regProgress = 0;
            long regMax = 0;
            synchronized (mRegionOperations) {
                for (PackageDownloadOperation op : mRegionOperations) {
                    regProgress += op.getProgress();
                    regMax += op.maxTotalProgress();
                }
            }

            int progressTotal = calcProgress(1, 1, regProgress, regMax);
            publishProgress(progressTotal);
        }
    }

    @Override
    public void setInitialProgress(int initialProgress) {
        mCurrProgress = initialProgress;
    }

    @Override
    public void stop() {
        super.stop();
        // Does the same as cancel after super.stop, cancelling each held operation.
        DownloadOperation issueManifestOperation = mIssueManifestOperation;
        if (issueManifestOperation != null) {
            issueManifestOperation.setCancelled();
        }
        DownloadOperation manifestOperation = mManifestOperation;
        if (manifestOperation != null) {
            manifestOperation.setCancelled();
        }
        synchronized (mRegionOperations) {
            for (PackageDownloadOperation operation : mRegionOperations) {
                operation.setCancelled();
            }
        }
    }

    @Override
    protected DownloadListener.DownloadStatus doInBackground(Void... params) {
        onAddedToQueue();
        File manifestFile = mIssuePackage.getManifestFile();
        File issueManifestFile = new File(mIssuePackage.getDir(), "manifest.xml");
        // The issue manifest is fetched when it is missing, was just deleted, or the package is
        // modified.
        if (!issueManifestFile.exists() || mIssueManifestDeleted
                || mIssuePackage.isModified()) {
            File tempIssueManifestFile = null;
            try {
                // The download goes to a temp file in the same directory, so the existing
                // manifest.xml stays in place until a complete copy has arrived.
                tempIssueManifestFile = File.createTempFile(
                        "manifest.xml", "temp", mIssuePackage.getDir());
                // Requires 512 KiB of free space before starting.
                if (P4PStorageManager.get().insufficientDiskSpace(1024 * 512)) {
                    return DownloadListener.DownloadStatus.ERR_INSUFFICIENT_SPACE_ERROR;
                }
                mIssueManifestOperation = new FileDownloadOperation(
                        mDlManager, tempIssueManifestFile,
                        mIssuePackage.getIssueManifestUrl());
                DownloadListener.DownloadStatus status = mIssueManifestOperation.perform();
                if (status == DownloadListener.DownloadStatus.FINISHED) {
                    publishProgress(0);
                    boolean result = true;
                    // The old file is deleted and the temp file renamed over it; a failure at
                    // either step returns ERR_ERROR.
                    if (issueManifestFile.exists()) {
                        result = issueManifestFile.delete();
                    }
                    if (result) {
                        result = tempIssueManifestFile
                                .renameTo(issueManifestFile);
                    }
                    if (!result) {
                        return DownloadListener.DownloadStatus.ERR_ERROR;
                    }
                } else {
                    return status;
                }
                mIssueManifestOperation = null;
            } catch (Exception e) {
                return DownloadListener.DownloadStatus.ERR_ERROR;
            } finally {
                // After a successful rename the temp path no longer exists, so this delete only
                // removes the leftovers of a failed or stopped download.
                if (tempIssueManifestFile != null) {
                    tempIssueManifestFile.delete();
                }
            }
        }
        // Cancellation is checked between stages so a stopped task does not start the next
        // download.
        if (isCancelled()) {
            return DownloadListener.DownloadStatus.ERR_STOPPED;
        }
        if (!manifestFile.exists() || mIssuePackage.isModified()) {
            if (P4PStorageManager.get().insufficientDiskSpace(1024 * 512)) {
                return DownloadListener.DownloadStatus.ERR_INSUFFICIENT_SPACE_ERROR;
            }
            manifestDownloading.set(true);
            mManifestOperation = new FileDownloadOperation(mDlManager,
                    manifestFile, mIssuePackage.getManifestUrl());
            // Only this operation and the region operations register this task as a progress
            // listener; the issue manifest download does not move the progress bar.
            mManifestOperation.addDownloadOperationProgressListener(this);
            DownloadListener.DownloadStatus status = mManifestOperation.perform();

            // The package is told of the failure before the operation's status is returned as the
            // task result.
            if (status != DownloadListener.DownloadStatus.FINISHED) {
                mIssuePackage.processManifestDownloadError();
                return status;
            }
            try {
                // An IOException while the package processes the downloaded manifest ends the task
                // with ERR_ERROR.
                mIssuePackage.processManifestDownload();
            } catch (IOException e) {
                return DownloadListener.DownloadStatus.ERR_ERROR;
            }
            mManifestOperation = null;
            manifestDownloading.set(false);
        }
        if (isCancelled()) {
            return DownloadListener.DownloadStatus.ERR_STOPPED;
        }

        // When the package has no region list, control falls through to the ERR_ERROR return at
        // the end.
        if (mIssuePackage.getRegionPackages() != null) {
            // The free space needed is the sum of all region sizes; for example, regions of 2, 3
            // and 5 MB require 10 MB free.
            long maxSize = 0;
            for (RegionPackage region : mIssuePackage.getRegionPackages()) {
                maxSize += region.getPackageSize();
            }
            if (P4PStorageManager.get().insufficientDiskSpace(maxSize)) {
                // insufficient space: report a download error for every region
                for (RegionPackage region : mIssuePackage.getRegionPackages()) {
                    mIssuePackage.processPackageDownloadError(region);
                }
                return DownloadListener.DownloadStatus.ERR_INSUFFICIENT_SPACE_ERROR;
            }
            regionsDownloading.set(true);
            // All operations are created under the lock before any runs, and cancellation is
            // checked after each one is added.
            synchronized (mRegionOperations) {
                mRegionOperations.clear();
                for (RegionPackage region : mIssuePackage.getRegionPackages()) {
                    mRegionOperations.add(new RegionPackageDownloadOperation(
                            mDlManager, region));
                    if (isCancelled()) {
                        return DownloadListener.DownloadStatus.ERR_STOPPED;
                    }
                }
            }
            DownloadListener.DownloadStatus status = DownloadListener.DownloadStatus.FINISHED;
            // Regions run one at a time; a failing region is reported to the package but the loop
            // continues, and status keeps the last failing status.
            for (RegionPackageDownloadOperation operation : mRegionOperations) {
                operation.addDownloadOperationProgressListener(this);
                DownloadListener.DownloadStatus operationStatus = operation.perform();
                // A region that ended with ERR_STOPPED is handed to processPackageDownload, the
                // same as a finished one.
                if (operationStatus != DownloadListener.DownloadStatus.FINISHED
                        && operationStatus != DownloadListener.DownloadStatus.ERR_STOPPED) {
                    mIssuePackage.processPackageDownloadError(operation.getRegion());
                    status = operationStatus;
                } else {
                    mIssuePackage.processPackageDownload(operation.getRegion());
                }
                if (isCancelled()) {
                    return DownloadListener.DownloadStatus.ERR_STOPPED;
                }
            }
            // processAllPackagesDownloaded is called only when no region failed.
            if (status == DownloadListener.DownloadStatus.FINISHED) {
                mIssuePackage.processAllPackagesDownloaded();
            }
            // Clearing the list keeps later cancel, stop and progress calls away from finished
            // operations.
            synchronized (mRegionOperations) {
                mRegionOperations.clear();
            }
            regionsDownloading.set(false);
            return status;
        }
        return DownloadListener.DownloadStatus.ERR_ERROR;
    }
}
