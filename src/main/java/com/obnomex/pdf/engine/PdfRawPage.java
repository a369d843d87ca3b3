package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * One page of a PdfLib: a single page, or a double page (a spread, wider than high). Keeps the
 * fit size the view page gives it and the zoomed size, and draws itself from the tile manager's
 * thumb, fit and large tiles.
 */
public class PdfRawPage {

	protected PdfLib mPdfLib;
	protected int mIdx;
	protected float mWidthPt;
	protected float mHeightPt;
	protected int[] mLogicalPageNumber;
	protected int[] mLogicalPageIdx;

	protected Rect mFitRect = new Rect();
	protected RectF mFitRectF = new RectF();
	protected Rect mZoomRect = new Rect();
	protected RectF mZoomRectF = new RectF();
	protected float mZoom = 1.0f;
	protected boolean mZoomSettled = true;

	protected Rect mVisibleRect = new Rect();
	protected static Paint sPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	protected static Paint sFastPaint = new Paint();
	protected static Paint sBlankPaint = new Paint();

	static {
		sBlankPaint.setColor(Color.WHITE);
	}

	public PdfRawPage(PdfLib lib, int idx, float widthPt, float heightPt) {
		mPdfLib = lib;
		mIdx = idx;
		mWidthPt = widthPt;
		mHeightPt = heightPt;
	}

	public int getIdx() {
		return mIdx;
	}

	public PdfLib getPdfLib() {
		return mPdfLib;
	}

	public float getWidthPt() {
		return mWidthPt;
	}

	public float getHeightPt() {
		return mHeightPt;
	}

	public boolean isDoublePage() {
		return mWidthPt > mHeightPt;
	}

	public boolean isSinglePage() {
		return !isDoublePage();
	}

	public void assingLogicalPageNumber(int[] logicalPageNumber) {
		mLogicalPageNumber = logicalPageNumber;
	}

	public void assingLogicalPageIdx(int[] logicalPageIdx) {
		mLogicalPageIdx = logicalPageIdx;
	}

	public int[] getLogicalPageNumber() {
		return mLogicalPageNumber;
	}

	public int[] getLogicalPageIdx() {
		return mLogicalPageIdx;
	}

	/**
	 * Returns the height of the page at the given width.
	 */
	public int fitToWidth(int width) {
		setFit(width, width * mHeightPt / mWidthPt);
		return mFitRect.height();
	}

	/**
	 * Returns the width of the page at the given height.
	 */
	public int fitToHeight(int height) {
		setFit(height * mWidthPt / mHeightPt, height);
		return mFitRect.width();
	}

	protected void setFit(float width, float height) {
		mFitRectF.set(0, 0, width, height);
		mFitRect.set(0, 0, Math.round(width), Math.round(height));
		setZoom(mZoom, mZoomSettled);
	}

	public Rect getFitRect() {
		return mFitRect;
	}

	public RectF getFitRectF() {
		return mFitRectF;
	}

	public float getFitWidthF() {
		return mFitRectF.width();
	}

	/**
	 * settled: no gesture or animation is changing the zoom, so a sharp tile may be rendered for it.
	 */
	public void setZoom(float zoom, boolean settled) {
		mZoom = Math.max(zoom, 1.0f);
		mZoomSettled = settled;
		if (mZoom <= 1.0f) {
			mZoomRectF.set(mFitRectF);
			mZoomRect.set(mFitRect);
			return;
		}
		mZoomRectF.set(0, 0, mFitRectF.width() * mZoom, mFitRectF.height() * mZoom);
		mZoomRect.set(0, 0, (int) mZoomRectF.right, (int) mZoomRectF.bottom);
	}

	public void lockZoom() {
		mZoomSettled = true;
	}

	public Rect getZoomRect() {
		return mZoomRect;
	}

	public RectF getZoomRectF() {
		return mZoomRectF;
	}

	/**
	 * The canvas is translated to the page's origin. The fit tile (or, until it is ready, the thumb)
	 * is drawn scaled to the zoomed page; when zoomed and settled on the current page, the large tile
	 * of the visible part is drawn over it.
	 */
	public void draw(Canvas canvas, PdfView view, boolean isCurrent, boolean hasPriority, boolean fast) {
		PdfTileManager tm = view.getTileManager();
		if (tm == null || mFitRect.isEmpty())
			return;
		Paint paint = fast ? sFastPaint : sPaint;
		PdfTileManager.Tile fit = tm.requestFitPageTile(mIdx, isCurrent, hasPriority, mFitRect.width(), mFitRect.height(), view);
		if (fit == null || !fit.draw(canvas, mZoomRect, paint)) {
			PdfTileManager.Tile thumb = tm.requestThumbTile(mIdx, view);
			if (thumb == null || !thumb.draw(canvas, mZoomRect, paint))
				canvas.drawRect(mZoomRect, sBlankPaint);
		}
		if (mZoom <= 1.0f || !isCurrent || !mZoomSettled || !canvas.getClipBounds(mVisibleRect) || !mVisibleRect.intersect(mZoomRect))
			return;
		PdfTileManager.Tile large = tm.requestLargePageTile(mIdx, true, hasPriority, mZoomRect.width(), mZoomRect.height(), mVisibleRect, view);
		if (large == null)
			return;
		if (large.isRendered() && !large.getRenderedRect().contains(mVisibleRect)) {
			large.setupRenderRectForRequired(mVisibleRect);
			tm.requestReRender(large);
		} else
			large.coversRequiredRect(mVisibleRect);
		large.draw(canvas, mZoomRect, paint);
	}
}
