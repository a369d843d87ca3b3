package com.obnomex.pdf;

import android.util.Log;

import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.util.TextUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * Reads the PagesMap.json of a per-page download folder; PdfPPDService.setCustomPagesMapFactory
 * can put another reader in its place.
 */
public class PdfPPDPagesMapFactory {

	/**
	 * Null if the folder has no readable pages map.
	 */
	public PPDPagesMap loadPagesMap(File pdfDirectory) {
		try {
			String text = TextUtils.loadTextFile(new File(pdfDirectory, PdfPPDService.PAGES_MAP_FILE));
			return text == null ? null : new PPDPagesMap(pdfDirectory, new JSONObject(text));
		} catch (Throwable e) {
			Log.e(PdfPPDService.TAG, "loadPagesMap", e);
			return null;
		}
	}
}
