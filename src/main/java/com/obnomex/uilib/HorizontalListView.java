/*
 * Lays out adapter items side by side and scrolls them horizontally, keeping only the children
 * that cover the visible width and reusing views that scroll off. The visible window is tracked by
 * leftIndex (the item before the first child) and rightIndex (the item after the last child), with
 * mDisplayOffset as the first child's left edge. Touch gestures and the Scroller move mNextX, and
 * updateScroll turns the gap between mCurrentX and mNextX into a shift: it drops children that
 * leave the view, adds adapter views on the exposed side, lays them out and reposts itself while
 * an animation runs. The scroll limit is estimated from the average measured item width.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A view that shows items in a horizontal list.
 * The scroll range is estimated from the average item width, so this works
 * best with a {@link ListAdapter} containing equal sized views.
 */


public class HorizontalListView extends AdapterView<ListAdapter>
{

	public boolean mAlwaysOverrideTouch=true;
	protected ListAdapter mAdapter;
	/**
	 * Child i shows adapter position leftIndex+1+i, so -1 means the first child is item 0.
	 */
	private int leftIndex=-1;
	private int rightIndex=0;

	/**
	 * Left edge of the first child in view coordinates; zero or negative while scrolled.
	 */
	private int mDisplayOffset=0;
	protected Scroller mScroller;
	private GestureDetector gestureDetector;
	/**
	 * Scroll position already laid out; mNextX is the target, and their difference is the pixel
	 * shift applied by the next updateScroll.
	 */
	protected int mCurrentX;
	private AdapterView.OnItemLongClickListener onItemLongClickListener;
	private AdapterView.OnItemClickListener onItemClickListener;
	private AdapterView.OnItemSelectedListener onItemSelectedListener;
	protected int mNextX;
	/**
	 * Largest allowed scroll position; unbounded until the first estimate.
	 */
	private int maxX=Integer.MAX_VALUE;
	
	/**
	 * Measured width per adapter position, used for the average.
	 */
	private SparseIntArray childWidths;
	private boolean needsRecalc;
	private float averageWidth;

	/**
	 * Views removed while scrolling, passed back to the adapter as convertView.
	 */
	private Queue<View> recycler=new LinkedList<View>();
	private boolean dataChanged=false;
	private boolean scrolling=false;
	/**
	 * Set by scrollToItem and consumed on the next layout.
	 */
	private int scrollToIndex=-1;
	private int selectedIndex=-1;
	private boolean scrollbarOnTop=false;



	private DataObserver dataObserver=new DataObserver();
	private GestureListener gestureListener=new GestureListener();

