/*
 * Provides a package with no directory, no files and no name. It always reports NOT_PRESENT and
 * ignores every status, delete and clear request. Its three constructors keep only the download
 * manager, which download hands to the task it builds. The task it returns reports fixed progress
 * values and refuses to start.
 */
package com.obnomex.util.download.zip.packages;

import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.InactiveDownloadManager;
import com.obnomex.util.download.zip.tasks.DownloadListener;
import com.obnomex.util.download.zip.tasks.DownloadTask;

import java.io.File;
import java.io.IOException;

public class InactivePackage extends DownloadPackage {

    private DownloadManager downloadManager;

    public InactivePackage(DownloadManager downloadManager, File zipDir, PdfDocument pdfDocument) throws IOException {
        this.downloadManager = downloadManager;
    }

    @Override
    public void clearDownloadTask() {

    }

    @Override
    public boolean delete() {
        // Reports that nothing was deleted.
        return false;
    }

    @Override
    public synchronized DownloadTask download(boolean upgrade) {
        // Each call builds a new task rather than reusing one. The task points back to this
        // package, reports progress 0 out of 1000, yields a null download status and returns false
        // from startDownload.
        return new DownloadTask(downloadManager, upgrade) {
            @Override
            public DownloadPackage getPackage() {
                return InactivePackage.this;
            }

            @Override
            protected DownloadListener.DownloadStatus doInBackground(Void... voids) {
                return null;
            }

            @Override
            public int getProgress() {
                return 0;
            }

            @Override
            public int getProgressMax() {
                return 1000;
            }

            @Override
            public void setInitialProgress(int progress) {

            }

            @Override
            public boolean startDownload() {
                return false;
            }
        };
    }

    @Override
    public File getDir() {
        return null;
    }

    @Override
    public int getDownloadProgress(int maxValue) {
        // Progress is 0 for any maxValue, matching the fixed NOT_PRESENT status.
        return 0;
    }

    @Override
    public synchronized DownloadTask getDownloadTask() {
        return null;
    }

    @Override
    public String getEvQueueZipDirEvent() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public PackageStatus getStatus() {
        // Because the status is never READY, getDownloadedSize never caches a size. Since getDir
        // is null, it returns 0.
        return PackageStatus.NOT_PRESENT;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public File[] listFiles() {
        return new File[0];
    }

    @Override
    public void setStatus(PackageStatus status) {

    }

    @Override
    public void updateStatus() {

    }

    public InactivePackage(DownloadManager downloadManager, File dir) throws IOException {
        this.downloadManager = downloadManager;
    }

    public InactivePackage(InactiveDownloadManager inactiveDownloadManager, File dir, BookmarkItem bookmark) {
        this.downloadManager = inactiveDownloadManager;
    }

}
