/*
 * Holds the media type and resolution read from one JSON icon entry, both fixed at construction.
 */
package com.obnomex.p4p.pdfmedia;

import org.json.JSONObject;

import java.io.File;

/**
 * An entry of icons.json: {"mediaType", "resolution": "retina" or "standard"}.
 */
public class PdfMediaIcon {

	public enum RESOLUTION {
		STANDARD, RETINA
	}

	private final String mMediaType;
	private final RESOLUTION mResolution;

	public PdfMediaIcon(JSONObject a_Json, File a_IconsDir) {
		mMediaType = a_Json.optString("mediaType");
		// Only "retina", in any letter case, gives RETINA; a missing or other value gives
		// STANDARD.
		mResolution = "retina".equalsIgnoreCase(a_Json.optString("resolution")) ? RESOLUTION.RETINA : RESOLUTION.STANDARD;
	}

	public String getMediaType() {
		return mMediaType;
	}

	public RESOLUTION getResolution() {
		return mResolution;
	}
}
