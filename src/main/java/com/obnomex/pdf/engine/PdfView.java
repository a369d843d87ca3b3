/*
 * Shows one PDF page, supplied through a delegate, and turns touch into panning, flinging, pinch
 * zoom and animated double-tap zoom, plus two cut modes where the user marks a rectangle or a
 * freehand outline and exports that area as a bitmap. onTouchEvent feeds a gesture detector and a
 * scale detector. Their callbacks change shared state (pageOffset, zoom, scaleFactor and the cut
 * geometry) and then call postInvalidate. onDraw first lets resetIfNeeded fit the page and set
 * pageBaseRect, then advances auto-zoom and fling animations, draws the page, the gallery overlays
 * and the cut decorations. Gallery rects get the first chance at scroll, fling, tap and
 * double-tap, and the overlay views and icons are static, so every instance shares them.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The view is its own listener for both detectors, for tile arrival and for the cut-overlay
 * buttons, so every input path ends up changing the same fields below.
 */
public final class PdfView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, PdfTileListener, View.OnClickListener {
	
	/**
	 * Values of cutMode: MODE_VIEW allows panning and zooming, while the two cut modes send scroll
	 * input to the selection and make fling, double-tap and pinch do nothing.
	 */
	public static final int MODE_VIEW = 0;
	public static final int MODE_CUT_RECT = 1;
	public static final int MODE_CUT_FREE = 2;
	
	/** assigned via setDelegate */
	private PdfViewDelegate delegate = null;
	
	/** screen density compensation factor */
	private float density = 1.0f;
	/**
	 * Dead zone for getFilteredDx/getFilteredDy: deltas are dropped until their running sum in one
	 * direction reaches this many pixels (10 × density).
	 */
	private float scrollFilterThreshold;
	
	/** time based motion properties */  
	private Scroller scroller;  
  
	/** motion filters */
	private float maxScrollStep;
	/**
	 * Resource integers multiplied by horizontal dpi, so both are page widths in pixels;
	 * resetIfNeeded turns them into the zoom factors maxZoom and doubleTapZoom through
	 * page.getZoomFactor.
	 */
	private float maxZoomWidth = 0;
	private float doubleTapZoomWidth = 0;
	/**
	 * Defaults that hold only until the first resetIfNeeded replaces them with values derived from
	 * the page.
	 */
	private float doubleTapZoom = 2.0f;
	private float maxZoom = 3.0f;
	/**
	 * Screen point kept fixed during an auto-zoom; set by startAutoZoom and read each frame in
	 * onDraw.
	 */
	private float autoZoomFocusX, autoZoomFocusY; //use only with autoZoom
	
	/** Gesture utils */
	private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
	/**
	 * If set, resetIfNeeded lets the tile manager adjust the double-tap zoom for the base page
	 * size.
	 */
	private boolean optimalDoubleTapZoom = false;
	/**
	 * In portrait, skips the fallback to fit-to-height when the width-fitted page is taller than
	 * the view.
	 */
	private boolean portraitFitWidthOnly = false;
	/**
	 * Gates every tap, long-press and two-finger tap that shows or hides the delegate's overlay.
	 */
	private boolean overlayToggleEnabled = true;
    
	/** motion filtering vars */
	private float scrollAccumX = 0.0f;
	/**
	 * Per-axis running sums for the dead-zone filter, clamped to ±scrollFilterThreshold once
	 * crossed. Nothing else resets them, so after the first crossing a delta in the same direction
	 * passes at once, while a reversal must travel twice the threshold first.
	 */
	private float scrollAccumY = 0.0f;
	
	/**
	 * Records which canvas edges the page rect touches, or is centred against, after
	 * applyCanvasBoundsToRect; onScroll uses left/right to let the parent take horizontal swipes,
	 * and onDoubleTap uses all four to snap its zoom focus to an edge.
	 */
	class BoundHits {
		boolean left = false, top = false, right = false, bottom = false;
		
		void clear() {
			left = top = right = bottom = false;
		}
		
		@Override
		public String toString() {
			return "BoundHits [left=" + left + ", top=" + top + ", right="
					+ right + ", bottom=" + bottom + "]";
		}
		
	}
	
	/**
	 * On-screen rectangle of the page at the current effective zoom, in view pixels; when it is
	 * empty, resetIfNeeded refits the page on the next draw.
	 */
	private RectF pageOffset = new RectF();
	/**
	 * When the fitted page is wider than the canvas, true places its left edge at 0 and false
	 * aligns its right edge with the canvas right.
	 */
	private boolean shouldReset = true;
	private BoundHits pageBounds = new BoundHits();
	/**
	 * Page rect at zoom 1 after fitting and clamping; applyScale and onScale rebuild pageOffset's
	 * size by multiplying it by the new zoom.
	 */
	private RectF pageBaseRect = new RectF();//base page area (at zoom0)
	/**
	 * View bounds (0, 0, w, h) saved at the last reset; a mismatch with the measured size triggers
	 * a refit.
	 */
	private Rect canvasRect = new Rect();

	private int cutMode = MODE_VIEW;
	/**
	 * Motion flags passed to page.setZoom and page.draw so the page knows whether zoom and
	 * position are still changing.
	 */
	private boolean scaleInProgress = false;  
	private boolean scrollInProgress = false; 
	private boolean autoScrollInProgress = false; 
	private boolean autoZoomInProgress = false; 
	
  /**
   * Set to 1 by onScaleEnd so the first scroll after a pinch is dropped; the post-decrement in
   * onScroll then lets later scrolls through.
   */
  private int skipScrollCount = 0; 
     

  /**
   * Zero means "no previous focus"; onScale then copies the current focus, so the first pinch step
   * adds no pan.
   */
  private float previousFocusX = 0; 
  private float previousFocusY = 0; 
  private float focusX = 0;  
  private float focusY = 0; 
  /**
   * Committed zoom, which changes only when a pinch or auto-zoom ends; scaleFactor is the live
   * multiplier on top of it, and getCurrScaledZoom gives their product.
   */
  private float zoom = 1.0f;//used for scaling 
  private float scaleFactor = 1.0f; 
  //auto zoom
  private float autoZoomTarget = 1f;
  private long autoZoomStartTime = 0;
  
  /**
   * Decelerate factor 2 maps time t to 1−(1−t)^4, so most of the zoom change happens early.
   */
  private Interpolator interpolator;
  
  
	/**
	 * Instance constructors
	 */
	
	public PdfView(Context context) {
		this(context, null);
	}

  public PdfView(Context context, AttributeSet attrs) {
    this(context, attrs, 0); 
  } 
    
  /**
   * In the layout editor it returns before reading resources or the activity, and onDraw then
   * paints only a placeholder.
   */
  public PdfView(Context context, AttributeSet attrs, int defStyle) { 
    super(context, attrs, defStyle);
    if(isInEditMode())
    	return;
    
    // Scales by horizontal dpi relative to 160: for example, xdpi 320 gives (320+320)/320 = 2.0.
    density = (getResources().getDisplayMetrics().xdpi + getResources().getDisplayMetrics().xdpi) / 320;

    scrollFilterThreshold = 10f * density;
    gestureDetector = new GestureDetector(context, this);
    scaleDetector = new ScaleGestureDetector(context, this);
    setDrawingCacheEnabled(false);
    
    scroller = new Scroller(getContext());  
    maxScrollStep = 40f * density;
    maxZoomWidth = getResources().getInteger(R.integer.pdfMaxZoomPageWidth) * getResources().getDisplayMetrics().xdpi;
    
    doubleTapZoomWidth = getResources().getInteger(R.integer.pdfDoubleTapZoomPageWidth) * getResources().getDisplayMetrics().xdpi;
    
    interpolator = new DecelerateInterpolator(2);
    
  	optimalDoubleTapZoom = getResources().getBoolean(R.integer.pdfOptimalDoubleTapZoom);
  	// The activity's setting wins; any throwable from that call falls back to the resource
  	// default.
  	try{
  		portraitFitWidthOnly = PdfReaderActivity.get().getPdfPortraitFitWidthOnly();
  	} catch(Throwable e) {
  		portraitFitWidthOnly = getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
  	}
  	overlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
	} 

