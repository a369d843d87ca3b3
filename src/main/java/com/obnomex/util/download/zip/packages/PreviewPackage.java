/*
 * Tracks one preview download on disk: a directory holding an "_info_" record, a "_pack_" marker
 * file and, once ready, an index.html or index.htm page. A package is either rebuilt from an
 * existing directory, which reads the record and derives the status, or made from a PdfDocument
 * and written later with saveInfoFile. download hands out one PreviewPackageDownloadTask at a
 * time. clearDownloadTask parks that task's progress in mCachedDownloadProgress for the next task,
 * and processDownloadError resets task, progress and status together.
 */
package com.obnomex.util.download.zip.packages;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.tasks.DownloadTask;
import com.obnomex.util.download.zip.tasks.PreviewPackageDownloadTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

public class PreviewPackage extends DownloadPackage{

    public static final String PREVIEW_DIR_PREFIX = "preview_";
    protected DownloadManager mZipDlManager;

    private File directory;
    private File infoFile;
    private File packFile;
    /**
     * Derived from the files by updateStatus, or set directly by the download task through
     * setStatus.
     */
    private DownloadPackage.PackageStatus status;
    private String downloadUrl;
    private String issueId;
    private DownloadTask downloadTask;
    private long timestamp;

    /*
    inflate from existing download directory
     */
    public PreviewPackage(DownloadManager dlManager, File dir) throws IOException {
        super();
        status = DownloadPackage.PackageStatus.NOT_PRESENT;
        mZipDlManager = dlManager;
        directory = dir;
        infoFile = new File(directory, "_info_");
        packFile = new File(directory, "_pack_");
        // Throws an IOException when the directory has no readable _info_ record, so only
        // directories written by saveInfoFile can be inflated.
        loadInfoFile();
    }

    /*
    make a new package from document info
     */
    public PreviewPackage(DownloadManager dlManager, File destDir, PdfDocument document) throws IOException {
        super();
        status = DownloadPackage.PackageStatus.NOT_PRESENT;
        mZipDlManager = dlManager;
        // The directory is named from the issue id, e.g. issue A1 gives preview_A1 under destDir;
        // nothing is created on disk until saveInfoFile runs.
        directory = new File(destDir, PREVIEW_DIR_PREFIX + document.getIssueId());
        infoFile = new File(directory, "_info_");
        packFile = new File(directory, "_pack_");
        timestamp = new Date().getTime();
        status = DownloadPackage.PackageStatus.NOT_PRESENT;
        downloadUrl = document.getPreviewUrl();
        issueId = document.getIssueId();
    }

    private void loadInfoFile() throws IOException {
        DataInputStream is = new DataInputStream(new FileInputStream(infoFile));
        try {
            // Fields are read in the exact order saveInfoFile writes them (pack file name, URL,
            // issue id, timestamp); the stored name is resolved against this directory.
            packFile = new File(directory, is.readUTF());
            downloadUrl = is.readUTF();
            issueId = is.readUTF();
            timestamp = is.readLong();
        } finally {
            is.close();
        }
        updateStatus();
    }

    public void saveInfoFile() throws IOException {
        // mkdir creates only the last level, so destDir must already exist. The empty _pack_ file
        // makes updateStatus report NOT_PRESENT while it exists.
        if (!directory.exists()) {
            directory.mkdir();
        }
        if (!packFile.exists()) {
            packFile.createNewFile();
        }
        if (!infoFile.exists()) {
            infoFile.createNewFile();
        }
        DataOutputStream os = new DataOutputStream(new FileOutputStream(infoFile));
        try {
            os.writeUTF(packFile.getName());
            os.writeUTF(downloadUrl);
            os.writeUTF(issueId);
            os.writeLong(timestamp);
        } finally {
            os.close();
        }
    }

