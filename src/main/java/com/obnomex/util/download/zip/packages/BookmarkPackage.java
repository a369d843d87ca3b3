/*
 * Represents one bookmark as a directory that holds a binary info file and a marker file, and
 * tracks its status and its current download task. Loading from an existing directory reads the
 * info file and derives the status. Building from a BookmarkItem touches no disk until
 * saveInfoFile writes the directory, the marker and the info file. download creates or swaps
 * BookmarkPackageDownloadTask instances and carries progress across them through
 * mCachedDownloadProgress, where -1 means nothing is cached. migrate and checkIfMigrated upgrade
 * bookmark directories that have no info file yet.
 */
package com.obnomex.util.download.zip.packages;

import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.tasks.BookmarkPackageDownloadTask;
import com.obnomex.util.download.zip.tasks.DownloadTask;
import com.obnomex.util.migration.MigrationManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

public class BookmarkPackage extends DownloadPackage {
	public static final String BOOKMARK_DIR_PREFIX = "bookmark_";
	public static final String DOWNLOAD_URL_EMPTY = "{none}";
	public static final String DOWNLOAD_URL_INVALID = "{invalid}";

	private DownloadManager downloadManager;

	private File dir;
	private File destinationFile;
	private File infoFile;

	private String bookmarkId;
	private String downloadUrl;

	private long timestamp;

	private DownloadTask downloadTask;
	private PackageStatus status = PackageStatus.NOT_PRESENT;

	/**
	 * Loads an existing package. Throws IOException when the info file is missing or shorter than
	 * the fields it expects.
	 */
	public BookmarkPackage(DownloadManager zipDownloadManager, File path) throws IOException {
		downloadManager = zipDownloadManager;
		dir = path;
		infoFile = new File(dir, "_info_");
		destinationFile = new File(dir, "_pack_");
		readInfoFile();
	}

	/**
	 * Builds the package in memory only. The directory name is the prefix plus the item id, so id
	 * 42 gives bookmark_42.
	 */
	public BookmarkPackage(DownloadManager zipDownloadManager, File baseDir, BookmarkItem item) throws IOException {
		downloadManager = zipDownloadManager;
		dir = new File(baseDir, BOOKMARK_DIR_PREFIX + item.getId());
		infoFile = new File(dir, "_info_");
		destinationFile = new File(dir, "_pack_");
		timestamp = new Date().getTime();
		status = PackageStatus.NOT_PRESENT;
		downloadUrl = item.getDownloadUrl();
		bookmarkId = item.getId();
	}

	/**
	 * The info file holds the marker file name, the download URL and the bookmark id as UTF
	 * strings, then the timestamp as a long. saveInfoFile and migrate write the same layout, which
	 * has no leading version number.
	 */
	private void readInfoFile() throws IOException {
		DataInputStream dis = new DataInputStream(new FileInputStream(infoFile));
		try {
			destinationFile = new File(dir, dis.readUTF());
			downloadUrl = dis.readUTF();
			bookmarkId = dis.readUTF();
			timestamp = dis.readLong();
		} finally {
			dis.close();
		}
		updateStatus();
	}

