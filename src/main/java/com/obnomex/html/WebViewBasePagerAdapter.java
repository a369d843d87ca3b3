/*
 * Supplies a ViewPager with pages whose content subclasses load into WebViews through
 * loadContentToView, recycling page views through a queue. destroyItem blanks a view, resets it
 * and queues it, and instantiateItem takes a view from the queue before it creates a new one. Each
 * page view added by instantiateItem is tracked with its page index in mVisibleViews, and
 * setPrimaryItem marks the entry of the shown page as current. In loop mode the pager count is a
 * hundred times the page count and the pager starts in the fiftieth block; selecting either end
 * jumps back into the middle, and scroll and selection callbacks report crossings of the starting
 * block. attach must run before any method that reads mPager, and dettach can keep the current
 * view alive across a re-attach.
 */
package com.obnomex.html;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public abstract class WebViewBasePagerAdapter extends PagerAdapter
        implements HtmlPagerAdapter {

    /**
     * Loaded into a WebView when its page is destroyed, so the recycled view drops its old content
     * while it waits in the cache.
     */
    public static final String EMPTY_PAGE_LOADED_URL = "about:blank";
    private static final String TAG = WebViewBasePagerAdapter.class.getSimpleName();
    private static final boolean DBG = false;

    private HtmlInterface mHtmlInterface;

    protected Queue<View> mViewCache = new LinkedList<View>();

    /**
     * Entry of the page last passed to setPrimaryItem; null until the first call.
     */
    protected VisibleView mCurrView;
    /**
     * Set by dettach and cleared when instantiateItem puts the view back; while set, destroyItem
     * keeps that view out of the cache.
     */
    protected VisibleView mOnDetachedView;

    /**
     * With looping the pager starts at LOOP_START * page count inside LOOP_COUNT * page count
     * positions: with 5 pages that is position 250 of 500.
     */
    private static final int LOOP_START = 50;
    private static final int LOOP_COUNT = 100;
    private boolean mLooped = false;

    /**
     * When true, dettach keeps the current view so that a later instantiateItem for the same page
     * reuses it unchanged instead of a recycled or new view.
     */
    protected boolean mRetainWebViewScrollIfPossible = true;


    public WebViewBasePagerAdapter(HtmlInterface htmlInterface, boolean loopable) {
        mLooped = loopable;
        mHtmlInterface = htmlInterface;
    }


    /**
     * Returns the view itself if it is a WebView, else the first direct child that is one, and
     * only then searches child groups in order, depth first. Returns null when no WebView is
     * found, so views that wrap a WebView in a layout are handled like a bare WebView.
     */
    public static WebView findWebView(View v) {
        if (v instanceof WebView)
            return (WebView) v;
        else if (v instanceof ViewGroup) {
            ViewGroup v1 = (ViewGroup) v;
            for (int i = 0; i < v1.getChildCount(); i++) {
                View cnv = v1.getChildAt(i);
                if (cnv instanceof WebView) {
                    return (WebView) cnv;
                }
            }

            for (int i = 0; i < v1.getChildCount(); i++) {
                View cnv = v1.getChildAt(i);
                if (cnv instanceof ViewGroup) {
                    WebView ws = findWebView(cnv);
                    if (ws != null)
                        return ws;
                }
            }
        }

        return null;
    }

    @Override
    public boolean decFontSize() {
        return false;
    }

    /**
     * Destroys the WebViews found in the views stored in the view cache.
     */
    @Override
    public void destroyCache() {
        // Because Throwable is caught, a failure on one view ends the loop and is only printed,
        // not rethrown.
        try {
            for (View v : mViewCache) {
                WebView ws = findWebView(v);
                if (ws != null) {
                    ws.stopLoading();
                    ws.onPause();
                    ws.destroy();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void destroyCustomItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Custom items are identified by page index, the pager position reduced modulo the page
        // count, and go to destroyCustomItem without being removed from the container or recycled
        // here.
        if (isCustomItem(view, position % getPageCount())) {
            destroyCustomItem(container, position % getPageCount(), object);
            return;
        }

        container.removeView(view);

        // The view kept by dettach is only detached from the container; it stays in mVisibleViews
        // and out of the cache so instantiateItem can add it back as is.
        if (mOnDetachedView != null && mOnDetachedView.getView() == view) {
            return;
        } else
            removeVisibleView(view);

        WebView ws = findWebView(view);
        if (ws != null) {
            ws.stopLoading();
            ws.loadUrl(EMPTY_PAGE_LOADED_URL);
        }

        view.destroyDrawingCache();
        // Layout params, translation and alpha are reset to neutral values so that a reused view
        // starts from the same state as a new one.
        view.setLayoutParams(createBlankLayoutParams());
        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);
        // setTranslationZ exists only from API level 21.
        if (Build.VERSION.SDK_INT >= 21) {
            view.setTranslationZ(0.0f);
        }
        view.setAlpha(1.0f);
        mViewCache.offer(view);
    }

    @Override
    public boolean fontSizeAdjustEnabled(int orientation) {
        return false;
    }

    @Override
    public void dettach(ViewPager pager) {
        if (mRetainWebViewScrollIfPossible) {
            mOnDetachedView = mCurrView;
        }
    }

    @Override
    public final void attach(ViewPager pager, int pageIndex) {
        // An earlier adapter that listens for page changes is unregistered first, so the pager
        // stops notifying an adapter it no longer shows.
        mPager = pager;
        if (mPager.getAdapter() instanceof ViewPager.OnPageChangeListener) {
            mPager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) mPager.getAdapter());
        }
        mPager.setAdapter(this);
        mPager.addOnPageChangeListener(this);
        // In loop mode the starting item lies in the LOOP_START block: with 5 pages and pageIndex
        // 2 the pager goes to 50*5+2 = 252. With at most one page the current item is left alone.
        if (getCount() > 1)
            mPager.setCurrentItem(mLooped ? LOOP_START * getPageCount() + pageIndex : pageIndex);

        // Page 0 is passed to onPageSelected directly so that an override sees the first page
        // selected; in loop mode the base method then sets the pager to LOOP_START * page count,
        // the position already chosen above.
        if (pageIndex == 0)
            onPageSelected(pageIndex);
    }

    @Override
    public boolean bookmarksEnabled(int pageIdx) {
        return false;
    }


    @Override
    public boolean speechEnabled(int pageIdx) {
        return false;
    }


    protected void attachWebViewClickOnTouchListener(WebView ws) {
        // One listener is created lazily and shared by every WebView it is set on, so they share
        // gesture state. Its touch slop is read from the HtmlInterface's reader activity, so that
        // activity must be available when this first runs.
        if (mWebViewClickOnTouchListener == null)
            mWebViewClickOnTouchListener = new TouchClickListener();
        ws.setOnTouchListener(mWebViewClickOnTouchListener);
    }

    private TouchClickListener mWebViewClickOnTouchListener;

    @SuppressLint("SetJavaScriptEnabled")
    protected View createAndConfigureView(ViewGroup container) {
        WebView ws = new WebView(container.getContext());
        // Each new WebView has JavaScript enabled; an override may return a layout instead, and
        // findWebView still reaches a WebView nested inside it.
        ws.getSettings().setJavaScriptEnabled(true);

        return ws;
    }


    protected ViewPager.LayoutParams createBlankLayoutParams() {

        // Full-size, centred, non-decor params used to reset a view before it is cached.
        ViewPager.LayoutParams blankLayoutParams = new ViewPager.LayoutParams();
        blankLayoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
        blankLayoutParams.height = ViewPager.LayoutParams.MATCH_PARENT;
        blankLayoutParams.isDecor = false;
        blankLayoutParams.gravity = Gravity.CENTER;

        return blankLayoutParams;
    }

    @Override
    public int getCurrPageIdx() {
        // Needs attach to have set mPager. Position 257 with 5 pages gives page 2; a page count of
        // zero makes the modulo throw ArithmeticException.
        return mPager.getCurrentItem() % getPageCount();
    }

    public View getCurrentView() {
        return mCurrView != null ? mCurrView.view : null;
    }

    /**
     * Runs viewOp on each tracked view and flags the one holding the current view; a null op is
     * ignored. Synchronized with the other methods that walk or change mVisibleViews.
     */
    public synchronized void requestOpForVisibleViews(ViewOp viewOp) {
        if (viewOp == null)
            return;
        for (VisibleView vv : mVisibleViews)
            viewOp.doFor(vv, vv.view == mCurrView.view);

    }

    @Override
    public synchronized void requestReloadVisiblePages() {
        // Reloads every tracked view using the page index stored with it.
        for (VisibleView vv : mVisibleViews) {
            loadContentToView(vv.view, vv.pageIdx);
        }
    }

    @Override
    public boolean incFontSize() {
        return false;
    }

    @Override
    public boolean isBookmarked(int pageIdx) {
        return false;
    }

    public boolean isCustomItem(View pageView, int pageIdx) {
        return false;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int layoutPosition = position;
        // Looped positions are reduced to a page index: position 252 with 5 pages is page 2.
        int pageIndex = position % (getPageCount());
        if (isCustomItem(null, pageIndex)) {
            return instantiateCustomItem(container, position % getPageCount());
        }

        View newPageView;
        // pageIdx is compared with the page index here. The retained view is added back
        // as is, without reloading its content or updating mVisibleViews.
        if (mOnDetachedView != null && mOnDetachedView.pageIdx == pageIndex) {
            newPageView = mOnDetachedView.getView();
            container.addView(newPageView, 0);
            mOnDetachedView = null;
            return newPageView;
        }

        if (mLooped) {
            // getCount is below 2 only with at most one page, so position is already the page
            // index, and the view is created fresh without using the cache.
            if (getCount() < 2) {
                newPageView = createAndConfigureView(container);
                container.addView(newPageView, 0);
                loadContentToView(newPageView, position);
                updateVisibleView(newPageView, position);
                return newPageView;
            }

            newPageView = null;
            // A cached view is reused before a new one is created; requestLayout asks for a new
            // layout pass with the params set when it was cached.
            if (mViewCache.size() > 0) {
                newPageView = mViewCache.poll();
                newPageView.requestLayout();
            }

            if (newPageView == null)
                newPageView = createAndConfigureView(container);

            container.addView(newPageView, 0);
            loadContentToView(newPageView, layoutPosition % getPageCount());
            updateVisibleView(newPageView, layoutPosition % getPageCount());

        } else {
            // Without looping the pager position equals the page index, so it is used directly.
            if (mViewCache.size() > 0) {
                newPageView = mViewCache.poll();
            } else {
                newPageView = createAndConfigureView(container);
            }
            container.addView(newPageView, 0);

            loadContentToView(newPageView, position);
            newPageView.postInvalidate();
            updateVisibleView(newPageView, position);
        }

        return newPageView;
    }

    public Object instantiateCustomItem(ViewGroup container, int position) {
        // The default custom page is an empty View that is not added to the container.
        return new View(container.getContext());
    }

    /**
     * Called with a page index after a view is added to the container, and again by
     * requestReloadVisiblePages; implementations fill v with that page's content.
     */
    protected abstract void loadContentToView(View v, int pageIdx);

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    /**
     * Called with false by onPageScrolled while a drag crosses back out of the LOOP_START block,
     * and with true by onPageSelected when the page just before that block is selected; the base
     * only logs.
     */
    public void onLoopBack(boolean selected) {
        Log.i(TAG, "onLoopBack( " + selected + " )");
    }

    /**
     * Called with false by onPageScrolled while a drag crosses forward out of the LOOP_START
     * block, and with true by onPageSelected when the first page after it is selected; the base
     * only logs.
     */
    public void onLoopForward(boolean selected) {
        Log.i(TAG, "onLoopForward( " + selected + " )");
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mLooped) {
            // Direction comes from comparing the offset with the one from the previous call; a
            // previous offset of 0 gives neither direction, so no loop callback fires on that
            // frame.
            boolean forward = mPrevScrollOffset != 0.0f && mPrevScrollOffset < positionOffset;
            boolean back = mPrevScrollOffset != 0.0f && mPrevScrollOffset > positionOffset;

            // With 5 pages, dragging back from 250 to 249 reports position 249 with a falling
            // offset, and onLoopBack(false) fires between 0.8 and 0.5. Dragging forward from 254
            // to 255 reports position 254, and onLoopForward(false) fires between 0.2 and 0.5.
            // mFireScrollLoop lets each fire once per crossing.
            if (position == getPageCount() * LOOP_START - 1 && positionOffset < 0.8f && positionOffset > 0.5f && back) {
                if (mFireScrollLoop)

                    onLoopBack(false);
                mFireScrollLoop = false;
            } else if (position == getPageCount() * LOOP_START + getPageCount() - 1 && positionOffset > 0.2f && positionOffset < 0.5f && forward) {
                if (mFireScrollLoop)
                    onLoopForward(false);
                mFireScrollLoop = false;
            }
            mPrevScrollOffset = positionOffset;
            // The trigger is re-armed only once the drag passes beyond the window (above 0.8
            // forward or below 0.2 back), so movement inside the window cannot fire it twice.
            if ((positionOffset > 0.8f && forward) || (positionOffset < 0.2f && back))
                mFireScrollLoop = true;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        if (mLooped) {
            int size = getCount();

            // Reaching either end of the long count jumps without animation back into the middle:
            // with 5 pages and count 500, selecting 0 goes to 250 (page 0) and selecting 499 goes
            // to 249 (page 4), keeping the page index while restoring room to scroll both ways.
            if (position == 0) {

                int targetPosition = getPageCount() * LOOP_START;
                mPager.setCurrentItem(targetPosition, false);

            } else if (position == size - 1) {
                int targetPosition = getPageCount() * LOOP_START - 1;
                mPager.setCurrentItem(targetPosition, false);
            } else if (position == getPageCount() * LOOP_START - 1) {
                onLoopBack(true);
            } else if (position == getPageCount() * LOOP_START + getPageCount()) {
                onLoopForward(true);
            }
        }

    }

    protected void onWebViewClick() {
    }

    protected ViewPager mPager;

    @Override
    public final int getCount() {
        if (mLooped) {
            // Looping needs at least two pages: 5 pages give 500 positions, and a single page
            // gives 1.
            return getPageCount() > 1 ? getPageCount() * LOOP_COUNT : getPageCount();
        } else {
            return getPageCount();
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        View view = (View) object;
        // The pager position is reduced modulo getPageCount(), so looped positions store a page
        // index.
        mCurrView = updateVisibleView(view, position % getPageCount());
        view.postInvalidateDelayed(80);
        container.postInvalidateDelayed(100);
    }

    /**
     * Visible views cache with page index associates.  VisibleViews consists only instantiated views.
     * CachedViews wont be kept into this collection.
     */
    protected Set<VisibleView> mVisibleViews = new HashSet<>();

    private boolean mFireScrollLoop = true;
    private float mPrevScrollOffset = 0;

    /**
     * Linear scan by view; returns true only if an entry for view was found and removed.
     */
    private synchronized boolean removeVisibleView(View view) {
        VisibleView visibleViewToRemove = null;
        for (VisibleView vv : mVisibleViews) {
            if (vv.getView().equals(view)) {
                visibleViewToRemove = vv;
                break;
            }
        }
        return visibleViewToRemove != null && mVisibleViews.remove(visibleViewToRemove);
    }

    /**
     * Returns the existing entry for view, updating its page index if it changed, or adds a new
     * entry. pageIdx can change in place inside the HashSet because VisibleView's hashCode and
     * equals depend only on the view.
     */
    private synchronized VisibleView updateVisibleView(View view, int pageIdx) {
        VisibleView visibleViewToUpdate = null;
        for (VisibleView vv : mVisibleViews) {
            if (vv.getView().equals(view)) {
                visibleViewToUpdate = vv;
                break;
            }
        }

        if (visibleViewToUpdate == null) {
            visibleViewToUpdate = new VisibleView(view, pageIdx);
            mVisibleViews.add(visibleViewToUpdate);
        } else if (pageIdx != visibleViewToUpdate.getPageIdx()) {
            visibleViewToUpdate.updatePageIdx(pageIdx);
        }

        return visibleViewToUpdate;
    }

    @Override
    public HtmlInterface getHtmlInterface() {
        return mHtmlInterface;
    }

    @Override
    public boolean printPage(int pageIdx) {
        return false;
    }

    @Override
    public boolean printPageEnabled(int pageIdx) {
        return false;
    }

    @Override
    public boolean sharePage(int pageIdx) {
        return false;
    }

    @Override
    public boolean sharePageEnabled(int pageIdx) {
        return false;
    }

    @Override
    public boolean setBookmark(int pageIdx, boolean state) {
        return false;
    }

    @Override
    public String getSpeechTextData(int pageIdx) {
        return null;
    }

    @Override
    public int getFontSizeAdjustLvlCount() {
        return 0;
    }

    @Override
    public int getFontSizeAdjustCurrLvl() {
        return 0;
    }

    public abstract class ViewOp {
        public abstract void doFor(VisibleView vv, boolean isCurrentView);
    }

    /**
     * Pairs a page view with the page index last recorded for it; identity is the view reference
     * alone.
     */
    public class VisibleView {

        private View view;
        private int pageIdx;

        protected VisibleView(View view, int pageIdx) {
            this.view = view;
            this.pageIdx = pageIdx;
        }

        public int getPageIdx() {
            return pageIdx;
        }

        public View getView() {
            return view;
        }

        @Override
        public boolean equals(Object obj) {
            // Equal to another entry that holds the same view instance, or to that view instance
            // itself.
            if (obj instanceof VisibleView && view != null)
                return view == ((VisibleView) obj).view;
            else if (obj instanceof View)
                return view == obj;

            return false;
        }

        @Override
        public int hashCode() {
            return view.hashCode();
        }

        public void updatePageIdx(int pageIdx) {
            this.pageIdx = pageIdx;
        }
    }

    private class TouchClickListener implements View.OnTouchListener {
        /**
         * 0 idle, 1 finger down, 2 moved past touchSlop, 3 not a plain tap.
         */
        private int gestureState = 0;
        float downX = 0, downY = 0;

        final float touchSlop = ViewConfiguration.get(getHtmlInterface().getHtmlReaderActivity()).getScaledTouchSlop();

        /**
         * getAction: 0:ACTION_DOWN, 1:ACTION_UP, 2:ACTION_MOVE, 3: ACTION_CANCEL
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case 0:// ACTION_DOWN
                    downX = event.getX();
                    downY = event.getY();

                    // A DOWN while a gesture is already in progress, with no UP or CANCEL in
                    // between, marks it as not a plain tap.
                    if (gestureState == 0) {
                        gestureState = 1;
                    } else
                        gestureState = 3;
                    break;
                // A click fires on every UP unless the pointer moved past touchSlop (state 2)
                // or the gesture was marked as not a plain tap (state 3).
                case 1:// ACTION_UP
                    if (gestureState == 2)
                        gestureState = 0;
                    else if (gestureState == 3)
                        gestureState = 0;
                    else {
                        gestureState = 0;
                        onWebViewClick();
                    }
                    break;
                case 2://ACTION_MOVE
                    // A MOVE with no preceding DOWN marks state 3. After a DOWN, leaving the slop
                    // square around the down point on either axis marks state 2: with a slop of 16
                    // px, moving 17 px sideways is enough.
                    if (gestureState != 1 && gestureState != 2) {
                        gestureState = 3;
                    } else if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                        gestureState = 2;
                    }
                    break;
                case 3:// ACTION_CANCEL
                    // A cancelled gesture gets no UP, so it ends here and the next DOWN starts a
                    // new tap.
                    gestureState = 0;
                    break;
                default:


                    // Other actions, including multi-pointer ones whose getAction value carries a
                    // pointer index, mark the gesture as not a plain tap.
                    gestureState = 3;
                    break;
            }

            // Returning false leaves the event unconsumed, so the WebView still handles its own
            // scrolling and taps.
            return false;
        }
    }
}
