/*
 * Keeps a cache directory under a byte limit by deleting the least recently modified files.
 * getInstance keeps one instance per absolute path in a static table and, on every call, applies
 * the new limit and runs organize. organize sorts the files newest first and trims the directory
 * to the limit. markRecentlyUsed updates a file's modification time so that the next organize
 * treats it as newest.
 */
package com.obnomex.util;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

public class DiskCacheDir {

	protected File mCacheDir;
	protected long mMaxSizeBytes;
	protected long mCurrSizeBytes;
	protected File[] mAllFiles;
	protected Context mCtx;

	private static Hashtable<String, DiskCacheDir> instancesByPath = new Hashtable<String, DiskCacheDir>();


	/**
	 * Sorts newer modification times first.
	 */
	private Comparator<File> lastModifiedComparator = new Comparator<File>() {
		public int compare(File f1, File f2) {
			long diff = f2.lastModified() - f1.lastModified();
			if (diff < 0)
				return -1;
			else if (diff > 0)
				return 1;
			else
				return 0;
		}
	};

	/**
	 * Use getInstance to retreive and create a cached instance
	 */
	protected DiskCacheDir(Context ctx, File dir, long maxSizeBytes) {
		this.mCtx = ctx;
		this.mCacheDir = dir;
		this.mMaxSizeBytes = maxSizeBytes;
	}

	public static DiskCacheDir getInstance(Context ctx, File dir, long maxSizeBytes) {

		DiskCacheDir dcd = instancesByPath.get(dir.getAbsolutePath());
		if (dcd != null) {
			// An existing instance keeps its original Context; only the size limit is replaced.
			dcd.mMaxSizeBytes = maxSizeBytes;
			dcd.organize();
			return dcd;
		} else {
			dcd = new DiskCacheDir(ctx, dir, maxSizeBytes);
			dcd.organize();
			instancesByPath.put(dir.getAbsolutePath(), dcd);
			return dcd;
		}
	}

	protected void deleteFile(File f) {

		// Renames the file to a "__del__" name inside the cache directory and deletes the renamed
		// file.
		File delTarget = new File(mCacheDir, "__del__" + f.getName());
		f.renameTo(delTarget);
		f.setLastModified(0);
		delTarget.delete();
	}


	public void markRecentlyUsed(File f) {
		if (f == null) {
			return;
		}
		f.setLastModified(System.currentTimeMillis());

		// The entry is updated only for files directly inside the cache directory, and the array
		// is not re-sorted until the next organize.
		if (f.getParentFile().getAbsolutePath().equals(mCacheDir.getAbsolutePath())) {
			for (int i = 0; i < mAllFiles.length; i++) {
				if (mAllFiles[i].getName().equals(f.getName())) {
					mAllFiles[i] = f;
					return;
				}
			}
		}
	}

	public synchronized void organize() {
		mAllFiles = mCacheDir.listFiles();
		if (mAllFiles == null)
			mAllFiles = new File[0];

		Arrays.sort(mAllFiles, lastModifiedComparator);

		mCurrSizeBytes = 0;
		boolean overflow = false;
		// number of files kept; all of them unless the size limit is exceeded
		int del = mAllFiles.length;
		for (int i = 0; i < mAllFiles.length; i++) {
			File f = mAllFiles[i];

			if (overflow) {
				deleteFile(f);
				continue;
			} else if ((f.length() + mCurrSizeBytes) > mMaxSizeBytes) {
				deleteFile(f);
				del = i;
				overflow = true;
				continue;
			} else {
				mCurrSizeBytes += f.length();
			}
		}

		// Truncates the list to the kept files, which are all newer than any deleted file.
		mAllFiles = Arrays.copyOf(mAllFiles, del);

	}
}
