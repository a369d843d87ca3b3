package com.obnomex.pdf;

import com.obnomex.p4p.pdfmedia.PdfMedia;

/**
 * HTML5 box of a PDF page; this app configures none.
 */
public class PdfHTML5Activity extends PdfReaderBaseActivity {

	/**
	 * True if the box was shown. No HTML5 view is set up here, so nothing is launched.
	 */
	public static boolean showHtml5Box(PdfReaderActivity activity, PdfMedia.PdfHtml5 item, PdfMedia media) {
		return false;
	}
}
