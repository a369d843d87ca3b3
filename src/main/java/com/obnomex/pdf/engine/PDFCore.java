package com.obnomex.pdf.engine;

import android.util.Log;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

/**
 * One ordinary .pdf file. The parsed document takes at most maxMemMB of heap, the rest goes to a
 * scratch file.
 */
public class PDFCore extends PdfLib {

	public static final String TAG = PDFCore.class.getSimpleName();

	protected String mPdfFilePath;
	protected int mMaxMemMB;
	protected PDDocument mDocument;

	public PDFCore(String pdfFilePath, int maxMemMB) {
		mPdfFilePath = pdfFilePath;
		mMaxMemMB = maxMemMB;
	}

	/**
	 * Fails (throws) for a file that is not a PDF; false for a PDF without pages.
	 */
	@Override
	public boolean load() throws IOException {
		initPdfBox();
		synchronized (mLock) {
			mDocument = PDDocument.load(new File(mPdfFilePath), MemoryUsageSetting.setupMixed((long) mMaxMemMB << 20));
			int count = mDocument.getNumberOfPages();
			PdfRawPage[] pages = new PdfRawPage[count];
			for (int i = 0; i < count; i++) {
				float[] size = getPageSizePt(mDocument.getPage(i));
				pages[i] = new PdfRawPage(this, i, size[0], size[1]);
			}
			mPages = pages;
			mPageTexts = new String[count];
			return count > 0;
		}
	}

	@Override
	public void closeFile(boolean releaseAll) {
		synchronized (mLock) {
			try {
				if (mDocument != null)
					mDocument.close();
			} catch (IOException e) {
				Log.e(TAG, "closeFile", e);
			}
			mDocument = null;
			if (releaseAll)
				mPageTexts = new String[mPages.length];
		}
	}

	@Override
	public String getPdfFilePath() {
		return mPdfFilePath;
	}

	@Override
	public File getPdfDir() {
		return new File(mPdfFilePath).getParentFile();
	}

	@Override
	protected PDDocument getDocument(int rawPageIdx) {
		return mDocument;
	}

	@Override
	protected int getDocumentPageIdx(int rawPageIdx) {
		return rawPageIdx;
	}
}
