/*
 * Snaps a RecyclerView so the item whose leading edge is nearest the list start lines up with that
 * start, instead of LinearSnapHelper's centering. findSnapView picks that item along the
 * scrollable axis, and calculateDistanceToFinalSnap returns how far to scroll to bring its start
 * edge onto the start padding. Orientation helpers are created on first use and reused after that.
 */
package de.torrera.gui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class StartLinearSnapHelper extends LinearSnapHelper {

    @Nullable
    private OrientationHelper verticalHelper;
    @Nullable
    private OrientationHelper horizontalHelper;

    public StartLinearSnapHelper() {
        verticalHelper = null;
        horizontalHelper = null;
    }

    /**
     * Each scrollable axis gets the start distance and the other gets 0; e.g. start padding 16 and
     * item start 40 give 24, a scroll of 24 pixels toward the end.
     */
    @Override
    @NonNull
    public int[] calculateDistanceToFinalSnap(
            @NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];

        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceFromStart(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceFromStart(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }

        return out;
    }

    @Override
    @Nullable
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Vertical is checked first, so a manager that scrolls both ways snaps vertically; null
        // means no snap.
        if (layoutManager.canScrollVertically()) {
            return findNearestChildView(layoutManager, getVerticalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findNearestChildView(layoutManager, getHorizontalHelper(layoutManager));
        }

        return null;
    }

    private int distanceFromStart(@NonNull View targetView, @NonNull OrientationHelper helper) {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    @Nullable
    private View findNearestChildView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        final int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        // When a LinearLayoutManager shows the last item completely, no snap view is returned, so
        // the list stays where it is at its end.
        if (layoutManager instanceof LinearLayoutManager &&
                ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition() ==
                        (layoutManager.getItemCount() - 1)) {
            return null;
        }

        View closestView = null;
        // With clipToPadding false, children are measured against 0 instead of the padding edge.
        int startOffset = layoutManager.getClipToPadding() ? helper.getStartAfterPadding() : 0;
        int closestDistance = Integer.MAX_VALUE;

        // Every attached child is a candidate.
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            // With startOffset 16, children starting at -120 and 30 are 136 and 14 away, so the
            // second is chosen; on a tie the earlier child wins because the comparison is strict.
            int childStartDistance = Math.abs(helper.getDecoratedStart(child) - startOffset);
            if (childStartDistance < closestDistance) {
                closestDistance = childStartDistance;
                closestView = child;
            }
        }
        return closestView;
    }

    @NonNull
    private OrientationHelper getVerticalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }

    @NonNull
    private OrientationHelper getHorizontalHelper(
            @NonNull RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }
}
