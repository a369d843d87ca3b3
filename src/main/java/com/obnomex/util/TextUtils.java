package com.obnomex.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public class TextUtils {

	private static final HashMap<String, Typeface> smFonts = new HashMap<>();

	public static String formatSizeSmart(long a_Bytes) {
		return formatSizeSmart(a_Bytes, 1024L * 1024 * 1024);
	}

	/**
	 * Bytes as B, KB or MB, and as GB from a_GBFrom bytes on; e.g. 1572864 gives "1,5 MB".
	 */
	public static String formatSizeSmart(long a_Bytes, long a_GBFrom) {
		if (a_Bytes < 1024)
			return a_Bytes + " B";
		if (a_Bytes < 1024 * 1024)
			return (a_Bytes / 1024) + " KB";
		if (a_Bytes < a_GBFrom)
			return String.format(Locale.GERMAN, "%.1f MB", a_Bytes / (1024.0 * 1024));
		return String.format(Locale.GERMAN, "%.2f GB", a_Bytes / (1024.0 * 1024 * 1024));
	}

	/**
	 * The file's text (UTF-8), or null when it is missing or can't be read.
	 */
	public static String loadTextFile(File a_File) {
		try {
			InputStream in = new FileInputStream(a_File);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * A font from the assets, loaded once; null when it can't be loaded.
	 */
	public static synchronized Typeface getFontFromAsset(Context a_Ctx, String a_Path) {
		Typeface tf = smFonts.get(a_Path);
		if (tf == null) {
			try {
				tf = Typeface.createFromAsset(a_Ctx.getAssets(), a_Path);
				smFonts.put(a_Path, tf);
			} catch (Throwable t) {
				return null;
			}
		}
		return tf;
	}
}
