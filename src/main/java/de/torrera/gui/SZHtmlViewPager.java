/*
 * ViewPager for HTML pages that leaves horizontal drags to WebViews when they can still scroll or
 * hold swipeable content, and turns multi-finger flings into swipe callbacks. onTouch records the
 * pointer count and feeds a GestureDetector whose listener tracks the count and whether a
 * single-finger horizontal scroll is under way. onTouchEvent lets the pager page only for
 * single-finger or already-scrolling gestures. onFling reports a multi-finger fling to the swipe
 * listener only when no such scroll was seen.
 */
package de.torrera.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.obnomex.util.gui.FixedViewPager;

import java.lang.ref.WeakReference;

public class SZHtmlViewPager extends FixedViewPager implements View.OnTouchListener {
	
	protected GestureDetector mGestureDetector;
	protected GestureListener mGestureListener;
		
	public static interface SwipeGestureListener {
		/**
		 * 
		 * @param viewPager
		 * @param fingers number of fingers during the gesture
		 * @param direction 1 for a fling to the left, -1 for a fling to the right
		 * @return true when the gesture was used
		 */
		public boolean onSwipeGestureOccured(SZHtmlViewPager viewPager, int fingers, int direction);
	}
	
	/**
	 * Held weakly, so the pager does not keep its listener alive.
	 */
	private WeakReference<SwipeGestureListener> swipeListener;

	public SZHtmlViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestures(context);
	}
	
	public SZHtmlViewPager(Context context) {
		super(context);
		initGestures(context);
	}

	private void initGestures(Context context) {
		setOnTouchListener(this);
		mGestureListener = new GestureListener();
		mGestureDetector = new GestureDetector(context, mGestureListener);
		swipeListener = null;
	}
	
	/**
	 * Returning true means the child takes the drag and the pager does not turn the page.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {		
		if (v instanceof WebView) {
			if(v.canScrollHorizontally(dx)){
				if(!(v instanceof SZWebView)){
					return true; 
				} else {
					SZWebView wv = (SZWebView) v;
					int contentWidth = wv.getContentWidth();
					final String debugMessage = "v.canScrollHorizontally(dx) " + "v.getScrollX() " + v.getScrollX() + " contentWidth " + contentWidth;
					
					// For an SZWebView, a positive dx while scrolled right of the start, or a
					// negative dx while scrollX is below the content width, leaves the drag to the
					// view.
					if(dx > 0 && v.getScrollX() > 0){
						return true;
					}

					if(!(v instanceof SZWebView)){
						return true;
					}

					if(dx < 0 && v.getScrollX() < contentWidth){
						return true;
					}
				}
			}
			
			if(v instanceof SZWebView){
				if(((SZWebView) v).hasStopScrollingContent()){
					return true;
				}
			}
			
			//Get CaptureArea
			int width = getWidth();
			// Touches within 15% of either edge always use the default check; with a width of 1000
			// that means x below 150 or above 850.
			int captureRadius = Math.round(width * 0.15f);
			
			if(x < captureRadius || x > width - captureRadius){
				return super.canScroll(v, checkV, dx, x, y);
			}
			
			// Coordinates outside the child's bounds cannot be hit-tested in it, so they also use
			// the default check.
			if(v == null || x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()){
				return super.canScroll(v, checkV, dx, x, y);
			}
			
			if(v instanceof SZWebView){
				//Reverse Scaling
				final float scale = v.getResources().getDisplayMetrics().density;
				if(((SZWebView) v).containsSwipableContent((int) (x / scale), (int) (y / scale))){
					return true;
				}
			}
		}
		
		return super.canScroll(v, checkV, dx, x, y);
	}
	
	/**
	 * Records the pointer count before the detector runs, so its callbacks see how many fingers
	 * the gesture used.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event != null){
			mGestureListener.setPointerCount(event.getPointerCount());
		} else {
			mGestureListener.setPointerCount(0);
		}
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Multi-finger gestures that are not a horizontal scroll never reach the pager, and any error
	 * thrown by it is swallowed as unhandled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {		
		try {
			if(mGestureListener.scrolling || mGestureListener.pointerCount <= 1) {
				return super.onTouchEvent(ev);
			}
		} catch (Throwable e) {
		}
		return false;
	}
	
	public void setOnSwipeListener(SwipeGestureListener swipeListener) {
		if(swipeListener != null){
			this.swipeListener = new WeakReference<SwipeGestureListener>(swipeListener);
		} else {
			this.swipeListener = null;
		}
	}
	
	public class GestureListener implements GestureDetector.OnGestureListener {
		
		private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		private final int minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
	
		private boolean scrolling;
		private int pointerCount;
		
		private void resetState(){
			pointerCount = 0;
			scrolling = false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {				
			resetState();
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Only a single-finger step of more than ten times the touch slop in x marks the
			// gesture as a horizontal scroll.
			if(pointerCount <= 1){
				if(Math.abs(distanceX) > (touchSlop * 10)){
					scrolling = true;
				}
			}
			
			//Return false, only watching these events
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean used = false;
			// A fling faster than the minimum velocity is reported only for more than one finger
			// without scrolling; a left fling passes direction 1 and a right fling -1.
			if(velocityX < -minFlingVelocity){
				//Left
				if(pointerCount > 1 && !scrolling && swipeListener != null && swipeListener.get() != null){
					used = swipeListener.get().onSwipeGestureOccured(SZHtmlViewPager.this, pointerCount, 1);
				}
			} else if(velocityX > minFlingVelocity){
				//Right
				if(pointerCount > 1 && !scrolling && swipeListener != null && swipeListener.get() != null){
					used = swipeListener.get().onSwipeGestureOccured(SZHtmlViewPager.this, pointerCount, -1);
				}
			}
			
			// Clears the count and the scroll flag so the next gesture starts fresh.
			resetState();
			
			return used;
		}
		
		public void setPointerCount(int pointerCount) {
			// keep the highest pointer count seen during the gesture
			if(pointerCount >= this.pointerCount){
				this.pointerCount = pointerCount;
			}
		}
		
		//-- ShowPress --//
		
		@Override
		public void onShowPress(MotionEvent e) {
			//Unused
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			//Unused
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			//Unused
			return false;
		}
	}

}
