/*
 * Finds the media descriptors and type icons for a book. init creates the shared instance and sets
 * its icon folder to an "icons" directory beside the book folder. getMedia reads a folder's
 * media.json into a PdfMedia. getPdfMediaIconByType parses icons.json from the icon folder once,
 * splitting entries into two maps by resolution. Parse failures are caught and come back as null.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfMediaManager {

	private static PdfMediaManager instance;
	private HashMap<String, PdfMediaIcon> standardIcons = null;
	private HashMap<String, PdfMediaIcon> retinaIcons = null;
	private Bitmap defaultRmIcon = null;
	
	private File iconsDir;
	
	public Bitmap getDefaultRmIcon(int defaultRmIconRes) {
		// The bitmap is decoded only on the first call, and later calls return it from the cache
		// even when they pass a different resource id.
		if (defaultRmIcon == null)
			defaultRmIcon = BitmapFactory.decodeResource(App
					.get().getResources(), defaultRmIconRes);

		return defaultRmIcon;
	}
	
	public static void init(File bookDir) {
		instance = new PdfMediaManager();
		// Any previous instance is replaced, and the icon folder is taken from the parent of
		// bookDir, so /x/books/b1 gives /x/books/icons.
		instance.iconsDir = new File(bookDir.getParentFile(),"icons");
	}
	
	public static PdfMediaManager get() {
		// Returns null until init has been called.
		return instance;
	}
	
	public static PdfMedia getMedia(File mediaFolder) {
		try {
			final File jsonfile = new File(mediaFolder, "media.json");
			String text = TextUtils.loadTextFile(jsonfile);
			// When loadTextFile returns null, an empty JSON object is parsed instead, so the
			// descriptor is still built.
			if (text == null)
				text = "{}";
			
			return PdfMedia.fromJSON(text, mediaFolder);
		} catch (Throwable  e) {
		}
		return null;
	}

	public PdfMedia getMedia(PdfDocument pdfDocument) {
		return null;
	}

	public PdfMediaIcon getPdfMediaIconByType(String type,boolean retinaIcon) {
		try {
			// Both maps are built together on first use, and a later icons.json entry with the
			// same media type and resolution replaces an earlier one.
			if (standardIcons == null || retinaIcons == null) {
				standardIcons = new HashMap<>();
				retinaIcons = new HashMap<>();
				File mediaTypesFile = new File(getPdfMediaIconsDir(),"icons.json");
				String jsonStr = TextUtils.loadTextFile(mediaTypesFile);
				JSONArray jsonArray = new JSONArray(jsonStr);
				
				for ( int i = 0 ; i < jsonArray.length() ; ++i){
					JSONObject iconObj = jsonArray.getJSONObject(i);
					PdfMediaIcon icon = new PdfMediaIcon(iconObj,getPdfMediaIconsDir());
					if (icon.getResolution() == PdfMediaIcon.RESOLUTION.RETINA)
						retinaIcons.put(icon.getMediaType(),icon);
					else
						standardIcons.put(icon.getMediaType(),icon);
				}
			}
			if (retinaIcon)
				return retinaIcons.get(type);
			else
				return standardIcons.get(type);
		} catch ( Throwable t ){
			return null;
		}
	}

	public File getPdfMediaIconsDir() {
		return iconsDir;
	}
	
}
