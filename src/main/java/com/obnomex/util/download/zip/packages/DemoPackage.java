/*
 * Represents a demo issue as a directory with a versioned binary info file, a marker file and the
 * unpacked content, and tracks its status and download task. Loading from a directory reads the
 * info file, while building from a PdfDemoDocument only fills in fields until saveInfoFile writes
 * them. download reuses any existing DemoPackageDownloadTask and rebuilds it only after a purge.
 * Notification text is looked up through the app by issue id.
 */
package com.obnomex.util.download.zip.packages;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDemoDocument;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.tasks.DemoPackageDownloadTask;
import com.obnomex.util.download.zip.tasks.DownloadTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

public class DemoPackage extends DownloadPackage {
	public static final String DEMO_DIR_PREFIX = "demo_";

	protected DownloadManager mZipDlManager;

	private File dir;
	private File destinationFile;
	private File infoFile;

	private String downloadUrl;
	private String issueId;

	private long timestamp;

	private DownloadTask downloadTask;
	private PackageStatus status = PackageStatus.NOT_PRESENT;

	/**
	 * Throws IOException when the info file is missing or incomplete.
	 */
	public DemoPackage(DownloadManager paramZipDownloadManager, File path)
			throws IOException {
		mZipDlManager = paramZipDownloadManager;
		dir = path;
		infoFile = new File(dir, "_info_");
		destinationFile = new File(dir, "_pack_");
		readInfoFile();
	}

	/**
	 * Nothing is written here. The directory name is the prefix plus the issue id.
	 */
	public DemoPackage(DownloadManager paramZipDownloadManager, File baseDir,
			PdfDemoDocument document) throws IOException {
		mZipDlManager = paramZipDownloadManager;
		dir = new File(baseDir, DEMO_DIR_PREFIX + document.getIssueId());
		infoFile = new File(dir, "_info_");
		destinationFile = new File(dir, "_pack_");
		timestamp = new Date().getTime();
		status = PackageStatus.NOT_PRESENT;
		downloadUrl = document.getArchivesUrl();
		issueId = document.getIssueId();
	}

	/**
	 * The layout is an int version, then the marker file name, download URL and issue id as UTF
	 * strings, then the timestamp. The leading int is read and skipped without comparing it to
	 * anything.
	 */
	private void readInfoFile() throws IOException {
		DataInputStream dis = new DataInputStream(new FileInputStream(infoFile));
		try {
			dis.readInt(); // version/magic number
			destinationFile = new File(dir, dis.readUTF());
			downloadUrl = dis.readUTF();
			issueId = dis.readUTF();
			timestamp = dis.readLong();
		} finally {
			dis.close();
		}
		updateStatus();
	}

	@Override
	public synchronized void clearDownloadTask() {
		if (downloadTask != null) {
			mCachedDownloadProgress = downloadTask.getProgress();
			downloadTask.stop();
			downloadTask = null;
		}
	}

	@Override
	public DownloadTask download(boolean newtTaskHasPriority) {
		// An existing task is kept whether or not it is queued, so the priority flag matters only
		// when a task is created here.
		if (downloadTask == null) {

			// create download task
			downloadTask = (DownloadTask) new DemoPackageDownloadTask(
					mZipDlManager, this, newtTaskHasPriority);

			if (mCachedDownloadProgress != -1) {
				downloadTask.setInitialProgress(mCachedDownloadProgress);
				mCachedDownloadProgress = -1;
			}

		}

		// After a cancel with purge the directory is deleted and a new task without cached
		// progress replaces the old one. If the deletion fails, the old task is returned.
		if (downloadTask.isCancelledWithPurge()) {

			// we request to purge and destroy current task
			if (dir != null && DownloadManager.deleteDir(dir)) {
				status = PackageStatus.NOT_PRESENT;
				downloadTask = null;

				downloadTask = (DownloadTask) new DemoPackageDownloadTask(
						mZipDlManager, this, newtTaskHasPriority);

				mCachedDownloadProgress = -1;
			}

		}
		return downloadTask;
	}

	public File getDestinationFile() {
		return destinationFile;
	}

	@Override
	public File getDir() {
		return dir;
	}

	@Override
	public synchronized int getDownloadProgress(int maxProgress) {
		// check simple cases
		if (status == PackageStatus.NOT_PRESENT)
			return 0;
		if (status == PackageStatus.READY)
			return maxProgress;

		// Multiplies before dividing to keep integer precision, so 250 of 500 with maxProgress 100
		// gives 25000 / 500 = 50.
		if (downloadTask != null) {
			return downloadTask.getProgress() * maxProgress
					/ downloadTask.getProgressMax();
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
		return "downloadEventDemo-" + issueId;
	}

	public String getIssueId() {
		return issueId;
	}

	@Override
	public String getName() {
		// Unlike the issue id, this returns the directory name, which is demo_ followed by the id.
		return dir.getName();
	}

	@Override
	public PdfDocument getNotificationDocument() {
		return App.get().findDocument(getIssueId());
	}

	@Override
	public String getNotificationText() {
		PdfDocument doc = getNotificationDocument();
		// Returns null when the app finds no document for this issue id.
		if (doc != null) {
			return doc.getName();
		}
		return null;
	}

	@Override
	public PackageStatus getStatus() {
		return status;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public File[] listFiles() {
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return !name.equals("_info_");
			}
		});
	}

	public void processDownload() {
	}

	@Override
	public boolean delete() {
		return false;
	}

	/**
	 * Hands the failed task back to the manager, then drops it along with any cached progress and
	 * marks the package absent.
	 */
	public void processDownloadError() {
		mZipDlManager.downloadFinished(downloadTask);
		downloadTask = null;

		mCachedDownloadProgress = -1;
		status = PackageStatus.NOT_PRESENT;

	}

	/**
	 * Writes version 1 first so it matches the leading readInt in readInfoFile. The stream is
	 * closed even if a write fails.
	 */
	public void saveInfoFile() throws IOException {
		if (!dir.exists())
			dir.mkdir();
		if (!destinationFile.exists())
			destinationFile.createNewFile();
		if (!infoFile.exists())
			infoFile.createNewFile();

		DataOutputStream dos = new DataOutputStream(new FileOutputStream(
				infoFile));
		try {
			dos.writeInt(1); // version/magic number
			dos.writeUTF(destinationFile.getName());
			dos.writeUTF(downloadUrl);
			dos.writeUTF(issueId);
			dos.writeLong(timestamp);
		} finally {
			dos.close();
		}
	}

	@Override
	public void setStatus(PackageStatus paramPackageStatus) {
		status = paramPackageStatus;
	}

	@Override
	public String toString() {
        if (DownloadManager.DBG) {
            return new StringBuilder("{ ").append(this.getClass().getSimpleName()).
                    append(" issueId: ").append(issueId).
                    append(" url: ").append(downloadUrl).
                    append(" }").toString();
        }

        return super.toString();
	}

	@Override
	public void updateStatus() {
		// READY requires both that the marker file is gone and that manifest.xml exists in the
		// directory. While the marker remains, the status is NOT_PRESENT.
		if (!destinationFile.exists()) {
			// we do not have a valid destination file - check
			// if we have a manifest.xml
			File demoZipManifest = new File(getDir(), "manifest.xml");
			if (demoZipManifest.exists())
				status = PackageStatus.READY;
			else
				status = PackageStatus.NOT_PRESENT;
		} else {
			// we have a destination file -> the package is currently
			// downloading
			status = PackageStatus.NOT_PRESENT;
		}
	}

	@Override
	public boolean supportsNotification() {
		return true;
	}
}