    @Override
    public synchronized void clearDownloadTask() {
        if (downloadTask != null) {
            // Saves the task's progress so the next task built by download starts from it instead
            // of zero.
            mCachedDownloadProgress = downloadTask.getProgress();
            downloadTask.stop();
            downloadTask = null;
        }
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public DownloadTask download(boolean queued) {
        if (downloadTask == null) {
            downloadTask = new PreviewPackageDownloadTask(mZipDlManager, this, queued);
            // -1 marks "no cached progress"; the value is consumed once so a later task does not
            // reuse it.
            if (mCachedDownloadProgress != -1) {
                downloadTask.setInitialProgress(mCachedDownloadProgress);
                mCachedDownloadProgress = -1;
            }
        }
        // A task cancelled with purge is not reused: the whole directory is deleted and a fresh
        // task returned. If deletion fails, the cancelled task is returned unchanged.
        if (downloadTask.isCancelledWithPurge() && directory != null) {
            if (DownloadManager.deleteDir(directory)) {
                status = DownloadPackage.PackageStatus.NOT_PRESENT;
                downloadTask = null;
                downloadTask = new PreviewPackageDownloadTask(mZipDlManager, this, queued);
                mCachedDownloadProgress = -1;
            }
        }
        return downloadTask;
    }

    public File getDestinationFile() {
        return packFile;
    }

    @Override
    public File getDir() {
        return directory;
    }

    @Override
    public synchronized int getDownloadProgress(int progressMax) {
        if (status == PackageStatus.NOT_PRESENT) {
            return 0;
        } else if (status == PackageStatus.READY) {
            return progressMax;
        } else if (downloadTask != null) {
            // Scales the task's progress to the caller's range, multiplying first to keep
            // precision, e.g. 250 of 1000 with progressMax 100 gives 25. Statuses other than
            // NOT_PRESENT and READY use the live task, or 0 without one.
            return downloadTask.getProgress() * progressMax / downloadTask.getProgressMax();
        }
        return 0;
    }

    @Override
    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public String getEvQueueZipDirEvent() {
        // Per-issue event name that DownloadTask posts on each state change, e.g. issue A1 gives
        // downloadEventBookmark-A1.
        return "downloadEventBookmark-" + issueId;
    }

    public String getIssueId() {
        return issueId;
    }

    @Override
    public String getName() {
        return directory.getName();
    }

    @Override
    public DownloadPackage.PackageStatus getStatus() {
        return status;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public File[] listFiles() {
        return directory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename)
            {
                // Only the _info_ record is hidden; the _pack_ marker and downloaded content are
                // listed.
                return !(filename.equals("_info_"));
            }
        } );
    }

    public void processDownload() {

    }

    public void processDownloadError() {
        // Reports the task to the manager before dropping it, then forgets cached progress so a
        // retry starts over.
        mZipDlManager.downloadFinished(downloadTask);
        downloadTask = null;
        mCachedDownloadProgress = -1;
        status = DownloadPackage.PackageStatus.NOT_PRESENT;
    }

    @Override
    public void setStatus(DownloadPackage.PackageStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        if (DownloadManager.DBG) {
            return "{ " + this.getClass().getSimpleName() + " issueId: " + issueId + " url: " + downloadUrl + " }";
        } else {
            return super.toString();
        }
    }

    @Override
    public void updateStatus() {
        // A present _pack_ file always means NOT_PRESENT; without it the package is READY only
        // when index.html or, failing that, index.htm exists in the directory.
        if (!packFile.exists()) {
            File htmlIndex = new File(getDir(), "index.html");
            if (!htmlIndex.exists()) {
                htmlIndex = new File(getDir(), "index.htm");
            }
            if (htmlIndex.exists()) {
                status = DownloadPackage.PackageStatus.READY;
            } else {
                status = DownloadPackage.PackageStatus.NOT_PRESENT;
            }
        } else {
            status = DownloadPackage.PackageStatus.NOT_PRESENT;
        }
    }
}