	/**
	 * Touch events
	 */
	private int lastPointerCount = 0;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors decline only if the event goes to super. During a pinch the gesture
		// detector is skipped entirely. When the gesture detector consumes an event while no pinch
		// runs, the && short-circuits and the scale detector is not given that event.
		if (
				(scaleDetector.isInProgress() || !gestureDetector.onTouchEvent(event)) && 
				!scaleDetector.onTouchEvent(event)
				) {
			lastPointerCount = event.getPointerCount();
			return super.onTouchEvent(event);
		}
		
		// On the last finger's release, all per-gesture state is cleared. If the previous event
		// still had two pointers, the second finger lifted just before with no move between, which
		// counts as a two-finger tap unless a real pinch set suppressTap.
		if(event.getPointerCount() == 1) {
	    	switch(event.getActionMasked()) {
	    		case MotionEvent.ACTION_UP:
	    		case MotionEvent.ACTION_CANCEL:
	    		case MotionEvent.ACTION_OUTSIDE:
	    			onAllTouchReleased();
	    			if(lastPointerCount==2 && !suppressTap)
	    				on2FingerTapConfirmed();
	    			else
	    				suppressTap = false;
	    			break;
	    	}
		}
    
		lastPointerCount = event.getPointerCount();
    
		return true;
	}
    
	/**
	 * Set by onScaleEnd when the pinch changed scale by more than 5%; it stops the next two-finger
	 * release from counting as a tap.
	 */
	private boolean suppressTap = false;
	
	/** 
	 * Lockers
	 */
   
	public boolean isViewScaleInProgress() { 
		return scaleInProgress; 
	} 
     
	public boolean isViewScrollInProgress() { 
		return scrollInProgress; 
	} 
     
	public boolean isAutoScrollInProgress() { 
		return autoScrollInProgress; 
	} 
     
	public boolean isAutoZoomInProgress() { 
		return autoZoomInProgress; 
	} 
     
	public boolean isCutModeActive() {
		return (cutMode==MODE_CUT_RECT || cutMode==MODE_CUT_FREE);
	}
	
  /**
   * Utility methods
   */
	
	protected float getFilteredDx(float dx) {
		// Example with a threshold of 10: dx 4 makes the sum 4 and returns 0; dx 7 makes 11, which
		// is clamped to 10, and returns 7; dx 3 then returns 3 right away; dx −5 brings the sum to
		// 5 and returns 0.
		scrollAccumX += dx;
		if(scrollAccumX >= scrollFilterThreshold) {
			scrollAccumX = scrollFilterThreshold;
			return dx;
		}
		else if(scrollAccumX <= -scrollFilterThreshold) {
			scrollAccumX = -scrollFilterThreshold;
			return dx;
		}
		else
			return 0;		
	}
	
	/**
	 * Same rule as getFilteredDx, applied to the vertical axis.
	 */
	protected float getFilteredDy(float dy) {
		scrollAccumY += dy;
		if(scrollAccumY >= scrollFilterThreshold) {
			scrollAccumY = scrollFilterThreshold;
			return dy;
		}
		else if(scrollAccumY <= -scrollFilterThreshold) {
			scrollAccumY = -scrollFilterThreshold;
			return dy;
		}
		else
			return 0;		
	}
	
	
	/**
	 * Lets the parent intercept again and tells galleries that touch ended. In rect cut it drops
	 * the corner grab, so the next drag picks a corner from its start point again. In free cut, a
	 * non-empty path is closed and its bounds become cutRect, which sets the bitmap size and dim
	 * area; cutPathClosed then blocks further drawing.
	 */
	protected void onAllTouchReleased() {
		getParent().requestDisallowInterceptTouchEvent(false);
		scaleInProgress = false;
		scrollInProgress = false;
		richMediaHandleAllTouchReleased();
		if(cutMode==MODE_CUT_RECT) {
			
			cutRectMoved = false;
			activeCornerRect = null;
			
			if(cutModeOverlay != null)
				cutModeOverlay.setVisibility(View.VISIBLE);
		}
		else if(cutMode==MODE_CUT_FREE) {
			
			if(cutPath!=null && !cutPath.isEmpty()) {
				cutPath.close();
				cutRect = new RectF();
				cutPath.computeBounds(cutRect, true);

				cutPathClosed = true;
			
				if(cutModeOverlay != null)
					cutModeOverlay.setVisibility(View.VISIBLE);
			}
		}
		
		postInvalidate();
	}
	
	private float clampZoom(float zoom) {
		// Caps the pinch multiplier so zoom × factor stays at or below maxZoom: with maxZoom 3 and
		// zoom 2, any factor above 1.5 becomes 1.5. There is no lower cap here; getCurrScaledZoom
		// applies it.
		float fillZoom = maxZoom/this.zoom;
		if(zoom > fillZoom)
			return fillZoom;
		else
			return zoom;
	}
	
	/**
	 * Flooring at 1 keeps the page from shrinking below its fitted size: zoom 1 with scaleFactor
	 * 0.8 gives 1.
	 */
	private float getCurrScaledZoom() {
		float result = zoom * scaleFactor;
		return result < 1 ? 1 : result;
	}

	/**
	 * Cut mode logic
	 */
	private static Bitmap rectCutIcon;
	private static Bitmap freeCutIcon;
	/**
	 * Shared by every PdfView. setupCutOptBtns fills the view fields once, and resetStatics clears
	 * them so the next setup looks them up again.
	 */
	private static ViewGroup cutModeOverlay;
	private static View closeButton, bookmarksButton, copyShareButton;
	private RectF cancelButtonRect;
	/**
	 * Starts as an empty rect, so contains() is false and no tap counts as cancel until
	 * drawCutModeButtons has run once.
	 */
	private RectF cancelRegion = new RectF(-1, -1, -1, -1);
	
	public static void resetStatics() {
		cutModeOverlay = null;
		closeButton = null;
		bookmarksButton = null;
		copyShareButton = null;
	}
	
	/**
	 * Draws the pulsing rectCut or freeCut icon, which also serves as cancel button
	 * @param canvas
	 */
	private void drawCutModeButtons(Canvas canvas, boolean rectCut) {
		if(rectCutIcon==null)
			rectCutIcon = BitmapFactory.decodeResource(getResources(), R.drawable.btn_pdf_rectcut_rr);
		if(freeCutIcon==null)
			freeCutIcon = BitmapFactory.decodeResource(getResources(), R.drawable.btn_pdf_freecut_rr);
		
		if(cancelButtonRect==null) {
			float cancelButtonSize = (float)(getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeCancelRectWidth) >> 1);
			cancelButtonRect = new RectF(-cancelButtonSize, -cancelButtonSize, cancelButtonSize, cancelButtonSize);
			cancelRegion = new RectF(canvas.getWidth() - (3.4f*cancelButtonSize), 0, canvas.getWidth(), (3.4f*cancelButtonSize));
		}
		
		canvas.save();
		
		canvas.translate(canvas.getWidth() - (.8f * cancelButtonRect.width()), .8f * cancelButtonRect.height());
		float scale = 1 + ((System.currentTimeMillis() % 1000)*.2f)/(float)1000; 
		canvas.scale(scale, scale);
		
		Bitmap btmp = rectCut ? rectCutIcon : freeCutIcon;
		bitmapSourceRect.set(0, 0, btmp.getWidth(), btmp.getHeight());
		
		canvas.drawBitmap(btmp, bitmapSourceRect, cancelButtonRect, null);

        canvas.restore();
        
        postInvalidateDelayed(10);
	}
	
	/**
	 * Selection in view coordinates: the movable rectangle in rect cut, or the bounds of the
	 * closed path in free cut.
	 */
	private RectF cutRect;
	/**
	 * Touch areas centred on each cutRect corner; activeCornerRect is the corner grabbed in the
	 * current gesture, and null means none has been chosen yet or the body is being dragged.
	 */
	private RectF topLeftCornerRect, topRightCornerRect, bottomLeftCornerRect, bottomRightCornerRect, activeCornerRect;
	private static Paint dimPaint;
	private static Bitmap cutCornerIcon;
	private static Paint cutRectBorderPaint;
	private Rect cutRectBounds = new Rect();
	private Rect bitmapSourceRect = new Rect();
	private Path cutPath = new Path();
	/**
	 * Set when a drag moves the whole rect, so corners can't be grabbed for the rest of that
	 * gesture.
	 */
	private boolean cutRectMoved = false;
	private boolean cutPathClosed = false;
	private static Paint outlinePaint = new Paint();
	/**
	 * Last exported selection, filled by the copy/share and bookmarks buttons.
	 */
	Bitmap cutBitmap = null;
	private static Path clipPath = new Path();

	static {
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(4f);
		outlinePaint.setColor(Color.YELLOW);
		
		dimPaint = new Paint();
		dimPaint.setColor(Color.BLACK);
		dimPaint.setStyle(Paint.Style.FILL);
		dimPaint.setAlpha(128);
		
		cutRectBorderPaint = new Paint();
		cutRectBorderPaint.setStyle(Paint.Style.STROKE);
		cutRectBorderPaint.setStrokeWidth(2f);
		cutRectBorderPaint.setColor(Color.GRAY);
	}

	/**
	 * Draws transparent rectangle over the unselected portion of the page,
	 * border-rectangle and 4 corner bitmaps
	 * @param canvas
	 */
	private void drawCutRectHandles(Canvas canvas) {
		
		// The first draw creates a square half the canvas width, centred. On a 1080×1920 canvas
		// that is 540 px, placed at x 270..810 and y 690..1230.
		if(cutRect == null) {
			int minDiff = canvas.getWidth()>>1;
			cutRect = new RectF(0, 0, minDiff, minDiff);
			minDiff = minDiff>>1;
			cutRect.offsetTo(minDiff, (canvas.getHeight()>>1) - minDiff);
			
			int touchAreaSize = getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeRectCornerWidth)>>1;
			float cornerSize = touchAreaSize;
			topLeftCornerRect = new RectF(cutRect.left-cornerSize, cutRect.top-cornerSize, cutRect.left+cornerSize, cutRect.top+cornerSize);
			topRightCornerRect = new RectF(cutRect.right-cornerSize, cutRect.top-cornerSize, cutRect.right+cornerSize, cutRect.top+cornerSize);
			
			bottomLeftCornerRect = new RectF(cutRect.left-cornerSize, cutRect.bottom-cornerSize, cutRect.left+cornerSize, cutRect.bottom+cornerSize);
			bottomRightCornerRect = new RectF(cutRect.right-cornerSize, cutRect.bottom-cornerSize, cutRect.right+cornerSize, cutRect.bottom+cornerSize);
		}
		
		if(cutCornerIcon==null)
			cutCornerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_cut_rect_corner);
		
		canvas.save();
		
		// Clipped to the page area so the dimming doesn't cover anything outside canvasRect.
		canvas.clipRect(canvasRect);
		
		cutRectBounds.set((int)cutRect.left, (int)cutRect.top, (int)cutRect.right, (int)cutRect.bottom);
		drawOutsideRect(canvas, cutRectBounds, dimPaint);
		canvas.drawRect(cutRect, cutRectBorderPaint);
		
		// Half the icon size, so each corner bitmap is centred on its corner.
		int cornerXoffset = cutCornerIcon.getWidth()>>1;
		int cornerYoffset = cutCornerIcon.getHeight()>>1;
		
		canvas.drawBitmap(cutCornerIcon, cutRect.left-cornerXoffset, cutRect.top-cornerYoffset, null);
		canvas.drawBitmap(cutCornerIcon, cutRect.right-cornerXoffset, cutRect.top-cornerYoffset, null);
		canvas.drawBitmap(cutCornerIcon, cutRect.right-cornerXoffset, cutRect.bottom-cornerYoffset, null);
		canvas.drawBitmap(cutCornerIcon, cutRect.left-cornerXoffset, cutRect.bottom-cornerYoffset, null);
		
		canvas.restore();
	}
	
	/**
	 * Four non-overlapping bands (full-width top and bottom, then left and right between them)
	 * cover everything outside inside without dimming any pixel twice.
	 */
	private void drawOutsideRect(Canvas canvas, Rect inside, Paint dimPaint) {
		canvas.save();

		//top
		canvas.drawRect(0, 0, canvas.getWidth(), inside.top, dimPaint);
		//bottom
		canvas.drawRect(0, inside.bottom, canvas.getWidth(), canvas.getHeight(), dimPaint);
		//left
		canvas.drawRect(0, inside.top, inside.left, inside.bottom, dimPaint);
		//right
		canvas.drawRect(inside.right, inside.top, canvas.getWidth(), inside.bottom, dimPaint);
		
		canvas.restore();
	}

	public boolean on2FingerTapConfirmed() {
		Log.i("PdfViewTouch", "on2FingerTapConfirmed()");
		// The activity may consume the gesture. Otherwise, in view mode, it toggles the overlay;
		// this needs a delegate to be set.
		if(PdfReaderActivity.get().pdfView2FingerTapOverride(PdfView.this))
			return true;
		
		//nothing happens at cut mode
		if(cutMode != MODE_VIEW)
			return true;
		
		if(overlayToggleEnabled) {
			if(delegate.isOverlayShown())
				delegate.hideOverlay();
			else
				delegate.showOverlay();
		}
		
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		
		// In rect cut only the cancel region reacts, and it leaves cut mode. In free cut, a first
		// cancel tap after the path closed clears it so the user can draw again, and a cancel tap
		// on an open path leaves cut mode.
		switch(cutMode) {
		
			case MODE_CUT_RECT:
				
				if(cancelRegion.contains(event.getX(), event.getY()))
					exitCutMode();
				
				return true;
			
			case MODE_CUT_FREE:
				
				if(cancelRegion.contains(event.getX(), event.getY())) {
					if(cutPathClosed) {
						cutPathClosed = false;
						cutPath.reset();
						
						if(cutModeOverlay != null)
							cutModeOverlay.setVisibility(View.INVISIBLE);
						
						postInvalidate();
					} else
						exitCutMode();
				}
				
				return true;
				
			case MODE_VIEW:
				break;
				
		default:
			return true;
		}
		
		// In view mode a tap with the overlay shown only hides it; otherwise galleries and media
		// get the tap first, and only an unhandled tap shows the overlay.
		if(overlayToggleEnabled && delegate.isOverlayShown())
			delegate.hideOverlay();
		else {
			
			if(richMediaHandleOnSingleTapConfirmed(event))
				return true;
			
			if(overlayToggleEnabled)
				delegate.showOverlay();
		}
		
		return true;
	}

	/**
	 * Clears the selection, hides the overlay, returns to view mode and tells the activity the cut
	 * is over.
	 */
	private void exitCutMode() {
		cutRect = null;
		if(cutModeOverlay != null)
			cutModeOverlay.setVisibility(View.INVISIBLE);
		cutMode = MODE_VIEW;
		
		//repaint
		postInvalidate();
		PdfReaderActivity.get().onPdfViewCutModeFinished();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {/* unused */}

	
	@Override
    public boolean onDown(MotionEvent event) {
		// Clearing the flag stops onDraw from reading the scroller, so a touch halts a running
		// fling; the view also claims the touch stream from its parent.
		autoScrollInProgress = false;
		getParent().requestDisallowInterceptTouchEvent(true);
		
		if(cutModeOverlay!=null && !cancelRegion.contains(event.getX(), event.getY()))
			cutModeOverlay.setVisibility(View.INVISIBLE);
		
      return false;
    }
	
	// GESTURES 
	@Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		
		// Filtering runs before the mode switch, so cut-mode drags are subject to the same dead
		// zone.
		float dx = getFilteredDx(distanceX);
		float dy = getFilteredDy(distanceY);
		
		
		switch(cutMode) {
		
			case MODE_CUT_RECT: {
				getParent().requestDisallowInterceptTouchEvent(true);
				if(cutRect==null)
					return true;
				
				// A corner is picked only at gesture start, when no corner is active and the rect
				// hasn't moved, and only if the down point e1 lies in its area; that corner then
				// takes every delta until release. Its edges move opposite to the scroll distance,
				// so they follow the finger.
				if(!cutRectMoved && (activeCornerRect==topLeftCornerRect || (activeCornerRect==null && topLeftCornerRect.contains(e1.getX(), e1.getY())))) {
					activeCornerRect = topLeftCornerRect;
					cutRect.left -= dx;
					cutRect.top -= dy;
					activeCornerRect.offset(-dx, -dy);
					
					// If the dragged corner's area overlaps another corner's, that corner's edges
					// also move and the grab passes to it. intersect also shrinks the calling rect
					// to the overlap, but assureCutRectInCanvasBounds rebuilds all four corner
					// areas right after.
					if(topLeftCornerRect.intersect(bottomRightCornerRect)) {
						cutRect.right -= dx;
						cutRect.bottom -= dy;
						activeCornerRect = bottomRightCornerRect;
					}
					else if(topLeftCornerRect.intersect(topRightCornerRect)) {
						cutRect.right -= dx;
						cutRect.top -= dy;
						activeCornerRect = topRightCornerRect;
					}
					else if(topLeftCornerRect.intersect(bottomLeftCornerRect)) {
						cutRect.left -= dx;
						cutRect.bottom -= dy;
						activeCornerRect = bottomLeftCornerRect;
					}
					
					assureCutRectInCanvasBounds();
					postInvalidate();
					return true;
				} else if(!cutRectMoved && (activeCornerRect==topRightCornerRect || (activeCornerRect==null && topRightCornerRect.contains(e1.getX(), e1.getY())))) {
					activeCornerRect = topRightCornerRect;
					cutRect.right -= dx;
					cutRect.top -= dy;
					activeCornerRect.offset(-dx, -dy);
					
					if(topRightCornerRect.intersect(bottomLeftCornerRect)) {
						cutRect.left -= dx;
						cutRect.bottom -= dy;
						activeCornerRect = bottomLeftCornerRect;
					}
					else if(topRightCornerRect.intersect(bottomRightCornerRect)) {
						cutRect.right -= dx;
						cutRect.bottom -= dy;
						activeCornerRect = bottomRightCornerRect;
					}
					else if(topRightCornerRect.intersect(topLeftCornerRect)) {
						cutRect.left -= dx;
						cutRect.top -= dy;
						activeCornerRect = topLeftCornerRect;
					}
					
					assureCutRectInCanvasBounds();
					postInvalidate();
					return true;
				} else if(!cutRectMoved && (activeCornerRect==bottomRightCornerRect || (activeCornerRect==null && bottomRightCornerRect.contains(e1.getX(), e1.getY())))) {
					activeCornerRect = bottomRightCornerRect;
					cutRect.right -= dx;
					cutRect.bottom -= dy;
					activeCornerRect.offset(-dx, -dy);
					
					if(bottomRightCornerRect.intersect(topLeftCornerRect)) {
						cutRect.left -= dx;
						cutRect.top -= dy;
						activeCornerRect = topLeftCornerRect;
					}
					else if(bottomRightCornerRect.intersect(bottomLeftCornerRect)) {
						cutRect.left -= dx;
						cutRect.bottom -= dy;
						activeCornerRect = bottomLeftCornerRect;
					}
					else if(bottomRightCornerRect.intersect(topRightCornerRect)) {
						cutRect.right -= dx;
						cutRect.top -= dy;
						activeCornerRect = topRightCornerRect;
					}
					
					assureCutRectInCanvasBounds();
					postInvalidate();
					return true;
				} else if(!cutRectMoved && (activeCornerRect==bottomLeftCornerRect || (activeCornerRect==null && bottomLeftCornerRect.contains(e1.getX(), e1.getY())))) {
					activeCornerRect = bottomLeftCornerRect;
					cutRect.left -= dx;
					cutRect.bottom -= dy;
					activeCornerRect.offset(-dx, -dy);
					
					if(bottomLeftCornerRect.intersect(topRightCornerRect)) {
						cutRect.right -= dx;
						cutRect.top -= dy;
						activeCornerRect = topRightCornerRect;
					}
					else if(bottomLeftCornerRect.intersect(topLeftCornerRect)) {
						cutRect.left -= dx;
						cutRect.top -= dy;
						activeCornerRect = topLeftCornerRect;
					}
					else if(bottomLeftCornerRect.intersect(bottomRightCornerRect)) {
						cutRect.right -= dx;
						cutRect.bottom -= dy;
						activeCornerRect = bottomRightCornerRect;
					}
					
					assureCutRectInCanvasBounds();
					postInvalidate();
					return true;
				}
				
				// No corner grabbed, so the whole rect follows the finger, and cutRectMoved keeps
				// corners out of this gesture.
				if(cutRect != null && activeCornerRect==null) {
					cutRect.offset(-dx, -dy);
					
					cutRectMoved = true;
					
					assureCutRectInCanvasBounds();
				}
				
				postInvalidate();
				
				return true;
			}
		
			// e1 anchors the path on the first scroll, and each later scroll adds a straight
			// segment to the current finger point e2; nothing is added once the path has been
			// closed.
			case MODE_CUT_FREE: {
				
				if(cutPathClosed)
					return true;
				
				//init first point if not yet established
				if(cutPath.isEmpty())
					cutPath.moveTo(e1.getX(), e1.getY());
				cutPath.lineTo(e2.getX(), e2.getY());
				postInvalidate();
				
				return true;
			}
			
			case MODE_VIEW:
				
				break;
			
			default:
				
				return true;
		}
		
		// Post-decrement: a value of 1 skips exactly one scroll and leaves 0 or below, which lets
		// every later scroll through.
		if(skipScrollCount-- > 0) {
			return true;
		}
		
		//maximum scroll step filter
		if(dx > maxScrollStep) {
			dx = maxScrollStep;
		}
		if(dx < -maxScrollStep) {
			dx = -maxScrollStep;
		}
		
		if(dy > maxScrollStep) {
			dy = maxScrollStep;
		}
		if(dy < -maxScrollStep) {
			dy = -maxScrollStep;
		}
		
		
		// A gallery that takes the scroll keeps the parent from intercepting, and the page doesn't
		// move.
		if(richMediaHandleOnScroll(e1, e2, dx, dy)) {
			getParent().requestDisallowInterceptTouchEvent(true);
			postInvalidate();
			return true;
		}

		//using non-tracked scroll position to check for view edges
		scrollInProgress = true;
		
		// Moves the page with the finger, then clamps it back to the canvas; the clamp also
		// records the edges it hit.
		pageOffset.offset(-dx, -dy);
		applyCanvasBoundsToRect(pageOffset, pageBounds);
		

		// At a horizontal edge, pushing further outward (dx < 0 against the left edge, dx > 0
		// against the right) returns the stream to the parent so it can swipe pages. A page not at
		// either edge keeps the parent out.
		if(pageBounds.right || pageBounds.left) {
			
			scrollInProgress = false;
			
			//precheck, if scroll is possible to that side
			if(pageBounds.left && dx < 0 || pageBounds.right && dx > 0) {
				getParent().requestDisallowInterceptTouchEvent(false);
				postInvalidate();
				return false;//swipe to next page
			}
			
		}
		else {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		
		postInvalidate();
		return false;
	}

	/**
	 * The animation lasts 600 ms: 300 ms after start this returns 0.5, and it is held at 1 from
	 * then on.
	 */
	public float getAutoZoomAnimTimeFrac() {
		if(!autoZoomInProgress)
			return 0;
		//AUTOZOOM  
    	long currTime = System.currentTimeMillis(); 
      float timeFrac = (currTime - autoZoomStartTime)/600f;
      if(timeFrac > 1) 
      	timeFrac = 1; 
      return timeFrac;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// Order matters: the reset sets pageOffset, then auto-zoom and fling update it before the
		// page is drawn. Galleries that aren't fullscreen are drawn inside the page translation so
		// they move with it; fullscreen ones are drawn after the restore in screen coordinates,
		// and cut decorations go on top.
		super.onDraw(canvas);
		
		if(isInEditMode()) {
			Paint p = new Paint();
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(2f);
			p.setColor(Color.RED);
			RectF rect = new RectF(canvas.getClipBounds());
			

			canvas.drawRect(rect, p);
			canvas.drawLine(0, 0, rect.right, rect.bottom, p);
			canvas.drawLine(rect.right, 0, 0, rect.bottom, p);
			
			p.setColor(Color.YELLOW);
			canvas.drawText(PdfView.class.getName(), rect.left+10, rect.centerY(), p);
			
			return;
		}
		
    if(delegate == null)//not yet initialized
    	return;
    
    // Keeps a global fullscreen gallery registered on the current page and repaints once a second
    // while it exists.
    if(delegate.isCurrentPage() && GalleryRect.getCurrActiveFullscreenGallery() != null) {
    	addActiveGalleryRect(GalleryRect.getCurrActiveFullscreenGallery());
    	postInvalidateDelayed(1000);
    }
    
    // The button views are static and shared, so the current page binds their clicks to itself on
    // each draw.
    if(delegate.isCurrentPage()) {
    	if(copyShareButton!=null)
    		copyShareButton.setOnClickListener(this);
    	
    	if(bookmarksButton!=null)
    		bookmarksButton.setOnClickListener(this);
    	
    	if(closeButton!=null)
    		closeButton.setOnClickListener(this);
    }
    
		
		if(delegate == null)//not yet initialized
			return;
    
		resetIfNeeded(canvas);

    if(autoZoomInProgress) {
    	
    	// Converts the absolute target into a multiplier of the committed zoom. From zoom 1 to 2
    	// at timeFrac 0.5 the eased value is 0.9375, so the factor is 1.9375. At timeFrac 1 the
    	// product becomes the new zoom and scaleFactor goes back to 1.
    	float targetZoom = autoZoomTarget / zoom;
    	
    	float timeFrac = getAutoZoomAnimTimeFrac();
      
    	//update zoom
    	applyScale(1 + (targetZoom-1)*interpolator.getInterpolation(timeFrac), autoZoomFocusX, autoZoomFocusY);
			if(timeFrac == 1) {
				zoom = getCurrScaledZoom();
				scaleFactor = 1.0f;
				autoZoomInProgress = false;
			}
    	postInvalidateDelayed(10);
    }
	
		
	// The scroller's current position becomes the page's top-left corner, and the bounds clamp can
	// still pull it back; a 10 ms repost keeps the fling going until the scroller finishes.
	if (autoScrollInProgress) {
		scroller.computeScrollOffset();
		pageOffset.offsetTo(scroller.getCurrX(), scroller.getCurrY());
		
		applyCanvasBoundsToRect(pageOffset, pageBounds);
		
		if (scroller.isFinished()) {
			autoScrollInProgress = false;
		}
		postInvalidateDelayed(10);
	}
     
    PdfViewPage page = delegate.getPage();
    
    delegate.getTileManager();
    // The second argument is true only when no zoom change is under way.
    page.setZoom(
    		getCurrScaledZoom(), 
    		!scaleInProgress && !autoZoomInProgress && scaleFactor == 1);
    
    
    canvas.save();
    canvas.translate(pageOffset.left, pageOffset.top);
    page.draw(
    		canvas, 
    		this, delegate.isCurrentPage(), 
    		scrollInProgress || scaleInProgress || autoScrollInProgress || autoZoomInProgress);
    
    boolean hasAnimation = false;
    
    for(GalleryRect rect : galleryRects)
    	if(!rect.isFullscreen() && rect.draw(canvas, this))
    		hasAnimation = true;
    
    canvas.restore();
    
    for(GalleryRect rect : galleryRects)
    	if(rect.isFullscreen() && rect.draw(canvas, this))
    		hasAnimation = true;
    
    if(scaleInProgress || hasAnimation)
    	postInvalidateDelayed(10);
    
    switch(cutMode) {
    
    case MODE_CUT_RECT:
			drawCutRectHandles(canvas);
			drawCutModeButtons(canvas, true);
			break;
			
    case MODE_CUT_FREE:

			// An open path is drawn as a yellow outline. A closed path dims everything outside its
			// bounds, then, clipped to those bounds, fills the inverse of the path, so only the
			// enclosed area stays undimmed.
			if(cutPath!=null && !cutPath.isEmpty()) {
				canvas.save();
				
				if(cutPathClosed) {
					canvas.clipRect(canvasRect);
					cutRectBounds.set((int)cutRect.left, (int)cutRect.top, (int)cutRect.right, (int)cutRect.bottom);
					drawOutsideRect(canvas, cutRectBounds, dimPaint);
					
					clipPath.set(cutPath);
					clipPath.setFillType(Path.FillType.INVERSE_WINDING);
					canvas.clipRect(cutRectBounds);
					canvas.drawPath(clipPath, dimPaint);
				} else
					canvas.drawPath(cutPath, outlinePaint);
				
				canvas.restore();
			}
			
			drawCutModeButtons(canvas, false);
			break;
    }
    

	}
	
	
	public Rect getCanvasRect() {
    return canvasRect;
  }
  
	private Path clipScratchPath = new Path();

	/**
	 * Makes a bitmap the size of cutRect and translates so the selection's top-left maps to (0,0);
	 * the page and every gallery rect are then drawn as in onDraw, with the page treated as
	 * current and not moving. Any throwable (a zero-size or null selection, a failed allocation)
	 * gives null.
	 */
	public Bitmap obtainCutRectBitmap() {
		
		try {
			Bitmap bitmap;
			Canvas cutCanvas;
			
			switch(cutMode) {
			
			case MODE_CUT_RECT:
				bitmap = Bitmap.createBitmap((int)cutRect.width(), (int)cutRect.height(), Bitmap.Config.ARGB_8888);
				
				cutCanvas = new Canvas(bitmap);
				
				cutCanvas.translate(-cutRect.left, -cutRect.top);
				cutCanvas.translate(pageOffset.left, pageOffset.top);
				
				delegate.getPage().draw(cutCanvas, this, true, false);
				
				for(GalleryRect rect : galleryRects)
			  	rect.draw(cutCanvas, this);
			  
				return bitmap;
				
			case MODE_CUT_FREE:
				
				bitmap = Bitmap.createBitmap((int)cutRect.width(), (int)cutRect.height(), Bitmap.Config.ARGB_8888);
				
				cutCanvas = new Canvas(bitmap);
				
				cutCanvas.translate(-cutRect.left, -cutRect.top);
				cutCanvas.translate(pageOffset.left, pageOffset.top);
				
				// The path is in view coordinates, but the canvas has already been shifted by
				// pageOffset, so shifting the path back by −pageOffset puts the clip on the same
				// screen pixels.
				cutPath.offset(-pageOffset.left, -pageOffset.top, clipScratchPath);
				cutCanvas.clipPath(clipScratchPath, Region.Op.INTERSECT);
				
				delegate.getPage().draw(cutCanvas, this, true, false);
				
				for(GalleryRect rect : galleryRects)
			  	rect.draw(cutCanvas, this);
			  
			  return bitmap;
				
				default:
					return null;
			}
			
			
	  
		}
		catch(Throwable e) {
			// failed bitmap creation or drawing yields no cut bitmap
		}
		
		return null;
	}
	
	/**
	 * If the page fits in a dimension, it is centred, and the shift that was needed sets the
	 * flags: with canvas centre 500 and page centre 520 the shift is −20, so only left is set. A
	 * shift within ±1 sets both. If the page is larger, any edge that has come inside the canvas
	 * by more than 1 px is snapped back to the canvas edge and flagged.
	 */
	protected void applyCanvasBoundsToRect(RectF rectF, BoundHits boundHits) {
		
		boundHits.clear();
		
		if(rectF.width() <= canvasRect.width()) {
				int rightShift = canvasRect.centerX() - (int)Math.floor(rectF.centerX());
			rectF.offset(rightShift, 0);
			
			boundHits.left = rightShift <= 1;
			boundHits.right = rightShift >= -1;
		}
		else {
			if(rectF.left >= canvasRect.left - 1) {
				rectF.offset(canvasRect.left - rectF.left, 0);
				boundHits.left = true;
			}
			if(rectF.right <= canvasRect.right + 1) {
				rectF.offset(canvasRect.right - rectF.right, 0);
				boundHits.right = true;
			}
		}
		
		if(rectF.height() <= canvasRect.height()) {
			
			int downShift = canvasRect.centerY() - (int)Math.floor(rectF.centerY());
			rectF.offset(0, downShift);

			boundHits.top = downShift <= 1;
			boundHits.bottom = downShift >= -1;
		}
		else {
			if(rectF.top >= canvasRect.top - 1) {
				rectF.offset(0, canvasRect.top - rectF.top);
				boundHits.top = true;
			}
			if(rectF.bottom <= canvasRect.bottom + 1) {
				rectF.offset(0, canvasRect.bottom - rectF.bottom);
				boundHits.bottom = true;
			}
		}
		
	}
	
	
	/**
	 * Keeps the page point under the focus fixed. The focus distance from the page corner is
	 * divided by the old zoom and multiplied by the new one. Example: left 0, focus 300, zoom 1 to
	 * 2 gives a new left of 300 − 600 = −300. The size is rebuilt from pageBaseRect each call, so
	 * factors don't add up across frames.
	 */
	public void applyScale(float factor, float focusX, float focusY) {
		
		float currZoom = getCurrScaledZoom();
		
		scaleFactor = factor;
		
		float focusDx = focusX - pageOffset.left;
		float focusDy = focusY - pageOffset.top;
		
		float nextZoom = getCurrScaledZoom();//now includes new scaleFactor
		
		pageOffset.left = pageBaseRect.left * nextZoom;
		pageOffset.top = pageBaseRect.top * nextZoom;
		pageOffset.right = pageBaseRect.right * nextZoom;
		pageOffset.bottom = pageBaseRect.bottom * nextZoom;
		
		pageOffset.offsetTo(
				focusX - (focusDx/currZoom)*nextZoom,
				focusY - (focusDy/currZoom)*nextZoom);

		applyCanvasBoundsToRect(pageOffset, pageBounds);
	}
	
	/**
	 * Applies required offset to bring cutRect back to canvasRect
	 * Uses pdfOverlayCutModeRectCornerWidth to rebuild the corner touch areas
	 */
	public void assureCutRectInCanvasBounds() {
		
		if(canvasRect==null)
			return;
		
		if(cutRect.width() > canvasRect.width())
			cutRect.right = cutRect.left + canvasRect.width();
		
		if(cutRect.height() > canvasRect.height())
			cutRect.bottom = cutRect.top + canvasRect.height();
		
		if(cutRect.right > canvasRect.right)
			cutRect.offset(canvasRect.right-cutRect.right, 0);
		
		if(cutRect.top < canvasRect.top)
			cutRect.offset(0, canvasRect.top-cutRect.top);
		
		if(cutRect.left < canvasRect.left)
			cutRect.offset(canvasRect.left-cutRect.left, 0);
		
		if(cutRect.bottom > canvasRect.bottom)
			cutRect.offset(0, canvasRect.bottom-cutRect.bottom);
		
		int touchAreaSize = getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeRectCornerWidth)>>1;
		float cornerSize = touchAreaSize;
		topLeftCornerRect.set(cutRect.left-cornerSize, cutRect.top-cornerSize, cutRect.left+cornerSize, cutRect.top+cornerSize);
		topRightCornerRect.set(cutRect.right-cornerSize, cutRect.top-cornerSize, cutRect.right+cornerSize, cutRect.top+cornerSize);
		
		bottomLeftCornerRect.set(cutRect.left-cornerSize, cutRect.bottom-cornerSize, cutRect.left+cornerSize, cutRect.bottom+cornerSize);
		bottomRightCornerRect.set(cutRect.right-cornerSize, cutRect.bottom-cornerSize, cutRect.right+cornerSize, cutRect.bottom+cornerSize);

	}
	
	
	/**
	 * Delegates drawing of rich media decorations to the reader activity.
	 */
	public void drawRichMediaRectDecoration(Canvas canvas, PdfMedia.PdfMediaItem item, RectF rect, float density) {

		PdfReaderActivity.get().drawRichMediaRectDecoration(canvas, item, rect, density);
	}
	

	@Override
	public void onLongPress(MotionEvent event) {
		// Same overlay toggle as the two-finger tap, behind the activity override and the
		// view-mode check.
		if(PdfReaderActivity.get().pdfViewLongPressOverride(PdfView.this))
			return;
		
		//nothing happens at cut mode
		if(cutMode != MODE_VIEW)
			return;
		
		if(!overlayToggleEnabled)
			return;
		
		if(delegate.isOverlayShown())
			delegate.hideOverlay();
		else
			delegate.showOverlay();
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		switch(cutMode) {
		
			case MODE_VIEW:
				break;
			
			default:
				//ignore fling at cut mode
				return true;
		}
		
		// A gallery that takes the fling stops the page from being flung.
		if(richMediaHandleOnFling(e1, e2, velocityX, velocityY)) {
			postInvalidate();
			return true;
		}
		
		autoScrollInProgress = true;
		float limitX = velocityX;
		float limitY = velocityY;
    // Direction lock: a velocity more than three times the other drops the weaker axis. For
    // example, vx 3000 and vy 500 give 3000 > 1500, so vy becomes 0.
    if (Math.abs(velocityX) > Math.abs(velocityY * 3)) {
      limitY = 0.0f;
    }
    if (Math.abs(velocityY) > Math.abs(velocityX * 3)) {
      limitX = 0.0f;
    }
    
    // Positions are rounded to int. The left and top edges may travel from 0 down to canvas size
    // minus page size, the most the page can be moved while still covering the canvas.
    scroller.fling(
          (int)(pageOffset.left + 0.5f), (int)(pageOffset.top + 0.5f), 
          (int)limitX, (int)limitY, 
          (int)(canvasRect.right - pageOffset.width() + 0.5f), 0, (int)(canvasRect.bottom - pageOffset.height() + 0.5f), 0);

			postInvalidate();
			return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		
		switch(cutMode) {
		
			case MODE_VIEW:
				break;
			
			default:
				//ignore at cut mode
				return true;
		}
		
		if(richMediaHandleOnDoubleTap(e)) {
			postInvalidate();
			return true;
		}
		
		// A double tap during a running zoom animation is consumed without starting another.
		if(autoZoomInProgress) {
			return true;
		}
		
		// Toggles between fit (1.0) and doubleTapZoom, where any zoom at or above doubleTapZoom
		// counts as zoomed in.
		if(zoom >= doubleTapZoom)
			startAutoZoom(1.0f, e.getX(), e.getY());
		else {
			//support edge areas
			float x = e.getX(), y = e.getY();
			
			// A tap in the outer 20% on a side where the page already touches the edge moves the
			// focus onto that edge, so the edge stays put while zooming. On a 1000 px canvas with
			// left flagged, x 150 becomes 0.
			if(pageBounds.left && x < canvasRect.width()*0.2f)
				x = 0;
			
			if(pageBounds.right && x > canvasRect.width() - canvasRect.width()*0.2f)
				x = canvasRect.width();
			
			if(pageBounds.top && y < canvasRect.height()*0.2f)
				y = 0;
			
			if(pageBounds.bottom && y > canvasRect.height() - canvasRect.height()*0.2f)
				y = canvasRect.height();
			
			startAutoZoom(doubleTapZoom, x, y);
		}

		return true;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		//unused
		return false;
	}
	
	
  
  @Override
  public boolean onScale(ScaleGestureDetector detector) {
	  
	  // In cut modes pinch is ignored.
	  switch(cutMode) {
	  	case MODE_VIEW:
	  		break;
	  	default:
	  		return false;
	  }
	  
		// The focus movement since the last event pans the page, so a pinch can also drag. Because
		// onScale returns false, the detector keeps measuring from the last handled event, so
		// getScaleFactor is taken as the multiplier relative to the committed zoom.
		if (detector.isInProgress()) {
			previousFocusX = focusX;
      previousFocusY = focusY;
      
			focusX = detector.getFocusX();
			focusY = detector.getFocusY();
			
			// Zero means the focus was just reset, so the first step gets no drag jump.
			if (previousFocusX == 0.0f) {
        previousFocusX = focusX;
      }
			if (previousFocusY == 0.0f) {
        previousFocusY = focusY;
      }
			
      // handle user-drag 
      pageOffset.offset(focusX - previousFocusX, focusY - previousFocusY);
      
			float currZoom = getCurrScaledZoom();
			
			//set dZoom
			scaleFactor = clampZoom(detector.getScaleFactor());
      
			float focusDx = focusX - pageOffset.left;
			float focusDy = focusY - pageOffset.top;
      
			float nextZoom = getCurrScaledZoom();//now includes scaleFactor
      
			pageOffset.left = pageBaseRect.left * nextZoom;
			pageOffset.top = pageBaseRect.top * nextZoom;
			pageOffset.right = pageBaseRect.right * nextZoom;
			pageOffset.bottom = pageBaseRect.bottom * nextZoom;
			
			pageOffset.offsetTo(
					focusX - (focusDx/currZoom)*nextZoom,
					focusY - (focusDy/currZoom)*nextZoom);
			
			applyCanvasBoundsToRect(pageOffset, pageBounds);
			
		}
		return false;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		
		// Returning false in cut mode stops the detector from starting a scale gesture.
		if(cutMode != MODE_VIEW)
			return false;
		
		
		getParent().requestDisallowInterceptTouchEvent(true);
		
		this.scaleInProgress = true;
		if(detector.isInProgress()) {
			focusX = detector.getFocusX();
			
			focusY = detector.getFocusY();
			
			previousFocusX = focusX; 
          previousFocusY = focusY; 
			
			scaleFactor = detector.getScaleFactor();
			
		}
		postInvalidate();
		return true;
	}
	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	  
	  
		// These are cleared before the mode check, so the scroll skip also applies after a pinch
		// that began in cut mode.
		scaleInProgress = false;
		skipScrollCount = 1;

		if(cutMode != MODE_VIEW)
			return;
		
		// A pinch that changed scale by more than 5% (for example 1.1, but not 1.04) isn't later
		// taken as a two-finger tap.
		if(Math.abs(1.0f - scaleFactor) > 0.05f) {
			suppressTap  = true;
		}
		
		// Commits the product as the new zoom and clears the focus, so the next pinch starts
		// without a pan jump.
		zoom = getCurrScaledZoom();
    scaleFactor = 1.0f; 
    
		//nullify focus in new scale
		previousFocusX = 0;
    previousFocusY = 0; 
		focusX = 0;
    focusY = 0; 
		postInvalidate();
	}
	
	public boolean startAutoZoom(float targetZoom, float focusX, float focusY) {
		
		// Returns false if an animation is already running; otherwise onDraw drives the animation
		// from the stored target, start time and focus.
		if(autoZoomInProgress)
			return false;
		
		autoZoomInProgress = true;
		
		autoZoomTarget = targetZoom;
		autoZoomStartTime = System.currentTimeMillis();
		
		autoZoomFocusX = focusX;
		autoZoomFocusY = focusY;
		
		postInvalidate();
		return true;
	}
  
  @Override
  public void onTileAvailable(PdfTileManager.Tile tile, boolean fresh) {
    
    postInvalidate();
  }
  
  //reset captured scroll
  public void setShouldReset(boolean reset) {
    shouldReset = reset;
    pageOffset.setEmpty();
    canvasRect.setEmpty();
    
    
  }
  
  //gallery
  
  ArrayList<GalleryRect> galleryRects = new ArrayList<GalleryRect>();
  
  
  /**
   * Ignores a rect already in the list. Fullscreen rects go to the end, so they are drawn last and
   * checked first by the reverse loops, and they become the global active gallery. Other rects are
   * inserted at the front.
   */
  public void addActiveGalleryRect(GalleryRect rect) {
  	
  	if(galleryRects.contains(rect))
  		return;
    
    if(rect.isFullscreen()) {
    	galleryRects.add(rect);
    	GalleryRect.setActiveFullscreenGallery(rect);
    }
    else
    	galleryRects.add(0, rect);
  }
  
  
  
  
  public boolean richMediaHandleOnFling(
  		MotionEvent e1, MotionEvent e2,
  		float velocityX, float velocityY) {
  	
  	// The top-most rect is asked first, in page coordinates (the negated page offset). A
  	// fullscreen gallery consumes the fling even when it doesn't handle it.
  	for (int i =  galleryRects.size()-1; i>=0; --i) {
  		GalleryRect rect = galleryRects.get(i);
  		if(rect.onFling(-pageOffset.left, -pageOffset.top, e1, e2, velocityX, velocityY)) {
  			return true;
  		}
  		
  		if(rect.isFullscreen())
  			return true;
  	}
  	
  	return false;
  }
  
  public void richMediaHandleAllTouchReleased() {
  	
  	for(GalleryRect rect : galleryRects) {
  		rect.onAllTouchReleased();
  	}
  }

  public boolean richMediaHandleOnScroll(
  		MotionEvent e1, MotionEvent e2,
  		float dx, float dy) {
  	
  	// Same order and fullscreen rule as for fling; a gallery that doesn't take the scroll lets the
  	// page scroll normally.
  	for (int i = galleryRects.size()-1; i>=0; --i) {
  		GalleryRect rect = galleryRects.get(i);
  		//scroll resolves as normal if gallery item is not moved
  		if(rect.onScroll(-pageOffset.left, -pageOffset.top, e1, e2, dx, dy)) {
  			return true;
  		}
  		
  		if(rect.isFullscreen())
  			return true;
  	}
  	
  	return false;
  }
  
  public boolean richMediaHandleOnSingleTapConfirmed(MotionEvent e) {
  	// Any tap closes an open fullscreen gallery; removing it inside the loop is followed by an
  	// immediate return.
  	for(GalleryRect rect : galleryRects) {
  		if(rect.isFullscreen()) {
  			galleryRects.remove(rect);
  			GalleryRect.setActiveFullscreenGallery(null);
  			postInvalidate();
  			return true;
  		}
  	}
  	
  	// Otherwise the tap is hit-tested in page coordinates and only the first hit item is
  	// inspected: a photo, or a gallery that isn't embedded, opens fullscreen, and any other type
  	// goes to the delegate with the full list.
  	List<PdfMedia.PdfMediaItem> mediaItems = delegate.getPage().handleRichMediaSingleTap(
    		delegate,
    		e.getX()-pageOffset.left, e.getY()-pageOffset.top);
    	
    	if(!mediaItems.isEmpty()) {
    		

    		PdfMedia.PdfMediaItem item = mediaItems.get(0);
    		
    		if(item instanceof PdfMedia.PdfPhoto) {
    			addActiveGalleryRect(new GalleryRect(true, item));
    			postInvalidate();
    		}
    		//opens non fullscreen gallery items in fullscreen
    		else if(item instanceof PdfMedia.PdfGallery && !(item instanceof PdfMedia.PdfGalleryEmbedded)) {
    			addActiveGalleryRect(new GalleryRect(true, item));
    			postInvalidate();
    		}
    		else {
    			return delegate.handlePdfMediaClick(mediaItems);
    		}
    		
    		return true;
    	}
    	
    	return false;
  }
  
  public boolean richMediaHandleOnDoubleTap(MotionEvent e) {
  	
  	for (int i = galleryRects.size()-1; i>=0; --i) {
  		GalleryRect rect = galleryRects.get(i);
  		// Double-tapping an embedded gallery opens a fullscreen copy at the image it is currently
  		// showing.
  		if(rect.getMediaItem() instanceof PdfMedia.PdfGalleryEmbedded) {

		  		if(rect.onDoubleTap(-pageOffset.left, -pageOffset.top, e)) {
		  			PdfMedia.PdfGalleryEmbedded embedded = (PdfMedia.PdfGalleryEmbedded)rect.getMediaItem();
		  			addActiveGalleryRect(new GalleryRect(true, embedded, rect.getCurrIdx()));
		  			postInvalidate();
		  			return true;
		  		}
  		}
  		
  		if(rect.isFullscreen())
  			return true;
  	}
  	
  	return false;
  }
  
	/**
	 * Resets pageOffset if it is empty or canvas dimensions changed
	 * 
	 * Called from onDraw()
	 * 
	 */
	public void resetIfNeeded(Canvas canvas) {
		PdfViewPage page = delegate.getPage();
		if(page == null)
			return;
		
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		boolean portrait = delegate.isPortrait();
		boolean width50zoom = delegate.getWidth50zoomFlag();
		
		
		// A refit happens only on an empty pageOffset or a size change, and it resets zoom to 1.
		if(pageOffset.isEmpty() || canvasRect.width() != w || canvasRect.height() != h) {
  		zoom = 1.0f;
  		scaleFactor = 1.0f;

      canvasRect.set(0, 0, w, h);
      
      //base dimensions (zoom = 0) calculated using max fit
			if(portrait) {//width fit FIRST
				int r = page.fitToWidth(w, width50zoom);
				if(!portraitFitWidthOnly && r > h)
					page.fitToHeight(canvas.getHeight());
			}
			else {
				if(width50zoom)//force
					page.fitToWidth(w, true);
				else {
					int r = page.fitToHeight(h);
					if(r > w)
						page.fitToWidth(w, false);
				}
			}
			
			pageOffset.set(page.getFitRect());
    	if(pageOffset.width() > canvasRect.width()){
    		if(shouldReset)
    			pageOffset.offsetTo(0, pageOffset.top);
    		else
    			pageOffset.offsetTo(canvasRect.width()-pageOffset.width(), pageOffset.top);
    	}
    	
    	//apply default screen (full rect) bounds
    	applyCanvasBoundsToRect(pageOffset, pageBounds);
    	// The base rect is saved after clamping, so scale maths starts from the on-screen fitted
    	// position.
    	pageBaseRect.set(pageOffset);
    	
    	// Zoom limits are derived here from the fitted page, so they change with orientation and
    	// size.
    	doubleTapZoom = page.getZoomFactor(doubleTapZoomWidth);
    	if(optimalDoubleTapZoom)
    		doubleTapZoom = getTileManager().calcOptimalZoomFactor(
    				pageBaseRect.width(), pageBaseRect.height(), doubleTapZoom);
    	
    	maxZoom = page.getZoomFactor(maxZoomWidth);
		}
	}

	public PdfTileManager getTileManager() {
		return delegate.getTileManager();
	}

	public List<PdfMedia.PdfMediaItem> getMediaForPage(int pageIdx) {
		return delegate.getMediaForPage(pageIdx);
	}

	/**
	 * Leaves cut mode if active; returns whether the back press was consumed
	 */
	public boolean onBackPressed() {
		
		if(cutMode==MODE_CUT_RECT || cutMode==MODE_CUT_FREE) {
			exitCutMode();
			return true;
		}

		return false;
	}

	public void setDelegate(PdfViewDelegate delegate) {
		this.delegate = delegate;
	}

	public void setupCutOptBtns() {
		
		// The lookup happens once while the statics are set; if the activity has no cut overlay,
		// the method returns without binding listeners. The bookmarks button is always hidden.
		if(cutModeOverlay==null) {
			AppCompatActivity act = PdfReaderActivity.get();
			cutModeOverlay = (ViewGroup)act.findViewById(R.id.pdfReaderCutModeOverlay);
			
			if(cutModeOverlay==null)
				return;
			
			cutModeOverlay.setVisibility(View.INVISIBLE);
			
			copyShareButton = act.findViewById(R.id.pdfCutFinalCopyShareBtn);
			bookmarksButton = act.findViewById(R.id.pdfCutFinalToBookmarksBtn);
			bookmarksButton.setVisibility(View.GONE);
			closeButton = act.findViewById(R.id.pdfCutFinalCloseBtn);
		}
		
		copyShareButton.setOnClickListener(this);
		bookmarksButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		if(v==closeButton) {
			// Each button first lets the activity consume the click through
			// pdfViewCutModeBtnOverride with its own code.
			if(PdfReaderActivity.get().pdfViewCutModeBtnOverride(0))
				return;
			
			cutModeOverlay.setVisibility(View.INVISIBLE);
			exitCutMode();
		}
		else if(v==copyShareButton) {
			if(PdfReaderActivity.get().pdfViewCutModeBtnOverride(2))
				return;
			
			// Exports the selection, shares it as PNG and returns to view mode; unlike
			// exitCutMode, cutRect isn't cleared here.
			cutModeOverlay.setVisibility(View.INVISIBLE);
			cutBitmap = obtainCutRectBitmap();
			ShareUtil.shareImage(PdfReaderActivity.get(), cutBitmap, "image/png", R.string.pdf_share_choose_app);
			
			cutMode = MODE_VIEW;
			//repaint
			postInvalidate();
			PdfReaderActivity.get().onPdfViewCutModeFinished();
		}
		else if(v==bookmarksButton) {
			if(PdfReaderActivity.get().pdfViewCutModeBtnOverride(1))
				return;
			
			// Exports into the package-visible cutBitmap field without sharing, then leaves cut
			// mode.
			cutModeOverlay.setVisibility(View.INVISIBLE);
			cutBitmap = obtainCutRectBitmap();
			cutMode = MODE_VIEW;
			//repaint
			postInvalidate();
			PdfReaderActivity.get().onPdfViewCutModeFinished();
		}
	}

	/**
	 * Clears all earlier selection state. The overlay stays hidden until the path closes, whereas
	 * startRectCut shows it at once; both bind the buttons only when this view is the current
	 * page.
	 */
	void startFreeCut() {
		
		cutRect = null;
		activeCornerRect = null;
		cutBitmap = null;
		cutPath.reset();
		cutPathClosed = false;
		//setup buttons
		if(delegate.isCurrentPage())
			setupCutOptBtns();
		
		cutMode = MODE_CUT_FREE;
		postInvalidate();
	}
	
	void startRectCut() {
		cutRect = null;
		activeCornerRect = null;
		cutBitmap = null;
		cutPath.reset();
		cutPathClosed = false;
		//setup buttons
		if(delegate.isCurrentPage())
			setupCutOptBtns();
		
		if(cutModeOverlay != null)
			cutModeOverlay.setVisibility(View.VISIBLE);
		
		cutMode = MODE_CUT_RECT;
		postInvalidate();
	}
	
  
	
}