	public HorizontalListView(Context context, AttributeSet attrs){
		super(context, attrs);

		reset();
	}
	@SuppressWarnings("deprecation")
	private void addAndMeasureChild(final View child, int viewPos){
		LayoutParams params=child.getLayoutParams();
		if(params==null){
			params=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		addViewInLayout(child, viewPos, params, true);
		measureChild(child, params);
	}
	/**
	 * Recomputes the mean over every recorded width, but only when this position's width is new or
	 * different. Example: recorded 100 and 120, then 140 for a third item, gives 120.
	 */
	private void updateAverageWidth(int value, int index){
		/* check existing value; */
		int existing=childWidths.get(index, -1);
		/* if we have new value */
		if(existing!=value){
			/* add/replace existing */
			childWidths.put(index, value);
			float totalV=0;
			/* refresh total & averge */
			float denominator=0;
			for(int i=0;i<childWidths.size();i++){
				int key=childWidths.keyAt(i);
				totalV+=childWidths.get(key);
				denominator++;
			}
			averageWidth=(totalV)/denominator;
			needsRecalc=true;
		}

	}
	/**
	 * Estimate is averageWidth times item count minus the view width, rounded up and clamped at 0;
	 * 10 items averaging 100 in a 400-wide view give 600. Skipped once every item has a recorded
	 * width and nothing flagged a recalculation.
	 */
	private void updateMaxX(){
		if(getCount()==childWidths.size()&&!needsRecalc){
			/* do nothing */
			return;
		}else{
			int vis=getWidth();
			int est=(int)Math.ceil((averageWidth*getCount())-vis);

			if(est<0){
				est=0;
			}
			if(est!=maxX){
				/* set max x */
				maxX=est;
			}
			needsRecalc=false;
		}
	}
	/**
	 * Children are remeasured first so the edges read below reflect their current size.
	 */
	private void fillList(final int dx){
		for(int i=0;i<getChildCount();i++){
			View as=getChildAt(i);
			measureChild(as, as.getLayoutParams());
		}
		int edge=0;
		View child=getChildAt(getChildCount()-1);
		if(child!=null){
			edge=child.getRight();
		}
		// With no children both edges start at 0, so the right fill starts the row at the view's
		// left edge.
		fillRight(edge, dx);

		edge=0;
		child=getChildAt(0);
		if(child!=null){
			edge=child.getLeft();
		}
		fillLeft(edge, dx);
		updateMaxX();
	}

	private void fillLeft(int leftEdge,final int dx){
		// dx is the pending shift, so this asks whether a gap opens on the left once the shift is
		// applied. Each new child moves mDisplayOffset left by its width so layoutChildren places
		// it before the old first child.
		while(leftEdge+dx>0&&leftIndex>=0){
			View child=mAdapter.getView(leftIndex, recycler.poll(), this);
			addAndMeasureChild(child, 0);
			child.setSelected(leftIndex==selectedIndex?true:false);
			leftEdge-=child.getMeasuredWidth();
			updateAverageWidth(child.getMeasuredWidth(), leftIndex);
			leftIndex--;
			mDisplayOffset-=child.getMeasuredWidth();
		}
	}
	private void fillRight(int rightEdge,final int dx){
		// Adds items until the right edge, after the shift, reaches the view width or the adapter
		// runs out.
		while(rightEdge+dx<getWidth()&&rightIndex<mAdapter.getCount()){
			View child=mAdapter.getView(rightIndex, recycler.poll(), this);
			child.setSelected(rightIndex==selectedIndex?true:false);
			addAndMeasureChild(child, -1);

			rightEdge+=child.getMeasuredWidth();
			updateAverageWidth(child.getMeasuredWidth(), rightIndex);
			rightIndex++;
		}
	}
	
	/**
	 * In the layout editor no Scroller or GestureDetector is created; long-press detection is off
	 * on the detector, and the scroll bar is set to draw at the top.
	 */
	private synchronized void reset(){
		leftIndex=-1;
		rightIndex=0;
		mDisplayOffset=0;
		mCurrentX=0;
		mNextX=0;
		maxX=Integer.MAX_VALUE;
		if(!isInEditMode()){
			mScroller=new Scroller(getContext());
			gestureDetector=new GestureDetector(getContext(), gestureListener);
			gestureDetector.setIsLongpressEnabled(false);
		}


		scrolling=false;
		averageWidth=0;
		needsRecalc=true;
		childWidths=new SparseIntArray();
		setHorizontalScrollbarOnTop(true);
	}
	/**
	 * Negative params (MATCH_PARENT or WRAP_CONTENT) give an unlimited width so the child picks
	 * its own, and a height capped at the view's height; fixed sizes are used exactly.
	 */
	private void measureChild(View child, LayoutParams param){
		int childHeightSpec = param.height < 0 ? MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST) 
				: MeasureSpec.makeMeasureSpec(param.height, MeasureSpec.EXACTLY);
		int childWidthSpec = param.width < 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED) 
				: MeasureSpec.makeMeasureSpec(param.width, MeasureSpec.EXACTLY);			
		child.measure(childWidthSpec, childHeightSpec);
	}
	/**
	 * Shifts the whole row by dx and stacks children from mDisplayOffset, centring each
	 * vertically: view height 100 and child height 60 give top 20 and bottom 80.
	 */
	private void layoutChildren(int dx){
		int childLeft;		
		if(getChildCount()>0){
			childLeft=(mDisplayOffset+dx);
			mDisplayOffset=childLeft;


			for(int i=0;i<getChildCount();i++){

				View child=getChildAt(i);
				int childWidth=child.getMeasuredWidth();
				int childTop=(getMeasuredHeight()-child.getMeasuredHeight())/2;
				child.layout(childLeft, childTop, childLeft+childWidth, (getMeasuredHeight()+child.getMeasuredHeight())/2);
				childLeft+=childWidth;
			}
		}
	}
	/**
	 * Children entirely off either side after the shift are recycled; left removals add their
	 * width to mDisplayOffset so the remaining first child keeps its place.
	 */
	private void removeNonVisibleChildren(final int dx){
		View child=getChildAt(0);
		while(child!=null&&child.getRight()+dx<=0){
			mDisplayOffset+=child.getMeasuredWidth();
			recycler.offer(child);
			removeViewInLayout(child);
			leftIndex++;
			child=getChildAt(0);
		}
		child=getChildAt(getChildCount()-1);
		while(child!=null&&child.getLeft()+dx>=getWidth()){
			recycler.offer(child);
			removeViewInLayout(child);
			rightIndex--;
			child=getChildAt(getChildCount()-1);
		}
	}

	/**
	 * Clamps the target to 0..maxX and stops the scroller at either limit. Removing before filling
	 * lets the fill reuse recycled views, and layout comes last so new children get positions.
	 */
	private synchronized void updateScroll(){
		if(this.mAdapter!=null){	
			if(mScroller.computeScrollOffset()){
				/*if mScroller had returned true -> not finished yet, so update mNextX with new x */		
				mNextX=mScroller.getCurrX();
			}
			if(mNextX<=0){
				mNextX=0;
				mScroller.forceFinished(true);
			}
			if(mNextX>=maxX){
				mNextX=maxX;
				mScroller.forceFinished(true);
			}
			// Positive delta moves content right, back toward the start: mCurrentX 300 and mNextX
			// 250 give 50.
			int delta=mCurrentX-mNextX;

			removeNonVisibleChildren(delta);
			fillList(delta);		
			layoutChildren(delta);		
			mCurrentX=mNextX;
			// A running fling or scrollTo animation advances one step per posted call until the
			// scroller finishes.
			if(!mScroller.isFinished()){
				post(new Runnable(){
					@Override
					public void run(){
						updateScroll();	
					}								
				});				
			}
		}
		awakenScrollBars();
	}

	/**
	 * Back to item 0 with no children; the layout request rebuilds them.
	 */
	private synchronized void resetList(){
		reset();
		removeAllViewsInLayout();
		requestLayout();
		updateMaxX();
	}

	@Override
	protected int computeHorizontalScrollExtent(){
		return getWidth();
	}
	@Override
	protected int computeHorizontalScrollOffset(){
		return mCurrentX;
	}
	@Override
	protected int computeHorizontalScrollRange(){
		// The thumb covers width/(maxX+width) of the track; with maxX 600 and width 400 that is
		// 40%.
		return maxX+getWidth();
	}
	/**
	 * Always returns true so this view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){

		final int action=ev.getAction();
		final boolean scrollerFinished=!scrolling&&mScroller.isFinished();

		boolean handled=false;
		handled=(gestureDetector.onTouchEvent(ev));
		final boolean finishing=action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL;
		if(finishing){
			scrolling=false;
		}

		// A new touch while the list is idle reaches the children unchanged even if the detector
		// handled it.
		if((!handled&&!scrolling)||(action==MotionEvent.ACTION_DOWN&&scrollerFinished)){
			// the gesture detector and the scroller didn't do anything - pass the event on
			super.dispatchTouchEvent(ev);
		}else{
			// the gesture detector or scroller have something to deal with;
			// cancel the event for the children so no 'pressed' view is drawn
			// while the list is being scrolled
			ev.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(ev);
		}
		return true;

	}
	@Override
	public int getCount(){
		return mAdapter==null?0:mAdapter.getCount();
	}
	protected boolean onDown(MotionEvent e){

		mScroller.forceFinished(true);
		return true;
	}
	@Override
	protected void onDrawHorizontalScrollBar(Canvas canvas, Drawable scrollBar, int l, int t, int r, int b){
		if(scrollbarOnTop){
			// mirror the scrollbar vertically within the clip bounds
			Rect clip=canvas.getClipBounds();
			// Example: clip bottom 100 and a bar from 96 to 100 becomes 0 to 4.
			int newTop=clip.bottom-b;
			b=b-t+newTop;
			t=newTop;
		}
		scrollBar.setBounds(l, t, r, b);
		scrollBar.draw(canvas);
	}

	protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		synchronized(HorizontalListView.this){
			// Velocity is negated because a leftward swipe must raise the scroll position; the
			// fling is bounded to 0..maxX, and the layout request reaches updateScroll, which
			// keeps reposting itself.
			mScroller.fling(mNextX, 0, (int)-velocityX, 0, 0, maxX, 0, 0);
		}
		requestLayout();

		return true;
	}
	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		// no adapter -> nothing to lay out
		if(mAdapter==null){
			return;
		}
		if(changed){
			needsRecalc=true;
		}
		// After a data change the children are rebuilt from item 0 and then shifted by the old
		// position, so the scroll position survives.
		if(dataChanged){
			int oldCurrentX=mCurrentX;
			reset();
			removeAllViewsInLayout();
			mNextX=oldCurrentX;
			dataChanged=false;
		}else{
			// Only children that asked for layout are remeasured.
			for(int i=0;i<getChildCount();i++){
				View as=getChildAt(i);
				if(as.isLayoutRequested()&&as.getLayoutParams()!=null){
					View v=as;
					measureChild(v, as.getLayoutParams());
				}
			}
		}
		updateScroll();
		// scroll to item
		if(scrollToIndex>-1&&getCount()>0){

			// first convert current index to layout x pos
			mNextX=scrollToIndex*(maxX+getWidth())/getCount();
			// correct to center for the selected.
			mNextX=mNextX-(getWidth()/2);
			// correct to center for the item.
			mNextX=(int)(mNextX+(averageWidth/2.0f));
			updateScroll();
			scrollToIndex=-1;
		}


	}
	/**
	 * Animates from the current target to x over the Scroller's default duration; this takes one
	 * argument and is not View.scrollTo.
	 */
	public synchronized void scrollTo(int x){
		mScroller.startScroll(mNextX, 0, x-mNextX, 0);
		requestLayout();
	}
	public void scrollToItem(int index){
		// Out-of-range positions are ignored.
		if(index>=0&&index<getCount()){
			scrollToIndex=index;
			requestLayout();
		}
	}
	public void setHorizontalScrollbarOnTop(boolean scrollbarOnTop){
		if(this.scrollbarOnTop!=scrollbarOnTop){
			this.scrollbarOnTop=scrollbarOnTop;
			awakenScrollBars();
		}
	}
	@Override
	public void setOnItemClickListener(android.widget.AdapterView.OnItemClickListener listener){
		onItemClickListener=listener;
	}
	@Override
	public void setOnItemLongClickListener(android.widget.AdapterView.OnItemLongClickListener listener){
		onItemLongClickListener=listener;
	}


	@Override
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener){
		onItemSelectedListener=listener;
	}
	/**
	 * Only children on screen are updated; fillLeft and fillRight set the state of new children
	 * from selectedIndex.
	 */
	@Override
	public void setSelection(int pos){
		selectedIndex=pos;
		for(int i=0;i<getChildCount();i++){
			getChildAt(i).setSelected(leftIndex+1+i==selectedIndex?true:false);
		}
	}

	@Override
	public View getSelectedView(){
		return null;
	}
	@Override
	public ListAdapter getAdapter(){
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter){
		if(mAdapter!=null){
			mAdapter.unregisterDataSetObserver(dataObserver);
		}
		mAdapter=adapter;
		mAdapter.registerDataSetObserver(dataObserver);
		resetList();
	}
	

	

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Compares screen coordinates on both sides, so the scroll offset and parent positions do
		 * not matter.
		 */
		private boolean isViewUnderEvent(MotionEvent e, View v){
			Rect rect=new Rect();
			int[] childPos=new int[2];							
			v.getLocationOnScreen(childPos);
			int left=childPos[0];
			int right=left+v.getWidth();
			int top=childPos[1];
			int bottom=top+v.getHeight();
			rect.set(left, top, right, bottom);
			int xx=(int)e.getRawX();
			int yy=(int)e.getRawY();
			return rect.contains(xx,yy);
		}
		@Override
		public boolean onDown(MotionEvent e){
			 // Marks the child under the finger as pressed and stops any fling through the outer
			 // onDown.
			 scrolling=false;
			for(int i=0;i<getChildCount();i++){
				View child=getChildAt(i);
				child.setPressed(isViewUnderEvent(e, child));
			}

			return HorizontalListView.this.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
			for(int i=0;i<getChildCount();i++){
				getChildAt(i).setPressed(false);
			}
			return HorizontalListView.this.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e){
			if(onItemLongClickListener!=null){
				int count=getChildCount();
				for(int i=0;i<count;i++){
					View child=getChildAt(i);
					if(isViewUnderEvent(e, child)){
						onItemLongClickListener.onItemLongClick(HorizontalListView.this, child, leftIndex+1+i, mAdapter.getItemId(leftIndex+1+i));
						break;
					}
				}
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
			for(int i=0;i<getChildCount();i++){
				getChildAt(i).setPressed(false);
			}
			
			scrolling=true;
			synchronized(HorizontalListView.this){
				mNextX+=(int)distanceX;
				updateScroll();
			}
			mCurrentX=mNextX;
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e){

			// Both listeners get the same child and position leftIndex+1+i; the tap counts as
			// consumed if either is set.
			if(onItemClickListener!=null||onItemSelectedListener!=null){
				int count=getChildCount();
				boolean consumed=false;
				mainloop: for(int i=0;i<count;i++){
					View child=getChildAt(i);
					if(isViewUnderEvent(e, child)){
						if(onItemClickListener!=null){
							onItemClickListener.onItemClick(HorizontalListView.this, child, leftIndex+1+i, mAdapter.getItemId(leftIndex+1+i));
							consumed=true;
						}
						if(onItemSelectedListener!=null){
							onItemSelectedListener.onItemSelected(HorizontalListView.this, child, leftIndex+1+i, mAdapter.getItemId(leftIndex+1+i));
							consumed=true;
						}

						break mainloop;
					}
				}
				return consumed;
			}else{
				// no listener is interested in this event
				return false;
			}

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e){
			for(int i=0;i<getChildCount();i++){
				getChildAt(i).setPressed(false);
			}
			return false;
		}

	}
	private class DataObserver extends DataSetObserver
	{
		@Override
		public void onChanged(){
			synchronized(HorizontalListView.this){
				dataChanged=true;
			}
			invalidate();
			requestLayout();
		}
		@Override
		public void onInvalidated(){
			resetList();
			invalidate();
			requestLayout();
		}
	}

}
