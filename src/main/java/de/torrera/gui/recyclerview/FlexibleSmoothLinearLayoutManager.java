/*
 * Vertical linear layout manager for a FlexibleAdapter list that moves both instant and smooth
 * scrolls so the target item lands below a sticky header or section header instead of under it.
 * scrollToPosition and the inner scroller's calculateDyToMakeVisible both ask
 * getStickyHeaderOffset for the pixel offset to add. The extraSpeed flag is shared with the inner
 * scroller: setExtraSpeed turns it on before a smooth scroll and the scroller's onStop clears it,
 * so it lasts for one scroll.
 */
package de.torrera.gui.recyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import de.torrera.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleLayoutManager;
import eu.davidea.flexibleadapter.common.IFlexibleLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

public class FlexibleSmoothLinearLayoutManager extends LinearLayoutManager implements IFlexibleLayoutManager {

    /**
     * Static, so a change applies to every instance; it is the time in milliseconds to scroll one
     * inch at normal speed.
     */
    public static float MILLISECONDS_PER_INCH = 100f;

    /**
     * Kept for scrollToPosition, which gets no RecyclerView argument; smooth scrolls use the one
     * passed to smoothScrollToPosition instead.
     */
    private RecyclerView recyclerView;
    private boolean extraSpeed = false;

    public FlexibleSmoothLinearLayoutManager(Context context, RecyclerView recyclerView) {
        super(context, VERTICAL, false);
        this.recyclerView = recyclerView;
    }

    /**
     * Returns 0 unless headers are sticky. If the group position that getExpandablePositionOf
     * gives for the item is the current sticky one, the offset is the measured height of the
     * header view. If the item sits inside some other group, the offset is the fixed section
     * header height. A group item itself gets 0. Any exception, such as a parent with no other
     * child, also gives 0.
     */
    private int getStickyHeaderOffset(int position, FlexibleAdapter<AbstractFlexibleItem> flexibleAdapter) {
        int result = 0;
        try {
            if (flexibleAdapter != null && flexibleAdapter.areHeadersSticky()) {
                int itemPos = flexibleAdapter.getExpandablePositionOf(flexibleAdapter.getItem(position));

                if (flexibleAdapter.getStickyPosition() == itemPos && itemPos != RecyclerView.NO_POSITION) {
                    // the sticky header is the first sibling of the RecyclerView
                    View childToMove = null;
                    // The header view is taken to be the first child of the RecyclerView's parent
                    // that is not the RecyclerView itself.
                    ViewGroup parent = (ViewGroup) flexibleAdapter.getRecyclerView().getParent();
                    for (int k = 0; k < parent.getChildCount(); k++) {
                        View tmp = parent.getChildAt(k);
                        if (tmp != flexibleAdapter.getRecyclerView()) {
                            childToMove = tmp;
                            break;
                        }
                    }
                    result = childToMove.getMeasuredHeight();
                } else if (itemPos != RecyclerView.NO_POSITION && itemPos != position) {

                    result = flexibleAdapter.getRecyclerView().getContext().getResources().getDimensionPixelSize(R.dimen.readerIndexSectionHeight);
                }
            }
        } catch (Throwable t) {
        }
        return result;
    }

    @Override
    public void scrollToPosition(int position) {
        int stickyOffset = 0;
        if (recyclerView != null && recyclerView.getAdapter() instanceof FlexibleAdapter)
            stickyOffset = getStickyHeaderOffset(position, (FlexibleAdapter) recyclerView.getAdapter());
        // With an offset of, say, 48 px, the item's top is placed 48 px below the list's top edge,
        // so it sits under the header rather than behind it.
        scrollToPositionWithOffset(position, stickyOffset);
    }

    public void setExtraSpeed(boolean extraSpeed) {
        this.extraSpeed = extraSpeed;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new FlexibleSmoothScroller(recyclerView, this);
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public int getSpanCount() {
        // A linear list always has one span, which IFlexibleLayoutManager requires this method to
        // report.
        return 1;
    }

    private class FlexibleSmoothScroller extends LinearSmoothScroller {

        private IFlexibleLayoutManager flexibleLayoutManager;
        private FlexibleAdapter<AbstractFlexibleItem> adapter;
        private PointF scrollVector = new PointF(0, 0);

        public FlexibleSmoothScroller(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager) {
            super(recyclerView.getContext());
            // Left null for other adapters. calculateDyToMakeVisible then throws inside its try
            // and keeps the plain distance.
            if (recyclerView.getAdapter() instanceof FlexibleAdapter) this.adapter = (FlexibleAdapter) recyclerView.getAdapter();
            // Wraps this layout manager so its visible-position queries go through the library's
            // common interface.
            this.flexibleLayoutManager = new FlexibleLayoutManager(layoutManager);
        }

        @Override
        protected int getVerticalSnapPreference() {
            return LinearSmoothScroller.SNAP_TO_START;
        }

        @Override
        public int calculateDyToMakeVisible(View view, int snapPreference) {
            // Snapping to start makes dy the distance that brings the view's top to the list top.
            // Adding the header offset leaves that many pixels of room above the view.
            int dy = super.calculateDyToMakeVisible(view, snapPreference);

            try {
                int position = ((FlexibleViewHolder) adapter.getRecyclerView().getChildViewHolder(view)).getFlexibleAdapterPosition();
                dy += getStickyHeaderOffset(position, adapter);
            } catch (Throwable t) {

            }
            return dy;
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // With extraSpeed on, the base time per pixel is divided by 5, so the scroll runs five
            // times faster. Otherwise, at 400 dpi the time is 100 / 400 = 0.25 ms per pixel.
            if(extraSpeed) return super.calculateSpeedPerPixel(displayMetrics) / 5.0f;
            else return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            int firstVisibleItemPos = flexibleLayoutManager.findFirstCompletelyVisibleItemPosition();
            // With no completely visible item the first partly visible item is used instead.
            if (firstVisibleItemPos == RecyclerView.NO_POSITION)
                firstVisibleItemPos = flexibleLayoutManager.findFirstVisibleItemPosition();
            // A target before the first visible item means scrolling up or left, and anything else
            // means down or right. Only the sign matters, because the base scroller scales this
            // vector.
            int direction = targetPosition < firstVisibleItemPos ? -1 : 1;

            if (flexibleLayoutManager.getOrientation() == HORIZONTAL) {
                scrollVector.set(direction, 0);
                return scrollVector;
            } else {
                scrollVector.set(0, direction);
                return scrollVector;
            }
        }

        @Override
        protected void onStop() {
            super.onStop();
            // Clears the flag so the speed-up lasts only for the scroll started after
            // setExtraSpeed(true).
            extraSpeed = false;
        }
    }
}
