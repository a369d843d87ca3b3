package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;

import java.lang.ref.WeakReference;

/**
 * Bitmap of a page region: the page is scaled to mPageWidth x mPageHeight and mRenderedRect is
 * the part of it held in mBitmap (at mInBitmapRect).
 */
public class PdfTile {

	protected int mRawPageIdx;
	protected WeakReference<PdfTileListener> mListener;
	protected boolean mIsThumb;
	protected int mPageWidth;
	protected int mPageHeight;
	protected Rect mRenderedRect = new Rect();
	protected Rect mInBitmapRect = new Rect();
	protected Bitmap mBitmap;
	protected PdfRawPage mPdfRawPage;

	public PdfTile(int rawPageIdx, PdfTileListener listener, boolean isThumb) {
		mRawPageIdx = rawPageIdx;
		mListener = new WeakReference<PdfTileListener>(listener);
		mIsThumb = isThumb;
		PdfLib lib = PdfReaderActivity.getLib();
		if (lib != null && rawPageIdx >= 0 && rawPageIdx < lib.getPageCount())
			mPdfRawPage = lib.getPage(rawPageIdx);
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getRawPageIdx() {
		return mRawPageIdx;
	}

	public Rect getRenderedRect() {
		return mRenderedRect;
	}

	public boolean isThumb() {
		return mIsThumb;
	}
}
