package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A document of raw pages, rendered and searched through PdfBox. All access to the documents
 * (render on the render thread, text on the search thread, close on the UI thread) is serialised
 * on mLock.
 */
public abstract class PdfLib implements PdfTextSearchController.Provider {

	protected static final int SNIPPET_CHARS = 40;

	protected final Object mLock = new Object();
	protected PdfRawPage[] mPages = new PdfRawPage[0];
	protected String[] mPageTexts = new String[0];

	public abstract boolean load() throws IOException;

	public abstract void closeFile(boolean releaseAll);

	public abstract String getPdfFilePath();

	public abstract File getPdfDir();

	/**
	 * The open document holding the raw page, or null if it is not available. Called under mLock.
	 */
	protected abstract PDDocument getDocument(int rawPageIdx) throws IOException;

	protected abstract int getDocumentPageIdx(int rawPageIdx);

	protected static void initPdfBox() {
		if (!PDFBoxResourceLoader.isReady() && App.get() != null)
			PDFBoxResourceLoader.init(App.get());
	}

	/**
	 * Shown size of a page in points: the crop box, turned by the page rotation.
	 */
	protected static float[] getPageSizePt(PDPage page) {
		PDRectangle box = page.getCropBox();
		int rotation = page.getRotation();
		if (rotation == 90 || rotation == 270)
			return new float[] { box.getHeight(), box.getWidth() };
		return new float[] { box.getWidth(), box.getHeight() };
	}

	public int getPageCount() {
		return mPages.length;
	}

	public PdfRawPage getPage(int rawPageIdx) {
		return mPages[rawPageIdx];
	}

	public PdfRawPage[] getAllPages() {
		return mPages;
	}

	/**
	 * PdfBox keeps no per-page state worth holding, so the hint is not used.
	 */
	public void selectPageHint(int rawPageIdx) {
	}

	/**
	 * Renders the region (x, y, w, h) of the page scaled to pageWidth x pageHeight into dst at
	 * (0, 0), on white. Throws for a page not (yet) available, so its tile is not kept.
	 */
	public void render(int rawPageIdx, Bitmap dst, int pageWidth, int pageHeight, int x, int y, int w, int h) throws IOException {
		dst.eraseColor(Color.WHITE);
		synchronized (mLock) {
			PDDocument doc = getDocument(rawPageIdx);
			if (doc == null)
				throw new IOException("page not available: " + rawPageIdx);
			PdfRawPage page = mPages[rawPageIdx];
			Canvas canvas = new Canvas(dst);
			canvas.clipRect(0, 0, w, h);
			canvas.translate(-x, -y);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			new PDFRenderer(doc).renderPageToGraphics(getDocumentPageIdx(rawPageIdx), paint, canvas,
					pageWidth / page.getWidthPt(), pageHeight / page.getHeightPt());
		}
	}

	/**
	 * The page's text with white space collapsed; cached once read. "" if the page is not available.
	 */
	protected String getPageText(int rawPageIdx) throws IOException {
		synchronized (mLock) {
			if (mPageTexts[rawPageIdx] != null)
				return mPageTexts[rawPageIdx];
			PDDocument doc = getDocument(rawPageIdx);
			if (doc == null)
				return "";
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setStartPage(getDocumentPageIdx(rawPageIdx) + 1);
			stripper.setEndPage(getDocumentPageIdx(rawPageIdx) + 1);
			mPageTexts[rawPageIdx] = stripper.getText(doc).replaceAll("\\s+", " ").trim();
			return mPageTexts[rawPageIdx];
		}
	}

	/**
	 * True when some page has a text layer.
	 */
	@Override
	public boolean isSearchAvailable() {
		for (int i = 0; i < mPages.length; i++) {
			try {
				if (getPageText(i).length() > 0)
					return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * One hit per page holding the phrase (case ignored), with the text around its first place.
	 */
	@Override
	public List<PdfTextSearchController.Hit> search(String phrase, AtomicBoolean cancelled) throws IOException {
		List<PdfTextSearchController.Hit> hits = new ArrayList<PdfTextSearchController.Hit>();
		String needle = phrase.replaceAll("\\s+", " ").toLowerCase(Locale.GERMAN);
		for (int i = 0; i < mPages.length && !cancelled.get(); i++) {
			String text = getPageText(i);
			int at = text.toLowerCase(Locale.GERMAN).indexOf(needle);
			if (at < 0)
				continue;
			int from = Math.max(0, at - SNIPPET_CHARS);
			int to = Math.min(text.length(), at + needle.length() + SNIPPET_CHARS);
			hits.add(new PdfTextSearchController.Hit(i, (from > 0 ? "…" : "") + text.substring(from, to) + (to < text.length() ? "…" : "")));
		}
		return hits;
	}
}
