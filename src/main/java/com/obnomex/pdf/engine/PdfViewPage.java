/*
 * Groups one or two raw pages, or none for a custom page, into one displayed page, and keeps
 * parallel arrays of logical page indices, one-based page numbers and raw page indices. The fit
 * methods size the raw pages to a height or width and merge their fit rects side by side. setZoom
 * scales the fit rect into the zoom rect, which translate then shifts. Both draw and the media hit
 * test place the second raw page to the right of the first by the first page's zoomed width, so
 * setZoom must run before either.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PdfViewPage {

	private boolean mIsCustomPage = false;
	private int[] mLogicalPageIdx;
	private int[] mLogicalPageNo;
	private int[] mRawPageIdx;

	protected PdfRawPage mPage1 = null;
	protected PdfRawPage mPage2 = null;

	protected int mFitWidth;
	protected int mFitHeight;

	protected float mFitWidthF;
	protected float mFitHeightF;

	protected Rect mFitRect = new Rect();
	protected RectF mFitRectF = new RectF();

	protected float mZoom = 1.0f;

	protected Rect mZoomRect = new Rect();
	protected RectF mZoomRectF = new RectF();

	private Object mCustomPageData;

	/**
	 * create custom page
	 *
	 * @param firstLogicalIdx
	 * @param rawPageIdx
	 * @param customPageData
	 */
	public PdfViewPage(final int firstLogicalIdx, final int[] rawPageIdx, final Object customPageData) {
		if (rawPageIdx == null || rawPageIdx.length < 1)
			throw new IllegalArgumentException();

		mIsCustomPage = true;
		mCustomPageData = customPageData;
		// The layout is a marker, then the first logical index, then the raw indices:
		// firstLogicalIdx 5 with raw {3, 4} gives {-1000, 5, 3, 4}. All three arrays below are
		// this one object.
		mLogicalPageIdx = new int[rawPageIdx.length + 2];
		mLogicalPageIdx[0] = -1000;
		mLogicalPageIdx[1] = firstLogicalIdx;
		System.arraycopy(rawPageIdx, 0, mLogicalPageIdx, 2, rawPageIdx.length);

		mLogicalPageNo = mLogicalPageIdx;
		mRawPageIdx = mLogicalPageNo;
	}

	/**
	 * create generic custom page
	 *
	 * @param logicalPageNos
	 */
	public PdfViewPage(final int[] logicalPageNos) {
		if (logicalPageNos == null || logicalPageNos.length < 3)
			throw new IllegalArgumentException();

		mIsCustomPage = true;
		// The caller's array is stored as is and shared by all three fields, so later changes to
		// it show through here.
		mLogicalPageIdx = logicalPageNos;
		mLogicalPageNo = mLogicalPageIdx;
		mRawPageIdx = mLogicalPageNo;
	}

	/**
	 * single page
	 *
	 * @param page1
	 * @param logicalPageIdx
	 */
	public PdfViewPage(final PdfRawPage page1, final int logicalPageIdx) {
		mPage1 = page1;

		// A double spread is one raw page covering two logical pages: logicalPageIdx 4 gives
		// indices {4, 5} and numbers {5, 6}, but a single raw index.
		if (mPage1.isSinglePage()) {
			mLogicalPageIdx = new int[]{logicalPageIdx};
			mLogicalPageNo = new int[]{logicalPageIdx + 1};
			mRawPageIdx = new int[]{mPage1.getIdx()};
		} else { // first page of double spread
			mLogicalPageIdx = new int[]{logicalPageIdx, logicalPageIdx + 1};
			mLogicalPageNo = new int[]{logicalPageIdx + 1, logicalPageIdx + 2};
			mRawPageIdx = new int[]{mPage1.getIdx()};
		}

		// The raw page receives the same array objects this view page holds.
		mPage1.assingLogicalPageNumber(mLogicalPageNo);
		mPage1.assingLogicalPageIdx(mLogicalPageIdx);
	}

	/**
	 * two pages
	 *
	 * @param page1
	 * @param page2
	 * @param logicalPageIdx
	 */
	public PdfViewPage(final PdfRawPage page1, final PdfRawPage page2, final int logicalPageIdx) {
		// Two double spreads cannot be paired, because each side is given exactly one logical
		// index below.
		if (page1.isDoublePage() || page2.isDoublePage()) {
			throw new IllegalArgumentException();
		}

		mPage1 = page1;
		mPage2 = page2;

		mLogicalPageIdx = new int[]{logicalPageIdx, logicalPageIdx + 1};
		mLogicalPageNo = new int[]{logicalPageIdx + 1, logicalPageIdx + 2};

		mRawPageIdx = new int[]{page1.getIdx(), mPage2.getIdx()};

		// Each raw page gets its own one-element arrays, unlike the single-page case, which shares
		// them.
		mPage1.assingLogicalPageNumber(new int[]{mLogicalPageNo[0]});
		mPage2.assingLogicalPageNumber(new int[]{mLogicalPageNo[1]});
		mPage1.assingLogicalPageIdx(new int[]{mLogicalPageIdx[0]});
		mPage2.assingLogicalPageIdx(new int[]{mLogicalPageIdx[1]});
	}

	public void discardTiles() {
		//nothing to do here
	}

	public void draw(final Canvas canvas, final PdfView pdfView,
					 final boolean halfQuality, final boolean removeAntialiasing) {
		if (mPage2 == null) {
			mPage1.draw(canvas, pdfView, halfQuality, halfQuality, removeAntialiasing);
		} else {
			// save and restore keep the translate from leaking into whatever the caller draws
			// next. The offset is the first page's zoomed width, so setZoom must have run.
			canvas.save();

			mPage1.draw(canvas, pdfView, halfQuality, halfQuality, removeAntialiasing);
			canvas.translate(mPage1.getZoomRect().width(), 0);
			mPage2.draw(canvas, pdfView, halfQuality, halfQuality, removeAntialiasing);

			canvas.restore();
		}
	}

	public int fitToHeight(final int height) {
		mFitHeight = height;

		if (mPage2 == null) {
			mFitWidth = mPage1.fitToHeight(height);
			mFitRect.set(mPage1.getFitRect());
			mFitRectF.set(mPage1.getFitRectF());
			mFitWidthF = mFitRectF.width();
			mFitHeightF = mFitRectF.height();
		} else {

			final int width1 = mPage1.fitToHeight(height);
			final int width2 = mPage2.fitToHeight(height);

			// Pair width is the sum of both widths at the shared height: height 1000 with widths
			// 700 and 710 gives 1410. The float rect takes the taller of the two float heights.
			mFitWidth = width1 + width2;
			mFitRect.set(0, 0, mFitWidth, mFitHeight);
			mFitRectF.set(0, 0, mPage1.getFitRectF().width() + mPage2.getFitRectF().width(),
					Math.max(mPage1.getFitRectF().height(), mPage2.getFitRectF().height()));
			mFitWidthF = mFitRectF.width();
			mFitHeightF = mFitRectF.height();
		}

		return mFitWidth;
	}

	public int fitToWidth(int width, boolean isPortrait) {
		// A double spread in portrait is fitted at twice the given width, so 600 becomes 1200.
		if (mPage1.isDoublePage() && isPortrait) {
			width += width;
		}
		if (mPage2 == null) {
			mFitWidth = width;
			mFitHeight = mPage1.fitToWidth(width);
			mFitRectF.set(mPage1.getFitRectF());
			mFitRect.set(mPage1.getFitRect());
			mFitWidthF = mFitRectF.width();
			mFitHeightF = mFitRectF.height();
		} else {
			mFitWidth = width;
			// Each page of a pair gets half the width, rounded down: 1201 gives 600 each while
			// mFitWidth stays 1201. The pair height is that of the taller page.
			width >>= 1;

			final int height1 = mPage1.fitToWidth(width);
			final int height2 = mPage2.fitToWidth(width);
			mFitHeight = Math.max(height1, height2);

			mFitRect.set(0, 0, mFitWidth, mFitHeight);
			mFitRectF.set(0, 0, mPage1.getFitRectF().width() + mPage2.getFitRectF().width(),
					Math.max(mPage1.getFitRectF().height(), mPage2.getFitRectF().height()));
			mFitWidthF = mFitRectF.width();
			mFitHeightF = mFitRectF.height();
		}

		return mFitHeight;
	}

	public Object getCustomPageData() {
		return mCustomPageData;
	}

	public int getFitHeight() {
		return mFitHeight;
	}

	public float getFitHeightF() {
		return mFitHeightF;
	}

	public Rect getFitRect() {
		return mFitRect;
	}

	public RectF getFitRectF() {
		return mFitRectF;
	}

	public int getFitWidth() {
		return mFitWidth;
	}

	public float getFitWidthF() {
		return mFitWidthF;
	}

	public int[] getLogicalPageIdx() {
		return mLogicalPageIdx;
	}

	public int[] getLogicalPageNo() {
		return mLogicalPageNo;
	}

	public int getNextLogicalPageIdx() {
		// One past the last logical index held: {4, 5} gives 6.
		return getLogicalPageIdx()[getLogicalPageIdx().length - 1] + 1;
	}

	public int[] getRawPageIdx() {
		return mRawPageIdx;
	}

	public float getZoomFactor(final float width) {
		float ret = 0;

		// The ratio is taken against the first raw page only and doubled for a double spread:
		// width 600 with fit width 1200 gives 1.0.
		if (mPage1.isDoublePage()) {
			ret = (width * 2) / mPage1.getFitWidthF();
		} else {
			ret = (width) / mPage1.getFitWidthF();
		}
		return ret;
	}

	public Rect getZoomRect() {
		return mZoomRect;
	}

	public RectF getZoomRectF() {
		return mZoomRectF;
	}

	public List<PdfMedia.PdfMediaItem> handleRichMediaSingleTap(final PdfViewDelegate delegate, final float x0, final float y0) {
		final int[] pageIdx = getRawPageIdx();
		final List<PdfMedia.PdfMediaItem> ret = new ArrayList<PdfMedia.PdfMediaItem>();

		{
			// Media rects of the first raw page are tested in the page's own coordinates; a null
			// list means no media.
			final List<PdfMedia.PdfMediaItem> items = delegate.getMediaForPage(pageIdx[0]);

			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					final PdfMedia.PdfMediaItem item = items.get(i);
					if (item.getLastOnPageRect().contains(x0, y0)) {
						ret.add(item);
					}
				}
			}
		}

		{
			List<PdfMedia.PdfMediaItem> items = null;

			// The second raw page is tested with x shifted left by the first page's zoomed width,
			// matching the offset draw applies.
			if (pageIdx.length > 1) {
				items = delegate.getMediaForPage(pageIdx[1]);
			}

			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					final PdfMedia.PdfMediaItem item = items.get(i);
					if (item.getLastOnPageRect().contains(x0 - mPage1.getZoomRectF().width(), y0)) { // translated
						ret.add(item);
					}
				}
			}
		}

		if (ret.isEmpty()) {
			return ret;
		}

		// The hits are sorted with PdfMedia's rect-area comparator before the list goes back to
		// the caller.
		Collections.sort(ret, PdfMedia.PMI_RECT_AREA_COMPARATOR);

		return ret;
	}

	public boolean isAfter(PdfViewPage page) {
		// This is a strict comparison of the first index against the other page's last, so pages
		// that share or overlap an index are neither before nor after each other.
		return mLogicalPageIdx[0] > page.mLogicalPageIdx[page.mLogicalPageIdx.length - 1];
	}

	public boolean isBefore(PdfViewPage page) {
		return mLogicalPageIdx[mLogicalPageIdx.length - 1] < page.mLogicalPageIdx[0];
	}

	public boolean isCustomPage() {
		return mIsCustomPage;
	}

	public void lockZoom() {
		// Raw pages are null for custom pages, hence the checks here and in setZoom.
		if (mPage1 != null) {
			mPage1.lockZoom();
		}
		if (mPage2 != null) {
			mPage2.lockZoom();
		}
	}

	public void resetZoom() {
		setZoom(1.0f, true);
	}

	/**
	 * set zoom
	 *
	 * @param zoom
	 * @param setTileManager
	 */
	public void setZoom(final float zoom, boolean setTileManager) {
		mZoom = zoom;

		if (mPage1 != null) {
			mPage1.setZoom(zoom, setTileManager);
		}
		if (mPage2 != null) {
			mPage2.setZoom(zoom, setTileManager);
		}

		// A zoom at or below 1 copies the fit rect unchanged. Above 1, every edge is scaled, so
		// fit (0, 0, 1410, 1000) at 1.5 becomes (0, 0, 2115, 1500), with the int rect truncated
		// from the floats.
		if (mZoom <= 1.0f) {
			mZoomRect.set(mFitRect);
			mZoomRectF.set(mFitRectF);
		} else {
			mZoomRectF.left = mFitRectF.left * zoom;
			mZoomRectF.top = mFitRectF.top * zoom;
			mZoomRectF.right = mFitRectF.right * zoom;
			mZoomRectF.bottom = mFitRectF.bottom * zoom;
			mZoomRect.left = (int) mZoomRectF.left;
			mZoomRect.top = (int) mZoomRectF.top;
			mZoomRect.right = (int) mZoomRectF.right;
			mZoomRect.bottom = (int) mZoomRectF.bottom;
		}
	}

	@Override
	public String toString() {
		return "PdfViewPage [mIsCustomPage=" + mIsCustomPage
				+ ", mLogicalPageIdx=" + Arrays.toString(mLogicalPageIdx)
				+ ", mLogicalPageNo=" + Arrays.toString(mLogicalPageNo)
				+ ", mRawPageIdx=" + Arrays.toString(mRawPageIdx) + "]";
	}

	/**
	 * translate
	 *
	 * @param dx
	 * @param dy
	 */
	public void translate(final float dx, final float dy) {
		// The int rect is rebuilt from the float rect each time, so repeated small offsets don't
		// lose fractions to truncation.
		mZoomRectF.offset(dx, dy);
		mZoomRect.set((int) mZoomRectF.left, (int) mZoomRectF.top,
				(int) mZoomRectF.right, (int) mZoomRectF.bottom);
	}
}
