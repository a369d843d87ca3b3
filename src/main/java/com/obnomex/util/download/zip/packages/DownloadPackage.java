/*
 * Defines the common contract for a downloadable package: subclasses supply status, directory,
 * files and a download task. The base class adds a size measurement that is cached only while the
 * subclass reports READY. It also supplies default notification and queue-priority values.
 */
package com.obnomex.util.download.zip.packages;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.tasks.DownloadTask;

import java.io.File;

public abstract class DownloadPackage {

    public enum PackageStatus {
        STORAGE_UNAVAILABLE, NOT_PRESENT, DOWNLOADING, DOWNLOAD_QUEUED, READY
    }

    /**
     * -1 means no size is cached. A value is kept only while the package is READY.
     */
    protected long mCachedDownloadedSize = -1;
    /**
     * -1 means no saved progress. IssuePackage stores a stopped task's progress here and seeds the
     * next task from it.
     */
    protected int mCachedDownloadProgress = -1;

    public abstract void clearDownloadTask();

    public abstract boolean delete();

    /**
     * Returns the cached size only while READY. Otherwise it measures getDir with
     * DownloadManager.dirSize, or uses 0 with no directory, and caches the result only if READY. A
     * DOWNLOADING package is therefore measured again on every call.
     */
    public long getDownloadedSize() {
        if (mCachedDownloadedSize != -1 && getStatus() == PackageStatus.READY)
            return mCachedDownloadedSize;

        long size = 0;
        File dir = getDir();
        if (dir != null)
            size = DownloadManager.dirSize(dir);

        if (getStatus() == PackageStatus.READY)
            mCachedDownloadedSize = size;
        else
            mCachedDownloadedSize = -1;

        return size;
    }

    public abstract DownloadTask download(boolean restart);

    public abstract File getDir();

    public abstract int getDownloadProgress(int maxValue);

    public abstract DownloadTask getDownloadTask();

    public abstract String getEvQueueZipDirEvent();

    public abstract String getName();

    public PdfDocument getNotificationDocument() {
        return null;
    }

    public String getNotificationText() {
        return null;
    }

    public abstract PackageStatus getStatus();

    public abstract long getTimestamp();

    public abstract File[] listFiles();

    public int queuePriority() {
        return 1000;
    }

    public abstract void setStatus(PackageStatus status);

    public boolean supportsNotification() {
        return false;
    }


    public abstract void updateStatus();

}
