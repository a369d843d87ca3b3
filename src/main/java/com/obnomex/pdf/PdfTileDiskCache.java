/*
 * Stores rendered tile bitmaps as PNG files in a "cache" subfolder of a PDF directory, one file
 * per tile index, for example index 5 becomes "5.thumb". Each operation turns the index into a
 * File through getTileFile, which reuses File objects for indices 1 to 1023.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class PdfTileDiskCache {

	public static final String TAG = "PdfTileDiskCache";

	protected File mDir;
	protected File[] mFiles = new File[1024]; // File objects cached per tile index

	protected PdfTileDiskCache(File dir) {
		mDir = new File(dir, "cache/");
		if (!mDir.exists()) {
			mDir.mkdir();
		}
	}

	/**
	 * Index 0, negative indices and indices of 1024 or more are never memoized and get a new File
	 * on each call.
	 */
	private File getTileFile(int tileIdx) {
		File f = null;
		if (tileIdx > 0 && tileIdx < mFiles.length) {
			f = mFiles[tileIdx];
		}

		if (f != null) {
			return f;
		}

		f = new File(mDir, getTileFileName(tileIdx));
		if (tileIdx > 0 && tileIdx < mFiles.length) {
			mFiles[tileIdx] = f;
		}

		return f;
	}

	private String getTileFileName(int tileIdx) {
		return Integer.toString(tileIdx) + ".thumb";
	}

	/**
	 * Returns null rather than throwing if the cache folder setup fails.
	 */
	public static PdfTileDiskCache getInstance(File basePdfDir) {
		try {
			return new PdfTileDiskCache(basePdfDir);
		} catch (Throwable e) {
			return null;
		}
	}

	public boolean deleteTile(int tileIdx) {
		File f = getTileFile(tileIdx);
		return f.delete();
	}

	public boolean hasTile(int tileIdx) {
		File f = getTileFile(tileIdx);
		return f.exists();
	}

	/**
	 * Returns null when the file is missing or cannot be decoded.
	 */
	public Bitmap loadTileBitmap(int tileIdx) {
		File f = getTileFile(tileIdx);
		String fileName = f.getAbsolutePath();
		try {
			return BitmapFactory.decodeFile(fileName);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Any write failure is swallowed, and the stream is still closed in finally.
	 */
	public void saveTile(int tileIdx, Bitmap thumbnail) {
		FileOutputStream fos = null;
		try {
			File f = getTileFile(tileIdx);
			fos = new FileOutputStream(f);
			thumbnail.compress(Bitmap.CompressFormat.PNG, 80, fos);
		} catch (Throwable t) {
			// ignore
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable e1) {
					// ignore
				}
			}
		}
	}

}
