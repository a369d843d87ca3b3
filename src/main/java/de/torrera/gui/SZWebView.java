/*
 * A WebView that takes part in nested scrolling and keeps track of page regions that handle swipes
 * themselves. The static getters return script text, mostly wrapped in script tags for inclusion
 * in page HTML. The script from getSwipableScript reports the bounds of each js-swipeable element
 * back through LayoutBridge, which is registered under the name layoutChanged. Once
 * setLoaded(true) has been called, a layout pass or a global layout clears the stored areas and,
 * 100 ms later, runs updateSwipableContent() in the page, so containsSwipableContent answers from
 * the latest report. Scroll offsets are stored divided by display density, so they can be added to
 * the element rectangles the page reports.
 */
package de.torrera.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SZWebView extends WebView implements NestedScrollingChild, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Format template for the page's setFontSize with one integer argument. Unlike getFontScript,
     * it calls the function at once instead of waiting for DOMContentLoaded.
     */
    public static final String SET_FONT_SIZE_JS = "setFontSize(%1$d);\n";
    /**
     * Page script that shows an offline notice. It replaces the markup inside iframes whose src
     * contains http, makes video parents relatively positioned, and adds an absolutely positioned
     * notice box after http video sources and http videos. It replaces audio elements that use
     * http sources with a static notice box. It relies on a $ function with a
     * contents/find/after/replaceWith API being present on the page.
     */
    public static final String SET_OFFLINE_JS = "$('iframe[src*=http]').contents().find('html').html(`<html><head>\n" +
            "<style type=\"text/css\">\n" +
            "\t@font-face { font-family: HeaderFont; src: url(\"file:///android_asset/fonts/SZoSerif-BoldItal.otf\") }\n" +
            "\t@font-face { font-family: TextFont; src: url(\"file:///android_asset/fonts/SZSansDigital-Regular.otf\") }\n" +
            "\tbody,html {width:100%; height:100%; background-color:#ffffff; }\n" +
            "\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; width:100%; height:100%; -webkit-box-sizing: border-box; -moz-box-sizing: border-box; box-sizing: border-box; background: #fff; border: 1px solid #666; text-align: center; }\n" +
            "\t.offline-box__title { margin: 0 0 .5em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; font-family: HeaderFont, serif; }\n" +
            "\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; font-family: TextFont, sans; }\n" +
            "</style></head><body>\n" +
            "<div class=\"offline-box\">\n" +
            "\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n" +
            "\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n" +
            "</div></body></html>`);\n" +
            "$('video').parent().css('position', 'relative');\n" +
            "$('video source[src*=http]').parent().after(`\n" +
            "<style type=\"text/css\">\n" +
            "\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n" +
            "\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n" +
            "\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n" +
            "</style>\n" +
            "<div class=\"offline-box\">\n" +
            "\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n" +
            "\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n" +
            "</div>`);\n" +
            "$('video [src*=http]').after(`\n" +
            "<style type=\"text/css\">\n" +
            "\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n" +
            "\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n" +
            "\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n" +
            "</style>\n" +
            "<div class=\"offline-box\">\n" +
            "\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n" +
            "\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n" +
            "</div>`);\n" +
            "$('audio source[src*=http]').parent().replaceWith(`\n" +
            "<style type=\"text/css\">\n" +
            "\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; padding: 20px 10px; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n" +
            "\t.offline-box--static { position: static; }\n" +
            "\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n" +
            "\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n" +
            "</style>\n" +
            "<div class=\"offline-box offline-box--static\">\n" +
            "\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n" +
            "\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n" +
            "</div>`);\n" +
            "$('audio[src*=http]').replaceWith(`\n" +
            "<style type=\"text/css\">\n" +
            "\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; padding: 20px 10px; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n" +
            "\t.offline-box--static { position: static; }\n" +
            "\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n" +
            "\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n" +
            "</style>\n" +
            "<div class=\"offline-box offline-box--static\">\n" +
            "\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n" +
            "\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n" +
            "</div>`);";

    /**
     * Y of the previous touch in view coordinates, corrected by how far a nested parent moved this
     * view, so the next move delta leaves out that shift.
     */
    private int lastTouchY;
    /**
     * Total vertical shift reported by nested parents since the last ACTION_DOWN; it is added to
     * each incoming event so the WebView sees a steady finger position while the view itself
     * moves.
     */
    private int touchOffset;
    /**
     * Out-array filled by the nested scrolling helper with how far this view moved on screen
     * during the last dispatch.
     */
    private final int[] offsetInWindow = new int[2];
    /**
     * Scroll offset divided by display density and rounded up, written by onScrollChanged and used
     * to convert between the page's viewport and document coordinates.
     */
    private final int[] scrollPosition = new int[2];
    /**
     * Out-array filled by dispatchNestedPreScroll with the distance the parent took before this
     * view scrolls.
     */
    private final int[] consumed = new int[2];
    private NestedScrollingChildHelper nestedScrollingHelper;
    /**
     * Set while a delayed updateSwipableContent() call is queued, so layout passes in quick
     * succession don't queue another.
     */
    private AtomicBoolean updatePending = new AtomicBoolean(false);
    /**
     * Swipeable rectangles in document coordinates. JavascriptInterface methods run on a WebView
     * background thread, and the copy-on-write list lets them add or clear while
     * containsSwipableContent iterates.
     */
    private List<Rect> swipableAreas;
    /**
     * Set when the page reports no js-swipeable elements; onLayout then stops querying until
     * setLoaded resets it, but onGlobalLayout still queries.
     */
    private boolean noSwipableArea;
    /**
     * No page query is scheduled while this is false.
     */
    private boolean loaded;
    private boolean stopScrolling;

    /**
     * Script strings built on first request and then shared by all instances.
     */
    private static String avTrackingScript = null;
    private static String trackingScript = null;
    private static String showScript = null;
    private static String hideScript = null;
    private static String networkScript = null;
    private static String swipableScript = null;

    private OnScrollPositionChanged scrollListener = null;

    /**
     * Called from onScrollChanged only when the horizontal or vertical offset actually changed.
     */
    public interface OnScrollPositionChanged {
        void scrollPositionChanged();
    }

    public SZWebView(final Context context) {
        super(context);
        initView();
    }

    public SZWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SZWebView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SZWebView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Shared by all constructors; the swipe state starts empty and nested scrolling is switched on
     * through the compat helper before anything else runs.
     */
    private void initView() {
        loaded = false;
        swipableAreas = new CopyOnWriteArrayList<>();
        noSwipableArea = false;
        stopScrolling = false;

        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        ViewCompat.setNestedScrollingEnabled(this, true);

        // In layout editor previews the JavaScript bridge is not registered.
        if (isInEditMode()) {
            return;
        }

        // The name layoutChanged must match the object that the script from getSwipableScript
        // calls.
        this.addJavascriptInterface(new LayoutBridge(), "layoutChanged");
    }

    /**
     * Moves the point by the stored scroll offset into the same document coordinates as the stored
     * rectangles, and returns true if any of them contains it; an empty list gives false. Example:
     * an element reported with client top 100 and bottom 200 at scroll 250 is stored as 350 to
     * 450; at scroll 300 a touch at y 100 tests 400 and matches.
     */
    public boolean containsSwipableContent(final int x, final int y) {
        for (Rect rect : swipableAreas) {
            if (rect.contains(scrollPosition[0] + x, scrollPosition[1] + y))
                return true;
        }
        return false;
    }

    /**
     * These NestedScrollingChild methods forward to the helper, which tracks the parent found by
     * startNestedScroll.
     */
    @Override
    public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed) {
        return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
        return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * Horizontal scroll range minus the view's own width, that is how far the content extends past
     * the view; e.g. range 2160 and width 1080 give 1080.
     */
    public int getContentWidth() {
        return computeHorizontalScrollRange() - getWidth();
    }

    /**
     * Builds a script that defines a message function sending JSON strings through
     * window.webkit.messageHandlers.appInterface or window.appInterface, whichever exists. When
     * the document is ready, it listens on every video and audio element for play, pause,
     * timeupdate, seeked, seeking and ended. Each event is sent with its type, the media tag,
     * current source, duration, current time and the article title text.
     */
    public static String getAVTrackingScript()
    {
        if (avTrackingScript == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("<script type=\"text/javascript\"> window.obnoMex = window.obnoMex || {};\n");
            sb.append("\n");
            sb.append("window.obnoMex.postAppMessage = function(message) {\n");
            sb.append("    var str = JSON.stringify(message);\n");
            sb.append("    if (window.webkit !== undefined) {\n");
            sb.append("        if (window.webkit.messageHandlers.appInterface !== undefined) {\n");
            sb.append("            window.webkit.messageHandlers.appInterface.postMessage(str);\n");
            sb.append("        }\n");
            sb.append("    }\n");
            sb.append("    if (window.appInterface !== undefined) {\n");
            sb.append("        window.appInterface.postMessage(str);\n");
            sb.append("    }\n");
            sb.append("};\n");
            sb.append("\n");
            sb.append("window.obnoMex.setupMediaTrackingEvents = function ($mediaItems) {\n");
            sb.append("    var createEventObjectForApp = function (event) {\n");
            sb.append("        var item = event.target;\n");
            sb.append("\n");
            sb.append("        var eventObject = {\n");
            sb.append("            event: event.type,\n");
            sb.append("            media: {\n");
            sb.append("                type: item.tagName.toLowerCase(),\n");
            sb.append("                src: item.currentSrc,\n");
            sb.append("                duration: item.duration,\n");
            sb.append("                currentTime: item.currentTime\n");
            sb.append("            },\n");
            sb.append("            article: {\n");
            sb.append("                title: $('main .article .article__header .title').text().trim()\n");
            sb.append("            }\n");
            sb.append("        };\n");
            sb.append("\n");
            sb.append("        return eventObject;\n");
            sb.append("    };\n");
            sb.append("\n");
            sb.append("    $mediaItems.each(function () {\n");
            sb.append("        var $item = $(this);\n");
            sb.append("\n");
            sb.append("        $item.on('play pause timeupdate seeked seeking ended', function (e) {\n");
            sb.append("            var eventObject = createEventObjectForApp(e);\n");
            sb.append("            window.obnoMex.postAppMessage(eventObject);\n");
            sb.append("        });\n");
            sb.append("    });\n");
            sb.append("};\n");
            sb.append("\n");
            sb.append("$(document).ready(function() {\n");
            sb.append("    window.obnoMex.setupMediaTrackingEvents($('video'));\n");
            sb.append("    window.obnoMex.setupMediaTrackingEvents($('audio'));\n");
            sb.append("}); </script>");

            avTrackingScript = sb.toString();
        }

        return avTrackingScript;
    }

    /**
     * Wraps setFontSize in a DOMContentLoaded listener so it runs after the page's functions
     * exist; a value of 120 yields setFontSize(120).
     */
    public static String getFontScript(int value) {
        return String.format("<script type=\"text/javascript\"> document.addEventListener('DOMContentLoaded', function() { setFontSize(%1$d); }, false); </script>\n", value);
    }

    /**
     * A javascript: URL of the form this class passes to loadUrl, calling the page's
     * window.onHide().
     */
    public static String getHideScript() {
        if (hideScript == null) {
            hideScript = "javascript:window.onHide()";
        }

        return hideScript;
    }

    /**
     * Defines an empty setOfflineFlag function in the page.
     */
    public static String getNetworkScript() {
        if (networkScript == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("<script type=\"text/javascript\">");
            sb.append("function setOfflineFlag(flag) { } ");
            sb.append("</script>");

            networkScript = sb.toString();
        }

        return networkScript;
    }

    /**
     * A javascript: URL of the form this class passes to loadUrl, calling the page's
     * window.onShow().
     */
    public static String getShowScript() {
        if (showScript == null) {
            showScript = "javascript:window.onShow()";
        }

        return showScript;
    }

    /**
     * Defines updateSwipableContent(), which onLayout and onGlobalLayout invoke through loadUrl.
     * It calls foundSwipableArea once per js-swipeable element with its viewport-relative
     * rectangle, or calls notFoundSwipableArea when there are none.
     */
    public static String getSwipableScript() {
        if (swipableScript == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("<script type=\"text/javascript\">");
            sb.append("function updateSwipableContent() { ");
            sb.append("var objects = document.getElementsByClassName(\"js-swipeable\");");
            sb.append("if (objects.length > 0) { ");
            sb.append("Array.from(objects).forEach( function(element, index, array) {");
            sb.append("   var rect = element.getBoundingClientRect(); ");
            sb.append(" layoutChanged.foundSwipableArea(rect.left, rect.right, rect.top, rect.bottom);  ");
            sb.append(" });");
            sb.append("} else { layoutChanged.notFoundSwipableArea(); }");
            sb.append("}; \n ");
            sb.append(" </script>");

            swipableScript = sb.toString();
        }

        return swipableScript;
    }

    /**
     * Assigns three page globals from underscore-prefixed objects, so those objects must already
     * exist when the script runs.
     */
    public static String getTrackingScript() {
        if (trackingScript == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("<script type=\"text/javascript\">");
            sb.append("window.JavaScriptGetVersionApi = _JavaScriptGetVersionApi; ");
            sb.append("window.TrackingBridge = _TrackingBridge; ");
            sb.append("navigator.SZNativeInterface = _SZNativeInterface;");
            sb.append("</script>");

            trackingScript = sb.toString();
        }

        return trackingScript;
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingHelper.hasNestedScrollingParent();
    }

    /**
     * Reflects the last stopScrollingChanged call from the page; false until then.
     */
    public boolean hasStopScrollingContent() {
        return stopScrolling;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.isNestedScrollingEnabled();
    }

    /**
     * Paired with the removal in onDetachedFromWindow so the listener is registered only while the
     * view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Runs on every global layout of the view tree and always clears the areas, even after the
     * page has reported none, then queues a query if loaded and none is pending.
     */
    @Override
    public void onGlobalLayout() {
        swipableAreas.clear();

        if (loaded && !updatePending.get()) {
            updatePending.set(true);
            // The query runs 100 ms later on the UI thread; the pending flag is cleared only after
            // loadUrl returns.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        SZWebView.this.loadUrl("javascript:updateSwipableContent();");
                        updatePending.set(false);
                    } catch (Throwable e) {
                    }
                }
            }, 100);
        }
    }

    /**
     * Skips querying when the page has reported no swipeable elements, or when the layout is
     * unchanged and areas are already known; otherwise it clears them and queues one delayed
     * query.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (noSwipableArea) return;
        if (!changed && swipableAreas.size() > 0) return;

        swipableAreas.clear();

        if (loaded && !updatePending.get()) {
            updatePending.set(true);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        SZWebView.this.loadUrl("javascript:updateSwipableContent();");
                        updatePending.set(false);
                    } catch (Throwable e) {

                    }
                }
            }, 100);
        }
    }

    /**
     * Stores the offset in density units, rounded up. Example: density 2.0 and t 301 give
     * ceil(150.5) = 151.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        float scale = getResources().getDisplayMetrics().density;
        scrollPosition[0] = (int)Math.ceil(l / scale);
        scrollPosition[1] = (int)Math.ceil(t / scale);
        if (scrollListener != null) {
            if (l != oldl || t != oldt) {
                scrollListener.scrollPositionChanged();
            }
        }
    }

    /**
     * Turns vertical drags into nested scroll dispatches so a parent can take part of each
     * movement before and after the WebView scrolls. Actions not listed in the switch, such as
     * ACTION_POINTER_UP, are not passed to the WebView and return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy of the event, taken before the offset below, that carries only the parent shifts
        // applied during this move and is the event given to the WebView on ACTION_MOVE.
        MotionEvent vtev = MotionEvent.obtain(ev);
        boolean returnValue = false;
        // Get the action
        final int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            touchOffset = 0;
        }
        // Record the vertical position of the touch
        final int touchY = (int) ev.getY();
        ev.offsetLocation(0, touchOffset);

        switch (action) {
            // User pressed down on the view
            case MotionEvent.ACTION_DOWN:
                lastTouchY = touchY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue |= super.onTouchEvent(ev);
                break;
            // The user scrolls
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; e.g. lastTouchY 500 and touchY 470 give 30,
                // and if the parent consumes 10 the WebView is left with 20.
                int dY = lastTouchY - touchY;
                if (dispatchNestedPreScroll(0, dY, consumed, offsetInWindow)) {
                    dY -= consumed[1];
                    vtev.offsetLocation(0, offsetInWindow[1]);
                    touchOffset += offsetInWindow[1];
                }
                lastTouchY = touchY - offsetInWindow[1];
                final int oldY = getScrollY();
                // Scrolling is clamped at 0, so at the top an upward pull of 15 gives dyConsumed 0
                // and passes dyUnconsumed -15 to the parent.
                final int newScrollY = Math.max(0, oldY + dY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = dY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
                    lastTouchY -= offsetInWindow[1];
                    vtev.offsetLocation(0, offsetInWindow[1]);
                    touchOffset += offsetInWindow[1];
                }
                // The WebView performs the actual scroll from this shifted copy; dyConsumed above
                // only estimates it for the parent.
                returnValue |= super.onTouchEvent(vtev);
                vtev.recycle();
                break;
            // Dispatch up events
            case MotionEvent.ACTION_UP:
            // A second finger landing also ends the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue |= super.onTouchEvent(ev);
                break;
        }
        // On ACTION_MOVE the copy was already recycled inside the case, so each copy is recycled
        // once.
        if (action != MotionEvent.ACTION_MOVE) vtev.recycle();
        return returnValue;
    }

    /**
     * Compares page units: the scroll offset and the view height divided by density against
     * getContentHeight. Example: density 2, height 1600 gives 800; scroll 1200 plus 800 reaches
     * content height 2000, so it returns true.
     */
    public boolean reachedScrollBottom() {
        int contentHeight = getContentHeight();
        int scrollPos = scrollPosition[1];
        float scale = getResources().getDisplayMetrics().density;

        return (scrollPos + (int)Math.ceil(getHeight() / scale)) >= contentHeight;
    }

    /**
     * One shared Runnable, so every requestLayoutDelayed call posts the same object.
     */
    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public void requestLayoutDelayed(long delayMilliseconds) {
        this.postDelayed(layoutRunnable, delayMilliseconds);
    }

    /**
     * Acts only on a real change; it resets the swipe state so a new page is queried again. The
     * later requestLayout triggers onLayout, which queues the query when loaded is true.
     */
    public void setLoaded(boolean value) {
        if (loaded != value) {
            loaded = value;

            swipableAreas.clear();
            noSwipableArea = false;
            forceLayout();
            requestLayoutDelayed(500);
        }
    }

    @Override
    public void setNestedScrollingEnabled(final boolean enabled) {
        nestedScrollingHelper.setNestedScrollingEnabled(enabled);
    }

    public void setOnScrollPostionChanged(OnScrollPositionChanged listener) {
        this.scrollListener = listener;
    }

    @Override
    public boolean startNestedScroll(final int axes) {
        return nestedScrollingHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingHelper.stopNestedScroll();
    }


    /**
     * Methods exposed to page script under the name layoutChanged; WebView calls them off the UI
     * thread.
     */
    final class LayoutBridge {

        public LayoutBridge() {
        }

        @JavascriptInterface
        public void foundSwipableArea(int left, int right, int top, int bottom) {
            // Adds the stored scroll offset to the viewport rectangle to get document coordinates.
            // Rect equality compares coordinates, so the same element reported twice at the same
            // place is kept once.
            Rect rect = new Rect(left + scrollPosition[0], top + scrollPosition[1], right + scrollPosition[0], bottom + scrollPosition[1]);
            if (!swipableAreas.contains(rect)) {
                swipableAreas.add(rect);
            }
        }

        @JavascriptInterface
        public void notFoundSwipableArea() {
            // Makes onLayout stop querying until setLoaded is called with a different value.
            noSwipableArea = true;
            swipableAreas.clear();
        }

        @JavascriptInterface
        public void stopScrollingChanged(int value) {
            // Any positive value means the page wants scrolling stopped; zero or negative clears
            // it.
            stopScrolling = (value > 0);
        }
    }

}
