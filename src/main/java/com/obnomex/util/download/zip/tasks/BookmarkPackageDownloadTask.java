/*
 * Runs the download of a BookmarkPackage in the background and reports progress on a 0 to 1000
 * scale. doInBackground saves the package record, checks disk space and the URL, then runs a
 * BookmarkPackageDownloadOperation that calls back into publishProgress. The outcome decides
 * whether the package gets processDownload or processDownloadError. cancel and stop forward to the
 * running operation.
 */
package com.obnomex.util.download.zip.tasks;

import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.operations.BookmarkPackageDownloadOperation;
import com.obnomex.util.download.zip.operations.DownloadOperation;
import com.obnomex.util.download.zip.packages.BookmarkPackage;
import com.obnomex.util.download.zip.packages.DownloadPackage;

public class BookmarkPackageDownloadTask extends DownloadTask implements DownloadOperation.DownloadOperationProgressListener {

    private BookmarkPackage bookmarkPackage;
    private BookmarkPackageDownloadOperation operation = null;

    public BookmarkPackageDownloadTask(DownloadManager dlManager, BookmarkPackage zipPackage, boolean queued) {
        super(dlManager, queued);
        bookmarkPackage = zipPackage;
        // Starts from the package's progress scaled to 1000, so a resumed task does not jump back
        // to zero.
        mCurrProgress = zipPackage.getDownloadProgress(1000);
    }

    private int computeProgress(long completed, long total) {
        // Converts an operation's counters to per mille, e.g. 3 of 12 gives 250; the long product
        // avoids int overflow before the cast.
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
        return bookmarkPackage;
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
            bookmarkPackage.saveInfoFile();
        } catch (Throwable e) {
        }

        P4PStorageManager sm = P4PStorageManager.get();
        if (sm.insufficientDiskSpace(BOOKMARK_FILE_SIZE)) {
            bookmarkPackage.processDownloadError();
            return DownloadListener.DownloadStatus.ERR_INSUFFICIENT_SPACE_ERROR;
        }

        // A URL equal to {invalid}, in any letter case, fails at once without starting an
        // operation.
        if (bookmarkPackage.getDownloadUrl().equalsIgnoreCase("{invalid}")) {
            bookmarkPackage.processDownloadError();
            return DownloadListener.DownloadStatus.ERR_ERROR;
        }

        operation = new BookmarkPackageDownloadOperation(mDlManager, bookmarkPackage);
        operation.addDownloadOperationProgressListener(this);
        DownloadListener.DownloadStatus result = operation.perform();
        // ERR_STOPPED is handled like FINISHED here, matching DownloadTask.onPostExecute.
        if (result == DownloadListener.DownloadStatus.FINISHED || result == DownloadListener.DownloadStatus.ERR_STOPPED) {
            bookmarkPackage.processDownload();
        } else {
            bookmarkPackage.processDownloadError();
        }
        // Cleared so a later cancel or stop does not signal a finished operation.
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
        super.stop();
        if (operation != null) {
            operation.setCancelled();
        }
    }

}
