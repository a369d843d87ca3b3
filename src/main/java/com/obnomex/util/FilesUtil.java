package com.obnomex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.obnomex.util.download.zip.DownloadManager;

public class FilesUtil {

	/**
	 * Reads until the buffer is full or the stream ends; returns the count read, or -1 at the end
	 * of the stream.
	 */
	public static int readStreamToFillBuffer(InputStream a_In, byte[] a_Buffer) throws IOException {
		int total = 0;
		while (total < a_Buffer.length) {
			int n = a_In.read(a_Buffer, total, a_Buffer.length - total);
			if (n < 0) break;
			total += n;
		}
		return total == 0 && a_Buffer.length > 0 ? -1 : total;
	}

	/**
	 * Unpacks the zip into a_DestDir (created if needed). An entry pointing outside a_DestDir
	 * aborts with a SecurityException. Without a_Overwrite, files already there are kept.
	 */
	public static void zipFileUnpack(File a_Zip, File a_DestDir, boolean a_Overwrite) throws IOException {
		a_DestDir.mkdirs();
		String destPath = a_DestDir.getCanonicalPath() + File.separator;
		ZipFile zip = new ZipFile(a_Zip);
		try {
			byte[] buf = new byte[64 * 1024];
			for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
				ZipEntry ze = en.nextElement();
				File f = new File(a_DestDir, ze.getName());
				if (!f.getCanonicalPath().startsWith(destPath))
					throw new SecurityException("zt");
				if (ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				if (f.exists() && !a_Overwrite)
					continue;
				f.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(ze);
				OutputStream out = new FileOutputStream(f);
				try {
					int n;
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
				} finally {
					out.close();
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Deletes everything inside a_Dir, and a_Dir itself when a_DeleteDir.
	 */
	public static void purgeDir(File a_Dir, boolean a_DeleteDir) {
		File[] files = a_Dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!DownloadManager.deleteDir(f))
					f.delete();
			}
		}
		if (a_DeleteDir)
			a_Dir.delete();
	}

	/**
	 * Downloads a_Url into a_Dest; true on HTTP 200. A failed download leaves no file.
	 */
	public static boolean downloadFileSync(String a_Url, File a_Dest, boolean a_UseCache) {
		try {
			if (HttpHelper.downloadFile(a_UseCache ? HttpHelper.getCachedHttpClient() : HttpHelper.getHttpClient(), a_Url, a_Dest).httpOK())
				return true;
		} catch (Throwable t) {
		}
		a_Dest.delete();
		return false;
	}
}
