/*
 * Schedules, renders and caches bitmap tiles of PDF pages: thumbnails, fit-to-screen pages, large
 * zoomed pages built from fragments, gallery images and pages rendered into image files. Request
 * methods first look in an LruCache sized in bytes. On a miss they build a Tile and hand it either
 * to the DiskThread, which loads thumbs from the disk cache or gallery images from files, or to
 * the priority-ordered mTileQueue that the RenderThread drains. A disk load that fails falls
 * through to the render queue. Tiles put themselves into the cache when they render or load and
 * then report through their listener, while evicted non-thumb tiles are flagged discarded so a
 * queued render of them returns early. Both worker threads start in the constructor and stop
 * through destroy.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.collection.LruCache;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTile;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.PdfTileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfTileManager {
	public static final String TAG = PdfTileManager.class.getSimpleName();
	/**
	 * Higher values are taken first by getNextTileToRender and placed earlier by putInQueue, so
	 * gallery images (6) come before current fit pages (5), render-to-file (4), compound preview
	 * (3), large (2), fit (1) and thumbs (0).
	 */
	final protected static int TILE_PRIO_THUMB = 0;
	final protected static int TILE_PRIO_FIT = 1;
	final protected static int TILE_PRIO_FIT_CURRENT = 5;
	final protected static int TILE_PRIO_LARGE = 2;
	final protected static int TILE_PRIO_LARGE_HIGH = 3; // priority for large
															// compound render
															// preview
	final protected static int TILE_PRIO_RENDER_TO_FILE = 4;
	final protected static int TILE_PRIO_GALLERY_IMG = 6;

	/**
	 * Result codes of render. The RenderThread acts only on RENDER_DONE_HIGH_PART, by queueing the
	 * tile again; every other code ends that tile's turn.
	 */
	final protected static int RENDER_DISCARDED = -1;
	final protected static int RENDER_DONE = 0;
	final protected static int RENDER_ALLOC_ERROR = -2;
	final protected static int RENDER_DONE_HIGH_PART = 1;
	final protected static int RENDER_ERROR = -3;

	protected File mPdfDir;
	protected RenderThread mRenderThread;
	protected DiskThread mDiskThread;
	protected PdfTileDiskCache mDiskCache;
	/**
	 * Keys come from getTileKey or getFileImgTileKey. Sizes are counted through Tile.getMemSize,
	 * so the constructor's cacheSizeByte is a budget in bytes.
	 */
	protected LruCache<Long, Tile> mCache;
	protected int mMaxLargeTileSizeBytes;
	protected int mMaxCacheSizeBytes;
	/**
	 * Set to the tile that most recently put itself into the cache from render.
	 */
	protected Tile mNewestTileInCache;
	/**
	 * Two-slot ring of recently selected raw pages, filled by setRawPageSelected through
	 * mCurrSelectedRawPageIdxCounter; -1 marks an empty slot. Render sends a selection hint to the
	 * library for pages found here.
	 */
	protected int[] mCurrSelectedRawPageIdx = { -1, -1 }; // selected pages
															// (render hint)
	protected int mCurrSelectedRawPageIdxCounter = 0;
	protected int mBytesPerpixel = 4; // ARGB_8888
	/**
	 * Out buffer for the glGetIntegerv call in getMaxTexWidthHeight.
	 */
	int[] maxTexSizeOut = new int[1];
	/**
	 * Zero until getMaxTexWidthHeight stores a GL texture size; while it is 1 or less, that method
	 * recomputes on every call.
	 */
	protected int mGLMaxLargeTileWidthHeight; // Max for fragments and full
												// pages

	protected DisplayMetrics mDm = null;
	/**
	 * Render queue kept in descending priority by putInQueue. It is guarded by the manager's
	 * monitor because request callers, the DiskThread and the RenderThread all touch it.
	 */
	protected ArrayList<Tile> mTileQueue = new ArrayList<Tile>();

	/**
	 * Requires maxLargeTileSize to be at most half the cache, so at least two large tiles fit in
	 * memory. Also sets the shared PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH, which CompoundTile
	 * uses as its fragment size, to the shorter display edge capped at 1024; a 1080x2400 display
	 * gives 1024.
	 */
	public PdfTileManager(File pdfDir, int cacheSizeByte, int maxLargeTileSize) {
		if (maxLargeTileSize > cacheSizeByte >> 1)
			throw new IllegalArgumentException("LargeTileSize too big: " + maxLargeTileSize);
		mDm = new DisplayMetrics();
		PdfReaderActivity.get().getWindowManager().getDefaultDisplay().getMetrics(mDm);
		PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH = Math.min(mDm.widthPixels, mDm.heightPixels);
		PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH = Math.min(PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH, 1024);
		Log.i(TAG, "Large Compund Tile Size: " + PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH);
		mMaxCacheSizeBytes = cacheSizeByte;
		mMaxLargeTileSizeBytes = maxLargeTileSize;
		this.mPdfDir = pdfDir;
		this.mDiskCache = PdfTileDiskCache.getInstance(mPdfDir);
		this.mCache = new LruCache<Long, Tile>(cacheSizeByte) {
			@Override
			protected int sizeOf(Long key, Tile value) {
				return value.getMemSize();
			}

			// LruCache calls this on eviction, remove, evictAll and when put replaces an entry.
			// Non-thumb tiles are flagged discarded so a pending render returns RENDER_DISCARDED,
			// while thumbs stay usable.
			@Override
			protected void entryRemoved(boolean evicted, Long key, Tile oldValue, Tile newValue) {
				if (!oldValue.isThumb())
					oldValue.discard();
			}
		};
		this.mRenderThread = new RenderThread();

		this.mDiskThread = new DiskThread();

	}

	/**
	 * Scales a size down, keeping the aspect ratio, first so width*height*mBytesPerpixel fits
	 * limit, then so the longer edge fits getMaxTexWidthHeight. Example at limit 8,000,000:
	 * 2000x3000 needs 24,000,000 bytes, so sqrt(8e6*2000/(4*3000)) ≈ 1154.7 wide and 1732.1 high,
	 * giving 1155x1732 when the texture limit is at least 1732.
	 */
	private Point fitToLimits(double width, double height, int limit) {
		double scaleX;
		double scaleY;
		if (width * height * mBytesPerpixel > limit) { // decrease to max
			scaleX = Math.sqrt((limit * width) / (mBytesPerpixel * height));
			scaleY = (height * scaleX) / width;
			width = scaleX;
			height = scaleY;
		}
		if (width > height && width > this.getMaxTexWidthHeight()) {
			scaleY = (height * this.getMaxTexWidthHeight()) / width;
			scaleX = this.getMaxTexWidthHeight();
			width = scaleX;
			height = scaleY;
		}
		if (height > width && height > this.getMaxTexWidthHeight()) {
			scaleY = this.getMaxTexWidthHeight();
			scaleX = (width * this.getMaxTexWidthHeight()) / height;
			width = scaleX;
			height = scaleY;
		}
		return new Point((int) Math.round(width), (int) Math.round(height));
	}

	private int getPageCount() {
		return PdfReaderActivity.get().getAllPdfRawPages().length;
	}

	/**
	 * Any failure, including an index out of range, gives null, which the request methods treat as
	 * no tile.
	 */
	private PdfRawPage getRawPage(int rawPageIdx) {
		try {
			return PdfReaderActivity.get().getAllPdfRawPages()[rawPageIdx];
		} catch (Throwable e1) {
			return null;
		}
	}

	/**
	 * True when a full-page bitmap would exceed the large-tile byte budget or the texture edge
	 * limit on either axis.
	 */
	private boolean exceedsLargeTileLimit(int pageWidth, int pageHeight) {
		return (pageWidth * pageHeight * mBytesPerpixel > mMaxLargeTileSizeBytes)
				|| (pageWidth > getMaxTexWidthHeight())
				|| pageHeight > getMaxTexWidthHeight();
	}

	/**
	 * Returns the zoom at which the page fits mMaxLargeTileSizeBytes, with the budget doubled for
	 * landscape, and never above maxZoom. Example: 1000x1400 at 8,000,000 bytes gives
	 * sqrt(8e6*1000/(4*1400)) ≈ 1195.2, zoom ≈ 1.195.
	 */
	public float calcOptimalZoomFactor(float origWidth, float origHeight, float maxZoom) {
		float width;
		float height;
		int limit = mMaxLargeTileSizeBytes;
		width = origWidth;
		height = origHeight;
		if (height < width)
			limit *= 2;
		// The square root is the pixel width at which the page uses limit bytes at its aspect
		// ratio; dividing by origWidth turns it into a zoom factor.
		height = (float) Math.sqrt((limit * width) / (mBytesPerpixel * height)) / origWidth;
		height = Math.min(height, maxZoom);
		return height;
	}

	/**
	 * quit clears the flags and wakes a thread blocked in waitForWork so it leaves its loop.
	 * evictAll runs entryRemoved, discarding non-thumb tiles.
	 */
	public void destroy() {
		mRenderThread.quit();
		mDiskThread.quit();
		mRenderThread = null;
		mDiskThread = null;
		mNewestTileInCache = null;
		mCache.evictAll();
		mCache = null;
	}

	public PdfTileDiskCache getDiskCache() {
		return mDiskCache;
	}

	/**
	 * Path hash in the upper 32 bits and width and height below it. rawPageIdx is not part of the
	 * key, so the same file at the same size shares one cache entry.
	 */
	protected Long getFileImgTileKey(String name, long rawPageIdx, long pageWidth, long pageHeight) {
		return ((long) name.hashCode() << 32) | (pageWidth << 16) | (pageHeight);
	}

	/**
	 * Returns the longest bitmap edge allowed for fragments and full pages. It starts from 1.5
	 * times the longer display edge. Above 3072 this becomes the longer edge plus 1/16 when a
	 * display edge reaches 3072, and 3072 otherwise. Example: 1080x2400 gives 3600, no edge
	 * reaches 3072, so 3072. A GL texture size is then queried and cached, capped at this display
	 * bound only when it is above 2048.
	 */
	public int getMaxTexWidthHeight() {
		if (mGLMaxLargeTileWidthHeight > 1)
			return mGLMaxLargeTileWidthHeight;
		mDm = new DisplayMetrics();
		PdfReaderActivity.get().getWindowManager().getDefaultDisplay().getMetrics(mDm);
		int IphoneMaxSizeFull = PdfReaderActivity.get().getResources().getInteger(R.integer.pdfMaxZoomPageWidth);
		int OldDroidMaxSizeX = Math.max(mDm.widthPixels, mDm.heightPixels);
		OldDroidMaxSizeX += OldDroidMaxSizeX >> 1;
		float IphoneMaxSizeX = mDm.xdpi;
		int max = OldDroidMaxSizeX;
		if (max > 3072) {
			if (3072 <= mDm.widthPixels || 3072 <= mDm.heightPixels) {
				max = Math.max(mDm.widthPixels, mDm.heightPixels);
				max += max >> 4;
			} else
				max = 3072;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			try {
				GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTexSizeOut, 0);
				this.mGLMaxLargeTileWidthHeight = maxTexSizeOut[0];
				// A result below 1 returns the display bound and leaves the field unset, so the
				// next call queries again.
				if (this.mGLMaxLargeTileWidthHeight < 1)
					return max; // error
				if (mGLMaxLargeTileWidthHeight > max
						&& mGLMaxLargeTileWidthHeight > 2048)
					this.mGLMaxLargeTileWidthHeight = max; // cap it at
															// display based max
				max = this.mGLMaxLargeTileWidthHeight;
			} catch (Throwable e) {
				Log.e(TAG, "Failed to get GL_MAX_TEXTURE_SIZE", e);
			}
		}

		return max;
	}

	/**
	 * A linear scan for the highest priority that takes the first entry on ties. putInQueue places
	 * a tile ahead of equal priorities, so the newest request of a priority runs first. The scan
	 * is still needed because setPrio can change a priority after the tile is queued.
	 */
	protected synchronized Tile getNextTileToRender() {
		if (mTileQueue.isEmpty())
			return null;
		int maxPrio = mTileQueue.get(0).getPrio();
		int maxIdx = 0;
		for (int n = 0; n < mTileQueue.size(); n++) {
			int currPrio = mTileQueue.get(n).getPrio();
			if (currPrio > maxPrio) {
				maxIdx = n;
				maxPrio = currPrio;
			}
		}
		Tile t = mTileQueue.remove(maxIdx);
		return t;
	}

	/**
	 * Packs the raw page index (low 16 bits), height (from bit 16), width (from bit 32) and kind
	 * (from bit 48) into one long. FIT maps to FIT_CURRENT and LARGE_HIGH to LARGE, so a tile
	 * keeps one key whatever priority it was requested or raised at. Example: page 3, FIT,
	 * 800x1200 gives 5<<48 | 800<<32 | 1200<<16 | 3.
	 */
	protected Long getTileKey(long rawPageIdx, long id, long pageWidth, long pageHeight) {
		if (id == TILE_PRIO_FIT)
			id = TILE_PRIO_FIT_CURRENT;
		if (id == TILE_PRIO_LARGE_HIGH)
			id = TILE_PRIO_LARGE;
		return rawPageIdx | ((id << 48) | (pageWidth << 32) | (pageHeight << 16));
	}

	protected boolean isRawPageSelected(int rawPageIdx) {
		return (mCurrSelectedRawPageIdx[0] == rawPageIdx) || (mCurrSelectedRawPageIdx[1] == rawPageIdx);
	}

	/**
	 * Replaces any queued tile with the same key, then inserts the new tile before the first entry
	 * of equal or lower priority, keeping descending order. Example: priorities [5,2,0] plus a new
	 * 2 gives [5,2(new),2,0]. Every path wakes the RenderThread.
	 */
	protected synchronized void putInQueue(Tile t) {
		// remove tile in queue if already existing and put it to the right place
		for (int n = 0; n < mTileQueue.size(); n++)
			if (mTileQueue.get(n).getKey().equals(t.getKey())) {
				mTileQueue.remove(n); // already in queue
				break;
			}
		for (int n = 0; n < mTileQueue.size(); n++) {
			if (t.getPrio() >= mTileQueue.get(n).getPrio()) {
				mTileQueue.add(n, t);
				mRenderThread.wakeUp();
				return;
			}
		}
		mTileQueue.add(t);
		mRenderThread.wakeUp();
	}

	protected synchronized void removeFromQueue(Tile t) {
		for (int n = 0; n < mTileQueue.size(); n++) {
			Tile currTile = mTileQueue.get(n);
			if (currTile.getKey().equals(t.getKey())) {
				mTileQueue.remove(n);
				break;
			}
		}
	}

	/**
	 * A null listener only queries the cache. On a miss with a listener, it queues a thumb tile
	 * and returns null: to the disk thread if the disk cache has the page, otherwise to rendering.
	 * Double-page raw pages use the wider thumb width.
	 */
	public Tile requestFileTile(int rawPageIdx, PdfTileListener listener) {
		final PdfRawPage r = this.getRawPage(rawPageIdx);
		if (r == null)
			return null;
		else {
			int pageWidth = r.isSinglePage() ? PdfReaderActivity.get().getPdfPageThumbWidth() : PdfReaderActivity.get().getPdfDoublePageThumbWidth();
			int pageHeight = PdfReaderActivity.get().getPdfPageThumbHeight();
			Tile tile = mCache.get(this.getTileKey(rawPageIdx,
					TILE_PRIO_THUMB, pageWidth, pageHeight));
			if ((listener != null) && (tile == null)) {
				tile = new Tile(TILE_PRIO_THUMB, rawPageIdx, pageWidth,
						pageHeight, null, true, listener);
				if (mDiskCache.hasTile(rawPageIdx))
					this.mDiskThread.enqueue(tile);
				else
					this.putInQueue(tile);
				return null;
			} else
				return tile;
		}

	}

	/**
	 * hasPair picks FIT_CURRENT, but the lookup key is the same either way because getTileKey
	 * folds FIT into it. currPage marks the page for the render hint. Returns the cached tile, or
	 * null after queueing a new one; errors are logged and also give null.
	 */
	public Tile requestFitPageTile(int rawPageIdx, boolean currPage,
			boolean hasPair, int width, int height, PdfTileListener listener) {
		try {
			int id = TILE_PRIO_FIT;
			if (hasPair)
				id = TILE_PRIO_FIT_CURRENT;
			Tile tile = mCache.get(this.getTileKey(rawPageIdx, id,
					width, height));
			if ((listener != null) && (tile == null)) {
				if (currPage)
					this.setRawPageSelected(rawPageIdx);
				tile = new Tile(hasPair ? TILE_PRIO_FIT_CURRENT : TILE_PRIO_FIT,
						rawPageIdx, width, height, null, false, listener);
				this.putInQueue(tile);
				return null;
			} else
				return tile;

		} catch (Throwable e) {
			Log.e(TAG, "requestFitPageTile", e);
			return null;
		}
	}

	/**
	 * Gallery images skip the render queue, because the disk thread decodes the file directly.
	 */
	public Tile requestGalleryFileTile(File file, int targetRawPageIdx,
			int width, int height, PdfTileListener listener) {
		Tile tile = mCache.get(this.getFileImgTileKey(file.getAbsolutePath(),
				targetRawPageIdx, width, height));
		if ((listener != null) && (tile == null)) {
			tile = new Tile(TILE_PRIO_GALLERY_IMG, targetRawPageIdx,
					width, height, file, listener);
			this.mDiskThread.enqueue(tile);
			return null;
		} else
			return tile;
	}

	/**
	 * On a miss, creates a CompoundTile at LARGE_HIGH around target, the visible area in page
	 * pixels, so the fragments under it render first. A cache hit is returned as is, whatever
	 * region it was set up for.
	 */
	public Tile requestLargePageTile(int rawPageIdx, boolean currPage,
			boolean hasPair, int width, int height, Rect target,
			PdfTileListener listener) {
		try {
			Tile tile = mCache.get(this.getTileKey(rawPageIdx,
					TILE_PRIO_LARGE, width, height));
			if ((listener != null) && (tile == null)) {
				if (currPage)
					this.setRawPageSelected(rawPageIdx);
				tile = new CompoundTile(TILE_PRIO_LARGE_HIGH, rawPageIdx, width,
						height, target, false, listener);
				this.putInQueue(tile);
				return null;
			} else
				return tile;
		} catch (Throwable e) {
			Log.e(TAG, "requestLargePageTile", e);
		}
		return null;
	}

	/**
	 * Queues listener-less thumbs from the last page down. Because equal priorities insert in
	 * front, page 0 ends up first. Rendered thumbs without a listener are saved to disk and their
	 * bitmap freed.
	 */
	public synchronized void requestPreRenderAllThumbs() {
		int pageCount = this.getPageCount();
		for (int n = pageCount - 1; n >= 0; n--) {
			this.requestThumbTile(n, null);
		}
	}

	/**
	 * Clears the rendered flag, so getBitmap returns null until the new render finishes.
	 */
	public void requestReRender(Tile tile) {
		tile.mRendered.set(false);
		this.putInQueue(tile);
		mRenderThread.wakeUp();
	}

	/**
	 * Shrinks the size to the large-tile byte budget, keeping the aspect ratio. Example: 4000x3000
	 * at 8,000,000 bytes gives sqrt(8e6*4000/(4*3000)) ≈ 1633 wide and 1225 high. The edge limit
	 * is not applied here. The file is written on the render thread, and the listener gets the
	 * file and the final bitmap size.
	 */
	public void requestRenderToFile(int rawPageIdx, int pageWidth,
			int pageHeight, File saveFile, Bitmap.CompressFormat format,
			int quality, PdfTileFileListener listener) {
		int width = pageWidth;
		int height = pageHeight;
		if (width * height * mBytesPerpixel > mMaxLargeTileSizeBytes) {
			double w = width;
			double h = height;
			double s = Math.sqrt((mMaxLargeTileSizeBytes * w)
					/ (mBytesPerpixel * h));
			h = (h * s) / w;
			w = s;
			width = (int) Math.round(w);
			height = (int) Math.round(h);
		}
		Tile tile = new Tile(TILE_PRIO_RENDER_TO_FILE, rawPageIdx,
				width, height, saveFile, format, quality, listener);
		this.putInQueue(tile);
	}

	/**
	 * Unlike requestFileTile, this queues even with a null listener, which is how
	 * requestPreRenderAllThumbs fills the disk cache.
	 */
	public Tile requestThumbTile(int rawPageIdx, PdfTileListener listener) {
		try {
			final PdfRawPage r = this.getRawPage(rawPageIdx);
			if (r == null)
				return null;
			else {
				int pageWidth = r.isSinglePage() ? PdfReaderActivity.get().getPdfPageThumbWidth() : PdfReaderActivity.get().getPdfDoublePageThumbWidth();
				int pageHeight = PdfReaderActivity.get().getPdfPageThumbHeight();
				Tile tile = mCache.get(this.getTileKey(rawPageIdx,
						TILE_PRIO_THUMB, pageWidth, pageHeight));
				if (tile != null)
					return tile;

				tile = new Tile(TILE_PRIO_THUMB, rawPageIdx, pageWidth,
						pageHeight, null, true, listener);
				if (this.mDiskCache.hasTile(rawPageIdx))
					this.mDiskThread.enqueue(tile);
				else
					this.putInQueue(tile);
				return null;
			}
		} catch (Throwable t) {
			Log.e(TAG, "requestThumbTile", t);
		}
		return null;
	}

	/**
	 * Ignores pages already in either slot and otherwise overwrites the older slot. Selecting 4,
	 * then 5, then 6 leaves {6, 5}.
	 */
	protected void setRawPageSelected(int rawPageIdx) {
		if ((mCurrSelectedRawPageIdx[0] == rawPageIdx)
				|| (mCurrSelectedRawPageIdx[1] == rawPageIdx)) {
			return;
		}
		mCurrSelectedRawPageIdx[mCurrSelectedRawPageIdxCounter] = rawPageIdx;
		mCurrSelectedRawPageIdxCounter = (mCurrSelectedRawPageIdxCounter + 1) % 2;
		return;
	}

	/**
	 * A large page split into a grid of fragment bitmaps. Only the required region, grown within
	 * the memory budget, is allocated and rendered. mRenderDoneRects marks finished fragments, and
	 * draw paints only those, so a partly rendered tile can be shown.
	 */
	public class CompoundTile extends Tile {

		protected Bitmap[][] mBitmaps;
		protected boolean[][] mRequiredRects;
		protected Rect[][] mRenderRects;
		protected boolean[][] mRenderDoneRects;
		protected Rect mDrawRect = new Rect(); // to avoid new allocation
		protected Rect mLastRequiredRect = new Rect();
		protected RectF mDrawRectScaled = new RectF();
		protected int mMemSize = 0;

		/**
		 * The fragment count per axis is the edge divided by MAX_LARGE_TILE_FRAGMENT_WIDTH,
		 * rounded up. Cells are equal, and the last row or column takes the remainder: width 2500
		 * with fragment 1024 gives 3 columns of 833, the last 834. mMemSize counts the whole grid,
		 * not just the required fragments.
		 */
		protected CompoundTile(int prio, int rawPageIdx, int pageWidth,
				int pageHeight, Rect pageRect, boolean isThumb,
				PdfTileListener listener) {
			super(rawPageIdx, listener, isThumb);
			mPrio = prio;
			mPageWidth = pageWidth; // full page size
			mPageHeight = pageHeight; // full page size
			int fragmentSize = PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH;
			int modRem = mPageWidth % fragmentSize;
			int modHRem = mPageHeight % fragmentSize;
			int tilesX = (mPageWidth / fragmentSize) + (modRem > 0 ? 1 : 0);
			int tilesY = (mPageHeight / fragmentSize) + (modHRem > 0 ? 1 : 0);
			int tileWidth = mPageWidth / tilesX;
			int tileHeight = mPageHeight / tilesY;
			int lastTileWidth = mPageWidth - ((tilesX - 1) * tileWidth);
			int lastTileHeight = mPageHeight - ((tilesY - 1) * tileHeight);
			mRenderRects = new Rect[tilesY][tilesX];
			mRequiredRects = new boolean[tilesY][tilesX];
			mRenderDoneRects = new boolean[tilesY][tilesX];
			mBitmaps = new Bitmap[tilesY][tilesX];
			Rect currRect;
			for (int y = 0; y < tilesY; y++)
				for (int x = 0; x < tilesX; x++) {
					currRect = new Rect(x * tileWidth, y * tileHeight, x
							* tileWidth + tileWidth, y * tileHeight
							+ tileHeight);
					if (x == tilesX - 1)
						currRect.right = currRect.left + lastTileWidth;
					if (y == tilesY - 1)
						currRect.bottom = currRect.top + lastTileHeight;
					mRenderRects[y][x] = currRect;
					mRenderDoneRects[y][x] = false;
					mMemSize += currRect.width() * currRect.height()
							* mBytesPerpixel;
				}
			setupRenderRectForRequired(pageRect);
			mKey = getTileKey(rawPageIdx, mPrio, pageWidth, pageHeight);
		}

		/**
		 * Fragments no longer required give up their bitmaps, which go to newly required fragments
		 * of the same pixel size. Leftovers are recycled, and required cells still empty get new
		 * ARGB_8888 bitmaps. On OutOfMemoryError, bitmaps already assigned stay and mAllocated is
		 * false, so the next render tries again.
		 */
		@Override
		protected boolean allocBitmap() {
			try {
				ArrayList<Bitmap> available = new ArrayList<Bitmap>();
				for (int y = 0; y < mBitmaps.length; y++)
					for (int x = 0; x < mBitmaps[y].length; x++) {
						if (mBitmaps[y][x] != null && !mRequiredRects[y][x]) { // not
																				// needed
							available.add(mBitmaps[y][x]);
							mBitmaps[y][x] = null;
						}
					}
				if (available.size() > 0) {
					Bitmap b;
					for (int y = 0; y < mBitmaps.length; y++)
						for (int x = 0; x < mBitmaps[y].length; x++) {
							if (mRequiredRects[y][x] && mBitmaps[y][x] == null) // search
																				// from
																				// available
								for (int n = 0; n < available.size(); n++) {
									b = available.get(n);
									if (b.getWidth() == mRenderRects[y][x].width()
											&& b.getHeight() == mRenderRects[y][x].height()) {
										mBitmaps[y][x] = b;
										available.remove(n);
										break;
									}
								}
						}
					for (int n = 0; n < available.size(); n++) {
						available.get(n).recycle();
					}
					available.clear();
				}
				for (int y = 0; y < mBitmaps.length; y++)
					for (int x = 0; x < mBitmaps[y].length; x++) {
						if (mRequiredRects[y][x] && mBitmaps[y][x] == null)
							mBitmaps[y][x] = Bitmap.createBitmap(
									mRenderRects[y][x].width(), mRenderRects[y][x].height(),
									Bitmap.Config.ARGB_8888);
					}
				mAllocated.set(true);
				return true;
			} catch (OutOfMemoryError t) {
				Log.e(TAG,
						"NO MEMORY FOR TILE: [" + mRawPageIdx + ","
								+ mRenderedRect.width() + ","
								+ mRenderedRect.height() + "]");
				mAllocated.set(false);
				return false;
			}
		}

		/**
		 * A new required rect raises the tile to LARGE_HIGH, so the next pick from the queue
		 * renders the fragments under it first, and a running render restarts through its loop
		 * condition. Returns false while any fragment intersecting r is unfinished.
		 */
		@Override
		public boolean coversRequiredRect(Rect r) {
			if (mRendered.get()) // rendered full tile
				return true;
			if (!r.equals(mLastRequiredRect)) {
				mLastRequiredRect.set(r);
				this.setPrio(TILE_PRIO_LARGE_HIGH);// request render immediately
			}
			for (int y = 0; y < mRenderRects.length; y++)
				for (int x = 0; x < mRenderRects[y].length; x++) {
					if (Rect.intersects(mRenderRects[y][x], r)
							&& !mRenderDoneRects[y][x])
						return false;
				}
			return true;
		}

		/**
		 * Synchronized with render, so bitmaps are not recycled in the middle of a pass.
		 */
		@Override
		protected synchronized void destroy() {
			mRendered.set(false);
			if (mBitmaps == null)
				return;
			for (int y = 0; y < mBitmaps.length; y++)
				for (int x = 0; x < mBitmaps[y].length; x++)
					if (mBitmaps[y][x] != null) {
						mBitmaps[y][x].recycle();
						mBitmaps[y][x] = null;
					}
		}

		/**
		 * inQuadrant is not used: each finished fragment is drawn at its page position, so the
		 * canvas must already map page pixels.
		 */
		@Override
		public boolean draw(Canvas canvas, Rect inQuadrant, Paint paint) {
			for (int y = 0; y < mRenderRects.length; y++)
				for (int x = 0; x < mRenderRects[y].length; x++) {
					if (mBitmaps[y][x] != null
							&& mRenderDoneRects[y][x]) {
						Rect target = mRenderRects[y][x];
						mDrawRect.set(0, 0, mBitmaps[y][x].getWidth(), mBitmaps[y][x].getHeight());
						canvas.drawBitmap(mBitmaps[y][x], mDrawRect, target,
								paint);
					}
				}

			return true;
		}

		/**
		 * The cache is charged the whole grid size, capped at the budget. A 3000x4000 grid counts
		 * 48,000,000 bytes and is charged 8,000,000 at that budget.
		 */
		@Override
		protected int getMemSize() {
			return mMemSize > mMaxLargeTileSizeBytes ? mMaxLargeTileSizeBytes
					: mMemSize;
		}

		/**
		 * Allocates the required fragments, then renders in two phases. The first phase renders
		 * the fragments intersecting mLastRequiredRect and notifies after each. At LARGE_HIGH the
		 * tile then drops to LARGE and returns RENDER_DONE_HIGH_PART, so other tiles can run
		 * before it is requeued. The second phase renders the other allocated fragments and stops
		 * when the required rect changes, in which case the do-while starts over with the new
		 * rect.
		 */
		@Override
		protected synchronized int render() {
			if (mDiscarded.get())
				return RENDER_DISCARDED;
			try {
				if (mListener.get() != null) {
					// The tile is put only when absent, because a put over an existing entry calls
					// entryRemoved, which flags the old value as discarded.
					if (mCache.get(mKey) == null) // not (or no longer) in cache
					{
						mNewestTileInCache = this;
						mCache.put(mKey, this);
					}
				}
				if (!mAllocated.get())
					if (!allocBitmap())
						return RENDER_ALLOC_ERROR;
				if (isRawPageSelected(mRawPageIdx)) {
					mPdfRawPage.getPdfLib().selectPageHint(mRawPageIdx);
				}
				Rect currRequiredRect = new Rect();
				do {
					currRequiredRect.set(mLastRequiredRect);
					for (int y = 0; y < mBitmaps.length && !mDiscarded.get(); y++)
						for (int x = 0; x < mBitmaps[y].length && !mDiscarded.get(); x++) {
							Rect target = mRenderRects[y][x];
							if (mBitmaps[y][x] != null
									&& !mRenderDoneRects[y][x]) {
								if (Rect.intersects(currRequiredRect, target)) {
									mPdfRawPage.getPdfLib().render(
											mRawPageIdx, mBitmaps[y][x], mPageWidth,
											mPageHeight, target.left, target.top,
											target.width(), target.height());
									// The flag is checked after each library render. If something
									// cleared it meanwhile, such as setupRenderRectForRequired,
									// the pass ends as a partial result and is requeued.
									if (!mAllocated.get())
										return RENDER_DONE_HIGH_PART; // in case
																		// alloc
																		// was
																		// gone
									mRenderDoneRects[y][x] = true;
									// The second argument is true only when the grown block
									// reached the whole page.
									PdfTileListener listener = mListener.get();
									if (listener != null)
										listener
												.onTileAvailable(
														this,
														mRenderedRect.width() == mPageWidth
																&& mRenderedRect
																		.height() == mPageHeight);
								}
							}
						}
					if (this.getPrio() == TILE_PRIO_LARGE_HIGH) {
						this.setPrio(TILE_PRIO_LARGE); // normal prio
						return RENDER_DONE_HIGH_PART;
					}

					// render rest
					for (int y = 0; y < mBitmaps.length && !mDiscarded.get()
							&& currRequiredRect.equals(mLastRequiredRect); y++)
						for (int x = 0; x < mBitmaps[y].length && !mDiscarded.get()
								&& currRequiredRect.equals(mLastRequiredRect); x++) {

							if (mBitmaps[y][x] != null
									&& !mRenderDoneRects[y][x]) {
								Rect target = mRenderRects[y][x];
								mPdfRawPage.getPdfLib().render(
										mRawPageIdx, mBitmaps[y][x], mPageWidth,
										mPageHeight, target.left, target.top,
										target.width(), target.height());
								if (!mAllocated.get())
									return RENDER_DONE_HIGH_PART; // in case
																	// alloc was
																	// gone
								mRenderDoneRects[y][x] = true;
							}
						}
				} while (!currRequiredRect.equals(mLastRequiredRect));
				mRendered.set(true);
				if (mListener.get() != null)
					mListener
							.get()
							.onTileAvailable(
									this,
									mRenderedRect.width() == mPageWidth
											&& mRenderedRect.height() == mPageHeight);
				mRendered.set(true);
			} catch (Throwable t) {
				Log.e(TAG, "CompoundTile Render Error", t);
				return RENDER_ERROR;
			}

			return RENDER_DONE;
		}

		@Override
		public void setupRenderRectForRequired(Rect required) {
			// Clearing the flag makes the next render call allocBitmap, which moves bitmaps to the
			// newly marked fragments.
			mAllocated.set(false); //Force new allocation
			this.setPrio(TILE_PRIO_LARGE_HIGH);
			mLastRequiredRect.set(required);
			mRendered.set(false);
			int budget;
			boolean isWide = mPageWidth > mPageHeight;
			if (isWide)
				budget = mMaxLargeTileSizeBytes << 1;
			else
				budget = mMaxLargeTileSizeBytes;
			// extend the required fragments by whole rows / columns while
			// the budget allows it
			int minRequiredSize = PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH * PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH
					* mBytesPerpixel;
			int currMinX = Integer.MAX_VALUE;
			int currMinY = Integer.MAX_VALUE;
			int currMaxX = Integer.MIN_VALUE;
			int currMaxY = Integer.MIN_VALUE;
			int minIdxX = 0;
			int minIdxY = 0;
			// Starting at the far corner means a required rect that meets no fragment leaves the
			// whole grid as the bounding block, with nothing marked.
			int maxIdxX = mRenderRects[0].length - 1;
			int maxIdxY = mRenderRects.length - 1;
			for (int y = 0; y < mRenderRects.length; y++)
				for (int x = 0; x < mRenderRects[y].length; x++) {
					Rect currRect = mRenderRects[y][x];
					if (Rect.intersects(currRect, required)) {
						mRequiredRects[y][x] = true;
						budget -= currRect.width() * currRect.height()
								* mBytesPerpixel;
						if (currRect.left < currMinX) {
							minIdxX = x;
							currMinX = currRect.left;
						}
						if (currRect.top < currMinY) {
							minIdxY = y;
							currMinY = currRect.top;
						}
						if (currRect.right > currMaxX) {
							maxIdxX = x;
							currMaxX = currRect.right;
						}
						if (currRect.bottom > currMaxY) {
							maxIdxY = y;
							currMaxY = currRect.bottom;
						}
					} else {
						mRequiredRects[y][x] = false;
						// Only unmarked fragments lose their done flag, so fragments that stay
						// required are not rendered again.
						mRenderDoneRects[y][x] = false;
					}
				}
			// bits of complement: 1 bottom, 2 top, 4 right, 8 left side exhausted
			int complement = 0;
			// A side already at the grid edge sets its bit, and the loop ends when all four bits
			// are set. An added row or column spans the current block, so the budget can fall
			// below one fragment by up to one row before the check stops growth.
			while (budget > minRequiredSize && complement != (1 | 2 | 4 | 8)) {
				if (maxIdxY < mRenderRects.length - 1) {
					maxIdxY++;
					for (int xIdx = minIdxX; xIdx <= maxIdxX; xIdx++) {
						Rect currRect = mRenderRects[maxIdxY][xIdx];
						mRequiredRects[maxIdxY][xIdx] = true;
						budget -= currRect.width() * currRect.height()
								* mBytesPerpixel;
					}
				} else {
					complement |= 1;
				}
				if (budget < minRequiredSize)
					break;

				if (minIdxY > 0) {
					minIdxY--;
					for (int xIdx = minIdxX; xIdx <= maxIdxX; xIdx++) {
						Rect currRect = mRenderRects[minIdxY][xIdx];
						mRequiredRects[minIdxY][xIdx] = true;
						budget -= currRect.width() * currRect.height()
								* mBytesPerpixel;
					}
				} else {
					complement |= 2;
				}
				if (budget < minRequiredSize)
					break;

				if (maxIdxX < mRenderRects[0].length - 1) {
					maxIdxX++;
					for (int yIdx = minIdxY; yIdx <= maxIdxY; yIdx++) {
						Rect currRect = mRenderRects[yIdx][maxIdxX];
						mRequiredRects[yIdx][maxIdxX] = true;
						budget -= currRect.width() * currRect.height()
								* mBytesPerpixel;
					}
				} else {
					complement |= 4;
				}
				if (budget < minRequiredSize)
					break;

				if (minIdxX > 0) {
					minIdxX--;
					for (int yIdx = minIdxY; yIdx <= maxIdxY; yIdx++) {
						Rect currRect = mRenderRects[yIdx][minIdxX];
						mRequiredRects[yIdx][minIdxX] = true;
						budget -= currRect.width() * currRect.height()
								* mBytesPerpixel;
					}
				} else
					complement |= 8;
			}
			mRenderedRect.set(mRenderRects[minIdxY][minIdxX].left,
					mRenderRects[minIdxY][minIdxX].top,
					mRenderRects[maxIdxY][maxIdxX].right,
					mRenderRects[maxIdxY][maxIdxX].bottom);
			mInBitmapRect.set(mRenderedRect);
		}

	}

	/**
	 * Loads thumbs from the disk cache and gallery images from files, in the same priority order
	 * as the render queue, and passes tiles it cannot load to putInQueue. The constructor starts
	 * it, and pending is guarded by this thread's monitor.
	 */
	class DiskThread extends Thread {
		boolean running = true;
		protected ArrayList<Tile> pending = new ArrayList<Tile>();

		public DiskThread() {
			start();
		}

		/**
		 * The check runs under the same lock as enqueue, so a tile added between takeNext and this
		 * wait is not missed.
		 */
		private synchronized void waitForWork() {
			try {
				if (running && pending.isEmpty())
					this.wait();
			} catch (Throwable t) {

			}
		}

		protected synchronized Tile takeNext() {
			if (pending.isEmpty())
				return null;
			return pending.remove(0);
		}

		public synchronized void wakeUp() {
			notify();
		}

		/**
		 * Applies the same rule as putInQueue: replace a tile with the same key, then insert it
		 * before the first equal or lower priority.
		 */
		protected synchronized void enqueue(Tile t) {
			for (int n = 0; n < pending.size(); n++)
				if (pending.get(n).getKey().equals(t.getKey())) {
					pending.remove(n); // already in queue
					break;
				}
			for (int n = 0; n < pending.size(); n++) {
				if (t.getPrio() >= pending.get(n).getPrio()) {
					pending.add(n, t);
					this.wakeUp();
					return;
				}
			}
			pending.add(t);
			this.wakeUp();
		}

		public synchronized void quit() {
			running = false;
			notify();
		}

		@Override
		public void run() {
			// Exceptions are swallowed, so one failing tile does not end the loop.
			while (running) {
				try {
					Tile t = takeNext();
					if (t != null) {
						long start = System.currentTimeMillis();
						boolean loaded = false;
						if (t.mPrio == TILE_PRIO_GALLERY_IMG) {
							loaded = t.loadFromFile();
						} else
							loaded = t.loadFromDiskCache();
						if (!loaded)
							putInQueue(t); // prerender
					} else
						waitForWork();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Drains mTileQueue by rendering the highest-priority tile. mWakeRequested remembers a wakeUp
	 * that arrives while the thread is busy, so it is not lost; the flag is cleared after each
	 * wait.
	 */
	class RenderThread extends Thread {
		boolean running = true;
		private boolean mWakeRequested = false;

		public RenderThread() {
			start();
		}

		private synchronized void waitForWork() {
			try {
				if (running && !mWakeRequested)
					this.wait();
			} catch (Throwable t) {

			}
			mWakeRequested = false;
		}

		public synchronized void wakeUp() {
			mWakeRequested = true;
			notify();
		}

		public synchronized void quit() {
			running = false;
			notify();
		}

		@Override
		public void run() {
			while (running) {
				try {
					Tile t = getNextTileToRender();
					// Fetched on every pass for the LARGE check below.
					int[] selected = PdfReaderActivity.get().getCurrRawPageIdx();
					if (t != null) {
						// LARGE tiles for pages not currently shown are dropped from the queue and
						// the cache (entryRemoved discards them), so a later request builds a fresh
						// tile. A tile still at LARGE_HIGH skips this check. mDiscarded is never
						// cleared in this class. getCurrRawPageIdx may return one entry.
						if (t.getPrio() == TILE_PRIO_LARGE) {
							if (!((t.getRawPageIdx() == selected[0]) || ((selected.length > 1) && t.getRawPageIdx() == selected[1]))) {
								Log.i(PdfTileManager.TAG + "-RT", "Discarding LargeTile render for rawPage: " + t.getRawPageIdx());
								mCache.remove(t.getKey());
								continue;
							}
						}
						long start = System.currentTimeMillis();
						int result = t.render();
						// A partial render goes back into the queue at its lowered priority, so
						// higher-priority tiles run before the rest of its fragments.
						if (result == RENDER_DONE_HIGH_PART)
							putInQueue(t); // enqueue again for extents at
											// current pos
						if (!running)
							t.destroy(); // render has been aborted
					} else
						waitForWork();
				} catch (Throwable t) {
				}
			}
		}

	}

	/**
	 * One bitmap covering mRenderedRect of a page rendered at mPageWidth x mPageHeight. The state
	 * flags are AtomicBooleans because request callers and both worker threads read and write
	 * them.
	 */
	public class Tile extends PdfTile {
		protected Long mKey;
		protected int mPrio = TILE_PRIO_THUMB;
		protected AtomicBoolean mDiscarded = new AtomicBoolean(false);
		protected AtomicBoolean mRendered = new AtomicBoolean(false);
		protected AtomicBoolean mAllocated = new AtomicBoolean(false);

		// For File render only
		protected WeakReference<PdfTileFileListener> mFileRenderListener;
		protected File mFileRenderFile;
		protected Bitmap.CompressFormat mFileFormat;
		protected int mFileQuality = 80;

		/**
		 * Used by subclasses that set size, priority and key themselves, as CompoundTile does.
		 */
		protected Tile(int rawPageIdx, PdfTileListener listener, boolean isThumb) {
			super(rawPageIdx, listener, isThumb);
		}

		/**
		 * Tile loaded from an image file (gallery).
		 */
		protected Tile(int prio, int rawPageIdx, int pageWidth, int pageHeight,
				File file, PdfTileListener listener) {
			// isThumb is true, so eviction does not flag a gallery tile as discarded.
			super(rawPageIdx, listener, true);
			mKey = getFileImgTileKey(file.getAbsolutePath(), rawPageIdx, pageWidth, pageHeight);
			mPrio = prio;
			this.mPageWidth = pageWidth;
			this.mPageHeight = pageHeight;
			mFileRenderFile = file;
		}

		/**
		 * Tile rendered into a file.
		 */
		protected Tile(int prio, int rawPageIdx, int pageWidth, int pageHeight,
				File file, Bitmap.CompressFormat format, int quality,
				PdfTileFileListener listener) {
			// The page listener is null, so render does not cache this tile; it reports only
			// through mFileRenderListener.
			super(rawPageIdx, null, true);
			this.mFileRenderListener = new WeakReference<PdfTileFileListener>(
					listener);
			mFileRenderFile = file;
			mFileFormat = format;
			mFileQuality = quality;
			this.mPageWidth = pageWidth;
			this.mPageHeight = pageHeight;
			this.mRenderedRect.set(0, 0, pageWidth, pageHeight);
			mPrio = prio;
			mKey = getTileKey(rawPageIdx, mPrio, pageWidth, pageHeight);
		}

		/**
		 * If the full page fits the limits, the tile covers the whole page. Otherwise, with a
		 * pageRect it covers a window 16 times that rect, shrunk to the byte budget, the edge
		 * limit and the page, and centered on it. Without a pageRect, fitToLimits scales the whole
		 * page and mPageWidth/mPageHeight take the reduced size.
		 */
		protected Tile(int prio, int rawPageIdx, int pageWidth, int pageHeight,
				Rect pageRect, boolean isThumb, PdfTileListener listener) {
			super(rawPageIdx, listener, isThumb);
			mPrio = prio;
			mPageWidth = pageWidth; // full page size
			mPageHeight = pageHeight; // full page size
			if (exceedsLargeTileLimit(pageWidth, pageHeight)) {
				if (pageRect != null) {
					// Example: a 200x150 rect becomes 3200x2400, which is 30,720,000 bytes. At an
					// 8,000,000 budget, s ≈ sqrt(8e6*3200/(4*2400)) ≈ 1633 and h ≈ 1225.
					double w = pageRect.width() * 16;
					double h = pageRect.height() * 16;
					if (w * h * mBytesPerpixel > mMaxLargeTileSizeBytes) {
						double s = Math.sqrt((mMaxLargeTileSizeBytes * w)
								/ (mBytesPerpixel * h));
						h = (h * s) / w;
						w = s;
					}
					if (w > getMaxTexWidthHeight())
						w = getMaxTexWidthHeight();
					if (h > getMaxTexWidthHeight())
						h = getMaxTexWidthHeight();
					int width = (int) Math.round(w);
					if (width > pageWidth)
						width = pageWidth;
					int height = (int) Math.round(h);
					if (height > pageHeight)
						height = pageHeight;
					mRenderedRect.set(0, 0, width, height);
					setupRenderRectForRequired(pageRect);
				} else {
					Point p = fitToLimits(pageWidth, pageHeight,
							PdfTileManager.this.mMaxLargeTileSizeBytes);
					this.mPageWidth = p.x;
					this.mPageHeight = p.y;
					this.mRenderedRect.set(0, 0, p.x, p.y);
				}
			} else
				this.mRenderedRect.set(0, 0, pageWidth, pageHeight);
			// The key uses the requested size, so a later request at that size finds this tile
			// even when it was scaled down.
			mKey = getTileKey(rawPageIdx, mPrio, pageWidth, pageHeight);
		}

		/**
		 * Keeps the current bitmap when it is live and already matches mRenderedRect, so a
		 * re-render at the same size allocates nothing.
		 */
		protected boolean allocBitmap() {
			try {
				if (mBitmap != null && !mBitmap.isRecycled()
						&& mBitmap.getWidth() == mRenderedRect.width()
						&& mBitmap.getHeight() == mRenderedRect.height()) {
					mAllocated.set(true);
					return true;
				} else
					mBitmap = Bitmap.createBitmap(mRenderedRect.width(),
							mRenderedRect.height(), Bitmap.Config.ARGB_8888);
				mAllocated.set(mBitmap != null);
				return mBitmap != null;
			} catch (OutOfMemoryError t) {
				Log.e(PdfTileManager.TAG,
						"NO MEMORY FOR TILE: [" + mRawPageIdx + ","
								+ mRenderedRect.width() + ","
								+ mRenderedRect.height() + "]");
				mAllocated.set(false);
				return false;
			}
		}

		public boolean coversRequiredRect(Rect r) {
			return mRendered.get();
		}

		/**
		 * Renders mRenderedRect, compresses it into the file and tells the file listener the
		 * bitmap size even when compress fails; the return value carries the failure. It then
		 * frees the bitmap with destroy.
		 */
		private int renderToFile() {
			FileOutputStream out = null;
			try {
				if (!allocBitmap())
					return RENDER_ALLOC_ERROR;
				mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmap,
						mPageWidth, mPageHeight, mRenderedRect.left,
						mRenderedRect.top, mRenderedRect.width(),
						mRenderedRect.height());
				mInBitmapRect.set(0, 0, mRenderedRect.width(),
						mRenderedRect.height());
				out = new FileOutputStream(this.mFileRenderFile);
				boolean success = mBitmap.compress(this.mFileFormat,
						this.mFileQuality, out);
				PdfTileFileListener listener = this.mFileRenderListener.get();
				if (listener != null)
					listener.onPdfTileFileReady(mFileRenderFile,
							mBitmap.getWidth(), mBitmap.getHeight());
				destroy();
				return success ? RENDER_DONE : RENDER_ERROR;
			} catch (Throwable t) {
				return RENDER_ERROR;
			} finally {
				try {
					out.close();
				} catch (Throwable t) {

				}
			}
		}

		protected synchronized void destroy() {
			mRendered.set(false);
			if (mBitmap != null)
				mBitmap.recycle();
			mBitmap = null;
		}

		/**
		 * Only sets the flag, which render checks at its start and CompoundTile.render also checks
		 * between fragments.
		 */
		public void discard() {
			mDiscarded.set(true);
		}

		/**
		 * Returns false until the tile is rendered, because getBitmap hides a bitmap that is not
		 * rendered.
		 */
		public boolean draw(Canvas canvas, Rect inQuadrant, Paint paint) {
			if (getBitmap() == null)
				return false;
			canvas.drawBitmap(getBitmap(), mInBitmapRect, inQuadrant, paint);
			return true;
		}

		@Override
		public Bitmap getBitmap() {
			if (mRendered.get())
				return super.getBitmap();
			else
				return null;
		}

		protected Long getKey() {
			return mKey;
		}

		/**
		 * Before a bitmap exists, the cache is charged for the planned mRenderedRect, so the put
		 * in render counts the final size: 800x1200 gives 3,840,000 bytes.
		 */
		protected int getMemSize() {
			if (mBitmap != null)
				return mBitmap.getWidth() * mBitmap.getHeight()
						* mBytesPerpixel;
			else {
				if (mRenderedRect == null)
					return 0;
				else
					return mRenderedRect.width() * mRenderedRect.height() * 4;
			}
		}

		public int getPrio() {
			return mPrio;
		}

		public boolean isFullPage() {
			return mRenderedRect.width() == mPageWidth
					&& mRenderedRect.height() == mPageHeight;
		}

		public boolean isRendered() {
			return mRendered.get();
		}

		/**
		 * Only thumbs use the disk cache. A stored bitmap of the expected size is accepted. One of
		 * another size is kept only when the page's library is null or a PPDCore; otherwise it is
		 * recycled and false sends the tile to rendering. The tile enters the memory cache only if
		 * a listener is waiting.
		 */
		protected boolean loadFromDiskCache() {
			if (!(mIsThumb && mDiskCache.hasTile(mRawPageIdx)))
				return false;
			mBitmap = mDiskCache.loadTileBitmap(mRawPageIdx);
			if(mBitmap == null)
				return false;
			else
				if (mBitmap.getWidth() != mPageWidth || mBitmap.getHeight() != mPageHeight) {
					PdfLib plib = PdfTileManager.this.getRawPage(mRawPageIdx).getPdfLib();
					if (plib == null || plib instanceof PPDCore) {
						mInBitmapRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
						mRendered.set(true);
						PdfTileListener listener = mListener.get();
						if (listener != null) {
							mCache.put(mKey, this);
							listener.onTileAvailable(this, true);
						}
						return true;
					}
					mBitmap.recycle();
					mRendered.set(false);
					return false;
				} else {
					mInBitmapRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
					mRendered.set(true);
					PdfTileListener listener = mListener.get();
					if (listener != null) {
						mCache.put(mKey, this);
						listener.onTileAvailable(
								this,
								(mRenderedRect.width() == mPageWidth && mRenderedRect
										.height() == mPageHeight));
					}
					return true;
				}
		}

		/**
		 * Decodes the image at its own size, not the requested one. On failure it returns false,
		 * and the disk thread queues the tile.
		 */
		protected boolean loadFromFile() {
			mBitmap = BitmapFactory.decodeFile(mFileRenderFile
					.getAbsolutePath());
			if (mBitmap != null) {
				mInBitmapRect.set(0, 0, mBitmap.getWidth(),
						mBitmap.getHeight());
				mRendered.set(true);
				PdfTileListener listener = mListener.get();
				if (listener != null) {
					mCache.put(mKey, this);
					listener.onTileAvailable(this, true);
				}
				return true;
			} else {
				if (mBitmap != null)
					mBitmap.recycle();
				mRendered.set(false);
				return false;
			}
		}

		/**
		 * File tiles go to renderToFile, and a non-thumb whose listener is gone is dropped.
		 * Otherwise the tile is cached, allocated, rendered and announced, and a thumb is also
		 * saved to the disk cache. An exception removes the key from the cache, which also flags a
		 * non-thumb as discarded through entryRemoved.
		 */
		protected synchronized int render() {
			if (mDiscarded.get())
				return RENDER_DISCARDED;
			if (mFileRenderFile != null)
				return renderToFile();
			mRendered.set(false);
			try {
				if ((mListener.get() == null && !this.mIsThumb))
					return RENDER_DISCARDED; // no Bitmap render if no
												// listener and not a thumb
				else if (mListener.get() != null) {
					mNewestTileInCache = this;
					mCache.put(mKey, this);
				}
				if (!allocBitmap())
					return RENDER_ALLOC_ERROR;
				if (isRawPageSelected(mRawPageIdx)) {
					mPdfRawPage.getPdfLib().selectPageHint(mRawPageIdx);
				}
				mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmap,
						mPageWidth, mPageHeight, mRenderedRect.left,
						mRenderedRect.top, mRenderedRect.width(),
						mRenderedRect.height());
				// The source rect for draw is the whole bitmap, whose size equals mRenderedRect.
				mInBitmapRect.set(0, 0, mRenderedRect.width(),
						mRenderedRect.height());
				mRendered.set(true);
				PdfTileListener listener = mListener.get();
				if (listener != null)
					listener.onTileAvailable(
							this,
							(mRenderedRect.width() == mPageWidth && mRenderedRect
									.height() == mPageHeight));
				if (this.mIsThumb) {
					mDiskCache.saveTile(mRawPageIdx, mBitmap);
					if (mListener.get() == null)
						this.destroy(); // no listener: keep thumb on disk only
				}
			} catch (Throwable t) {
				mCache.remove(mKey);
				return RENDER_ERROR;
			}
			return RENDER_DONE;
		}

		public void setPrio(int newPrio) {
			this.mPrio = newPrio;
		}

		/**
		 * Moves mRenderedRect without resizing it so its center lies on required's center, then
		 * shifts it back inside the page on each axis. Example: a 1600x1200 window on a 4000x3000
		 * page centered at (3800, 500) first spans 3000..4600 by -100..1100 and is then clamped to
		 * 2400..4000 by 0..1200.
		 */
		public void setupRenderRectForRequired(Rect required) {
			mRendered.set(false);
			// move required to middle of bitmaprect - always in extents

			mRenderedRect.offset(required.centerX() - mRenderedRect.centerX(),
					required.centerY() - mRenderedRect.centerY());
			if (mRenderedRect.left < 0)
				mRenderedRect.offset(-mRenderedRect.left, 0);
			if (mRenderedRect.right > mPageWidth)
				mRenderedRect.offset(mPageWidth - mRenderedRect.right, 0);
			if (mRenderedRect.top < 0)
				mRenderedRect.offset(0, -mRenderedRect.top);
			if (mRenderedRect.bottom > mPageHeight)
				mRenderedRect.offset(0, mPageHeight - mRenderedRect.bottom);
		}

		@Override
		public String toString() {
			return "Tile [mPrio=" + mPrio + ", mIsThumb=" + mIsThumb
					+ ", mRawPageIdx=" + mRawPageIdx + ", mPageWidth="
					+ mPageWidth + ", mPageHeight=" + mPageHeight + "]";
		}

	}

}
