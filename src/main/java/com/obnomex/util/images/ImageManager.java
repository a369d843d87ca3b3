package com.obnomex.util.images;

import android.content.Context;

import java.io.File;

/**
 * Sets up the image cache folder: a_CacheDir/images, or the internal cache when there is no
 * external one.
 */
public class ImageManager {

	private static File smCacheDir;

	public static void init(Context a_Ctx, File a_CacheDir) {
		smCacheDir = new File(a_CacheDir != null ? a_CacheDir : a_Ctx.getCacheDir(), "images");
		smCacheDir.mkdirs();
	}
}
