/*
 * load reads the pages map through PdfPPDService, builds one PdfRawPage per entry and marks which
 * page PDFs are present. updateSingleFilesAvailabilityMap later replaces those flags. PdfLib's
 * render and text calls reach getDocument under mLock; it opens a page's PDF on first use and
 * caches it, and closeFile closes them all. load must run first, since the other methods read
 * mPages and mAvailable.
 */
package com.obnomex.pdf.engine;

import android.util.Log;

import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A per-page download folder: one PDF per page, described by PagesMap.json. Every page exists from
 * the start; a page whose PDF has not arrived yet is not rendered (drawn blank). At most
 * PdfReader.PPD_CORE_MAX_SINGLE_PDFS_LOADED page PDFs are open at once (least recently used is
 * closed first), each with PdfReader.MAX_MEM_PER_PPD_NATIVE_PDF_MB of heap.
 */
public class PPDCore extends PdfLib {

	public static final String TAG = PPDCore.class.getSimpleName();

	protected File mPdfDir;
	protected PPDPagesMap mPagesMap;
	protected boolean[] mAvailable;
	/**
	 * The third argument, true, makes the map access-ordered: get moves an entry to the end, so
	 * the eldest entry is the least recently used.
	 */
	protected LinkedHashMap<Integer, PDDocument> mOpenDocuments = new LinkedHashMap<Integer, PDDocument>(8, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, PDDocument> eldest) {
			if (size() <= PdfReader.PPD_CORE_MAX_SINGLE_PDFS_LOADED)
				return false;
			// removeEldestEntry runs after each put. With a limit of 3, opening a fourth page
			// closes the document used longest ago before the map drops it.
			close(eldest.getValue());
			return true;
		}
	};

	public PPDCore(File pdfDir) {
		mPdfDir = pdfDir;
	}

	@Override
	public boolean load() {
		initPdfBox();
		PPDPagesMap map = PdfPPDService.loadPagesMap(mPdfDir);
		if (map == null)
			return false;
		synchronized (mLock) {
			mPagesMap = map;
			PdfRawPage[] pages = new PdfRawPage[map.getPageCount()];
			boolean[] available = new boolean[pages.length];
			for (int n = 0; n < pages.length; n++) {
				PPDPagesMap.PPDPage page = map.getPageAt(n);
				pages[n] = new PdfRawPage(this, n, page.getWidthPt(), page.getHeightPt());
				// verifyAndPreparePage first moves a finished temporary part file into place, then
				// checks the PDF header.
				available[n] = page.verifyAndPreparePage();
			}
			mPages = pages;
			mAvailable = available;
			mPageTexts = new String[pages.length];
			return pages.length > 0;
		}
	}

	public void updateSingleFilesAvailabilityMap(boolean[] availability) {
		synchronized (mLock) {
			// Null or a wrong-length array is ignored; the clone keeps later changes by the caller
			// out of this map.
			if (availability != null && availability.length == mPages.length)
				mAvailable = availability.clone();
		}
	}

	@Override
	public void closeFile(boolean releaseAll) {
		synchronized (mLock) {
			for (PDDocument doc : mOpenDocuments.values())
				close(doc);
			mOpenDocuments.clear();
			if (releaseAll)
				mPageTexts = new String[mPages.length];
		}
	}

	protected void close(PDDocument doc) {
		try {
			doc.close();
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
	}

	@Override
	public String getPdfFilePath() {
		return mPdfDir.getAbsolutePath();
	}

	@Override
	public File getPdfDir() {
		return mPdfDir;
	}

	@Override
	protected PDDocument getDocument(int rawPageIdx) throws IOException {
		// A page not yet downloaded gives null, which render turns into an IOException and
		// getPageText into "".
		if (!mAvailable[rawPageIdx])
			return null;
		PDDocument doc = mOpenDocuments.get(rawPageIdx);
		if (doc == null) {
			doc = PDDocument.load(mPagesMap.getPageAt(rawPageIdx).getPdfFile(),
					MemoryUsageSetting.setupMixed((long) PdfReader.MAX_MEM_PER_PPD_NATIVE_PDF_MB << 20));
			mOpenDocuments.put(rawPageIdx, doc);
		}
		return doc;
	}

	@Override
	protected int getDocumentPageIdx(int rawPageIdx) {
		// Each page PDF holds just that page, so its index is 0.
		return 0;
	}
}
