/*
 * Downloads a DemoPackage in the background on a 0 to 1000 progress scale, following the same
 * steps as the bookmark task but without its URL check. The package record is saved, 25 MiB of
 * free space is required, and a DemoPackageDownloadOperation performs the transfer while reporting
 * through publishProgress. FINISHED and ERR_STOPPED end in processDownload, every other result in
 * processDownloadError.
 */
package com.obnomex.util.download.zip.tasks;

import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.operations.DemoPackageDownloadOperation;
import com.obnomex.util.download.zip.operations.DownloadOperation;
import com.obnomex.util.download.zip.packages.DemoPackage;
import com.obnomex.util.download.zip.packages.DownloadPackage;

public class DemoPackageDownloadTask extends DownloadTask implements DownloadOperation.DownloadOperationProgressListener {

    private DemoPackage demoPackage;
    private DemoPackageDownloadOperation operation = null;

    public DemoPackageDownloadTask(DownloadManager dlManager, DemoPackage zipPackage, boolean queued) {
        super(dlManager, queued);
        demoPackage = zipPackage;
        // Initial progress comes from the package, scaled to this task's maximum of 1000.
        mCurrProgress = zipPackage.getDownloadProgress(1000);
    }

    private int computeProgress(long completed, long total) {
        // E.g. 5 of 20 completed gives 250 per mille.
        return (int) (completed * 1000 / total);
    }

    @Override
    public void cancel() {
        super.cancel();
        if (operation != null) {
            operation.setCancelled();
        }
    }

    @Override
    public DownloadPackage getPackage() {
        return demoPackage;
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
    protected DownloadListener.DownloadStatus doInBackground(Void... voids) {
        try {
            // A failure to write the record is ignored; the download proceeds regardless.
            demoPackage.saveInfoFile();
        } catch (Throwable e) {
        }

        P4PStorageManager sm = P4PStorageManager.get();
        if (sm.insufficientDiskSpace(DEMO_FILE_SIZE)) {
            demoPackage.processDownloadError();
            return DownloadListener.DownloadStatus.ERR_INSUFFICIENT_SPACE_ERROR;
        }

        operation = new DemoPackageDownloadOperation(mDlManager, demoPackage);
        operation.addDownloadOperationProgressListener(this);
        DownloadListener.DownloadStatus result = operation.perform();
        if (result == DownloadListener.DownloadStatus.FINISHED || result == DownloadListener.DownloadStatus.ERR_STOPPED) {
            demoPackage.processDownload();
        } else {
            demoPackage.processDownloadError();
        }
        // Dropped after completion so cancel and stop have no operation left to signal.
        operation = null;
        return result;
    }

    @Override
    public void publishProgress(DownloadOperation operation, long currTimestamp, long timeTotal) {
        this.publishProgress(computeProgress(currTimestamp, timeTotal));
    }

    @Override
    public void setInitialProgress(int currProgress) {
        this.mCurrProgress = currProgress;
    }

    @Override
    public void stop() {
        // Besides the base stop, marks the running operation as cancelled.
        super.stop();
        if (operation != null) {
            operation.setCancelled();
        }
    }

}