	/**
	 * Creates the info file for a bookmark dir that does not have one yet
	 * @param dir 	the bookmark base dir
	 * @return		false if bookmark package cannot be migrated, true otherwise
	 */
	public static boolean migrate(File dir) {
		if(dir != null && dir.exists()) {
			if(MigrationManager.DBG) {
				String msg = "bookmark migration " + dir.getAbsolutePath();
			}

			try {
				File infoFile = new File(dir, "_info_");
				if(infoFile.exists()) {
					return true;
				}

				//create new info file based on old bookmark data
				String bookmarkId = null;
				// This placeholder URL is replaced later by checkIfMigrated, once the matching
				// bookmark item is known.
				String downloadUrl = DOWNLOAD_URL_EMPTY;
				long timestamp = new Date().getTime();
				// The id is everything after the first underscore in the directory name, so
				// bookmark_42 yields 42. A name without an underscore cannot be migrated.
				if(dir.getName().contains("_")) {
					bookmarkId = dir.getName().substring(dir.getName().indexOf("_") + 1);
				}
				if(bookmarkId != null) {
					if(!infoFile.createNewFile()) return false;
					if(MigrationManager.DBG) {
						String msg = "bookmark migration found bookmarkId " + bookmarkId;
					}
					DataOutputStream dos = new DataOutputStream(new FileOutputStream(infoFile));
					dos.writeUTF("_pack_");
					dos.writeUTF(downloadUrl);
					dos.writeUTF(bookmarkId);
					dos.writeLong(timestamp);
					dos.close();
					return true;
				}
				return false;
			} catch (Throwable e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Replaces an empty download url left by the migration with the download url of the given item.
	 * @param newBookmarkStoreItem	the bookmark item of this package
	 * @return						this package
	 */
	public BookmarkPackage checkIfMigrated(BookmarkItem newBookmarkStoreItem) {
		if(newBookmarkStoreItem != null) {
			//perform inplace migration of out bookmark package if we find it not yet migrated
			if (downloadUrl.equals(DOWNLOAD_URL_EMPTY)) {
				if (MigrationManager.DBG) {
					String msg = "checkIfMigrated bookmark " + newBookmarkStoreItem.getId()
							+ " old download url " + downloadUrl + " new download url " + newBookmarkStoreItem.getDownloadUrl();
				}
				downloadUrl = newBookmarkStoreItem.getDownloadUrl();
			}
		}
		return this;
	}

	/**
	 * Saves the stopped task's progress so the next task created by download can start from it.
	 */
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
		if (downloadTask == null) {
			
			//create download task
			downloadTask = (DownloadTask) new BookmarkPackageDownloadTask(downloadManager, this, newtTaskHasPriority);

			if (mCachedDownloadProgress != -1) {
				downloadTask.setInitialProgress(mCachedDownloadProgress);
				mCachedDownloadProgress = -1;
			}
			
		} else {
			
			// A queued task is replaced only when the new request has no priority, and its
			// progress is read after stop and handed to the new task. Otherwise the existing task
			// is kept.
			if (downloadTask != null && downloadTask.isQueued() && !newtTaskHasPriority) {
				
				//replace the queued task
				downloadTask.stop();
				mCachedDownloadProgress = downloadTask.getProgress();
				downloadTask = (DownloadTask) new BookmarkPackageDownloadTask(downloadManager, this, newtTaskHasPriority);
				
				if (mCachedDownloadProgress != -1){
					downloadTask.setInitialProgress(mCachedDownloadProgress);
					mCachedDownloadProgress = -1;
				}
				
			}
			
			
		}
		
		// If the current task was cancelled with a purge, the directory is deleted and a new task
		// is created without cached progress. If the deletion fails, the purged task is returned
		// unchanged.
		if (downloadTask.isCancelledWithPurge()) {
			
			//we request to purge and destroy current task
			if (dir != null && DownloadManager.deleteDir(dir)) {
				status = PackageStatus.NOT_PRESENT;
				downloadTask = null;

				downloadTask = (DownloadTask) new BookmarkPackageDownloadTask(downloadManager, this, newtTaskHasPriority);
				
				mCachedDownloadProgress = -1;
			}
			
		}
		return downloadTask;
	}

	public String getBookmarkId() {
		return bookmarkId;
	}

	public File getDestinationFile() {
		return destinationFile;
	}

	@Override
	public File getDir() {
		return dir;
	}

	/**
	 * Multiplies before dividing so integer math keeps precision: task progress 300 of 1000 with
	 * maxProgress 100 gives 30000 / 1000 = 30. Any other status without a task reports 0.
	 */
	@Override
	public synchronized int getDownloadProgress(int maxProgress) {
		//check simple cases
		if (status == PackageStatus.NOT_PRESENT) return 0;
		if (status == PackageStatus.READY) return maxProgress;
		
		if (downloadTask != null) {
			return downloadTask.getProgress() * maxProgress / downloadTask.getProgressMax();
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
		return "downloadEventBookmark-" + bookmarkId;
	}

	@Override
	public String getName() {
		return bookmarkId;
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
		// Lists everything in the directory except the info file, so the marker file is included.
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
	public int queuePriority() {
		return 500;
	}

	@Override
	public boolean delete() {
		return false;
	}

	/**
	 * Reports the failed task to the manager before dropping it, then clears the cached progress
	 * and marks the package absent.
	 */
	public void processDownloadError() {
		downloadManager.downloadFinished(downloadTask);
		downloadTask = null;
		
		mCachedDownloadProgress = -1;
		status = PackageStatus.NOT_PRESENT;
		
	}

	/**
	 * Creates the directory, an empty marker file and the info file when they are missing. While
	 * the empty marker exists, updateStatus reports NOT_PRESENT.
	 */
	public void saveInfoFile() throws IOException {
		if (!dir.exists()) dir.mkdir();
		if (!destinationFile.exists()) destinationFile.createNewFile();
		if (!infoFile.exists()) infoFile.createNewFile();

		DataOutputStream dos = new DataOutputStream(new FileOutputStream(infoFile));
		dos.writeUTF(destinationFile.getName());
		dos.writeUTF(downloadUrl);
		dos.writeUTF(bookmarkId);
		dos.writeLong(timestamp);
		dos.close();
	}

	@Override
	public void setStatus(PackageStatus paramPackageStatus) {
		status = paramPackageStatus;
	}

	@Override
	public String toString() {
        if (DownloadManager.DBG) {
            return new StringBuilder("{ ").append(this.getClass().getSimpleName()).
                    append(" bookmarkId: ").append(bookmarkId).
                    append(" url: ").append(downloadUrl).
                    append(" }").toString();
        }

        return super.toString();
	}

	@Override
	public void updateStatus() {
		if (!destinationFile.exists()) {
			//we do not have a valid destination file
			status = PackageStatus.READY;
		} else {
			//we have a destination file -> the package is currently downloading
			status = PackageStatus.NOT_PRESENT;
		}
	}
}
