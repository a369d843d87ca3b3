/*
 * CoordinatorLayout that reports the vertical direction of nested scrolling to one optional
 * listener. All three onNestedScroll overloads call super and then notifyScrollPosition, so the
 * listener fires whichever nested scroll API the child uses. Movements no larger than the system
 * touch slop are ignored.
 */
package de.torrera.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class SZHtmlCoordinatorLayout extends CoordinatorLayout {

    /**
     * Scaled touch slop in pixels; it is read again on configuration changes because the display
     * density can change.
     */
    private int touchSlop;

    public interface OnNestedScrollChanged {
        void nestedScrollPositionChanged(View child, boolean isUpwards);
    }

    private OnNestedScrollChanged scrollListener;

    public SZHtmlCoordinatorLayout(Context context) {
        super(context);
        initTouchSlop();
    }

    private void initTouchSlop() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initTouchSlop();
    }

    @Override
    public void onNestedScroll(@NonNull final View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int type, @NonNull final int[] consumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        notifyScrollPosition(target, dxConsumed, dyConsumed);
    }

    @Override
    public void onNestedScroll(final View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        notifyScrollPosition(target, dxConsumed, dyConsumed);
    }

    @Override
    public void onNestedScroll(final View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int type) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        notifyScrollPosition(target, dxConsumed, dyConsumed);
    }

    /**
     * Only vertical consumption counts. With a slop of 16, dyConsumed 20 reports isUpwards false,
     * -20 reports true, and 10 reports nothing.
     */
    private void notifyScrollPosition(@NonNull final View target, final int dxConsumed, final int dyConsumed) {
        if (scrollListener != null) {
            if (dyConsumed > 0 && dyConsumed > touchSlop) {
                scrollListener.nestedScrollPositionChanged(target, false);
            } else if (dyConsumed < 0 && dyConsumed < -touchSlop) {
                scrollListener.nestedScrollPositionChanged(target, true);
            }
        }
    }

    public void setOnNestedScrollChanged(final OnNestedScrollChanged scrollListener) {
        this.scrollListener = scrollListener;
    }

    public SZHtmlCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public SZHtmlCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchSlop();
    }
}
