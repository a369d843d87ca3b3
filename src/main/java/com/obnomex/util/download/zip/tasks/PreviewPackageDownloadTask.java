/*
 * Downloads a preview package through a single operation and maps its byte progress onto a 0..1000
 * scale. doInBackground saves the package info, requires 10 MiB of free space, runs the operation
 * and reports the outcome to the package. cancel and stop mark the running operation as cancelled.
 */
package com.obnomex.util.download.zip.tasks;

import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.operations.DownloadOperation;
import com.obnomex.util.download.zip.operations.PreviewPackageDownloadOperation;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.packages.PreviewPackage;

public class PreviewPackageDownloadTask extends DownloadTask
        implements DownloadOperation.DownloadOperationProgressListener {

    private PreviewPackage mPackage;
    /**
     * Held only while perform runs so that cancel and stop can reach it; reset to null afterwards.
     */
    private PreviewPackageDownloadOperation mOperation = null;

    public PreviewPackageDownloadTask(DownloadManager downloadManager, PreviewPackage pkg, boolean runOnExecutor) {
        super(downloadManager, runOnExecutor);
        mPackage = pkg;
        mCurrProgress = mPackage.getDownloadProgress(1000);
    }

    private int calcProgress(long operationProgress, long total) {
        // Example: 3 MB of 12 MB gives 3*1000/12 = 250.
        long progress = (operationProgress * 1000L) / total;
        return (int) progress;
    }

    @Override
    public void cancel() {
        super.cancel();
        DownloadOperation operation = mOperation;
        if (operation != null) {
            operation.setCancelled();
        }
    }

    /**
     * Get the package related to this task.
     */
    @Override
    public DownloadPackage getPackage() {
        return mPackage;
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
    public void publishProgress(DownloadOperation operation, long progress, long total) {
        int progressTotal = calcProgress(progress, total);
        publishProgress(progressTotal);
    }

    @Override
    public void setInitialProgress(int initialProgress) {
        mCurrProgress = initialProgress;
    }

    @Override
    public void stop() {
        super.stop();
        DownloadOperation operation = mOperation;
        if (operation != null) {
            operation.setCancelled();
        }
    }

    @Override
    protected DownloadListener.DownloadStatus doInBackground(Void... params) {
        try {
            mPackage.saveInfoFile();
        } catch (Throwable t) {
        }
        // Failures while saving the info file are ignored; only the free space check can end the
        // task before downloading.
        if (P4PStorageManager.get().insufficientDiskSpace(1024 * 1024 * 10)) {
            mPackage.processDownloadError();
            return DownloadListener.DownloadStatus.ERR_INSUFFICIENT_SPACE_ERROR;
        }
        mOperation = new PreviewPackageDownloadOperation(mDlManager, mPackage);
        mOperation.addDownloadOperationProgressListener(this);
        DownloadListener.DownloadStatus status = mOperation.perform();
        // A stopped run is reported to the package through processDownload, the same as a finished
        // one, and any other status through processDownloadError. The status itself is returned
        // unchanged.
        if (status == DownloadListener.DownloadStatus.FINISHED || status == DownloadListener.DownloadStatus.ERR_STOPPED) {
            mPackage.processDownload();
        } else {
            mPackage.processDownloadError();
        }
        mOperation = null;
        return status;
    }
}
