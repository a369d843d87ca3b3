package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;

/**
 * A photo or gallery media item shown in a PdfView: inline on its page (in page coordinates) or
 * full screen over the view (in view coordinates), with one full screen gallery active at a time.
 */
public class GalleryRect {

	protected static GalleryRect sActiveFullscreenGallery;

	protected boolean mFullscreen;
	protected PdfMedia.PdfMediaItem mMediaItem;
	protected int mCurrIdx;

	public GalleryRect(boolean fullscreen, PdfMedia.PdfMediaItem item) {
		mFullscreen = fullscreen;
		mMediaItem = item;
	}

	public GalleryRect(boolean fullscreen, PdfMedia.PdfGalleryEmbedded item, int startIdx) {
		this(fullscreen, item);
		mCurrIdx = startIdx;
	}

	public static GalleryRect getCurrActiveFullscreenGallery() {
		return sActiveFullscreenGallery;
	}

	public static void setActiveFullscreenGallery(GalleryRect gallery) {
		sActiveFullscreenGallery = gallery;
	}

	public boolean isFullscreen() {
		return mFullscreen;
	}

	public PdfMedia.PdfMediaItem getMediaItem() {
		return mMediaItem;
	}

	public int getCurrIdx() {
		return mCurrIdx;
	}

	/**
	 * Full screen: dims the view and draws the close button at the top right. Returns true while
	 * animating (never: nothing moves).
	 */
	public boolean draw(Canvas canvas, PdfView view) {
		if (!mFullscreen)
			return false;
		canvas.drawARGB(0xE0, 0, 0, 0);
		Bitmap close = PdfReaderActivity.get().getMediaCloseBtnBitmap(mMediaItem);
		if (close != null)
			canvas.drawBitmap(close, view.getWidth() - close.getWidth(), 0, null);
		return false;
	}

	public boolean onScroll(float pageScrollX, float pageScrollY, MotionEvent e1, MotionEvent e2, float dx, float dy) {
		return false;
	}

	public boolean onFling(float pageScrollX, float pageScrollY, MotionEvent e1, MotionEvent e2, float vx, float vy) {
		return false;
	}

	/**
	 * True when an inline gallery is double tapped, which opens it full screen.
	 */
	public boolean onDoubleTap(float pageScrollX, float pageScrollY, MotionEvent e) {
		RectF onPage = mMediaItem.getLastOnPageRect();
		return !mFullscreen && onPage != null && onPage.contains(e.getX() + pageScrollX, e.getY() + pageScrollY);
	}

	public void onAllTouchReleased() {
	}

	public void destroyCache() {
	}
}
