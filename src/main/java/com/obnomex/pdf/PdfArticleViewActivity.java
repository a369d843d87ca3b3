package com.obnomex.pdf;

import com.obnomex.p4p.pdfmedia.PdfMedia;

/**
 * Article view for an article media item of a PDF page; this app configures none.
 */
public class PdfArticleViewActivity extends PdfReaderBaseActivity {

	/**
	 * True if the article was shown. No article view is set up here, so the click is left unconsumed.
	 */
	public static boolean showArticle(PdfReaderActivity activity, PdfMedia.PdfMediaItem item, PdfMedia media) {
		return false;
	}
}
