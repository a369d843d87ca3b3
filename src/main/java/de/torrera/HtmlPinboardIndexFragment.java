/*
 * The bookmark index panel beside the HTML reader. It filters the interface's pages down to
 * SZBookmarkItem entries, sorts them by DATE_COMPARATOR and hands them to the date adapter,
 * showing the empty view when none remain. It keeps the reader's current item highlighted and
 * scrolled into view. updateCurrentSelection scrolls when the list is visible and has children;
 * otherwise it registers this fragment as a global-layout listener, and that callback retries 500
 * ms later. Clicking a bookmark navigates the activity, and an optional outside area closes the
 * panel.
 */
package de.torrera;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import de.torrera.model.bookmarks.SZBookmarkItem;
import de.torrera.model.reader.SZHtmlItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HtmlPinboardIndexFragment extends PinboardFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private View mRecyclerLayout;
    private View mCloseView;

    public HtmlPinboardIndexFragment() {
        super();
    }

    @Override
    protected int getItemResourceId() {
        return R.layout.html_pinboard_article_item;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerLayout = view.findViewById(R.id.htmlIndexRecyclerLayout);
        // The outside area may be absent from the layout, so every use of mCloseView is
        // null-checked.
        mCloseView = view.findViewById(R.id.htmlIndexOutside);
        if (mCloseView != null) {
            mCloseView.setOnClickListener(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.html_pinboard_index_fragment, container, false);
    }

    @Override
    protected int getItemPadding() {
        return R.dimen.pinboardReaderItemSeparatorMargin;
    }

    @Override
    protected boolean isSwipeToDeleteEnabled() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The cast assumes the list sits in a RelativeLayout; the width is read again from
        // resources so it follows the new configuration's dimension.
        if (mRecyclerLayout != null) {
            ((RelativeLayout.LayoutParams) mRecyclerLayout.getLayoutParams()).width = getResources().getDimensionPixelSize(R.dimen.readerIndexWidth);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCloseView != null) {
            // The outside close area shows only when the activity toggles the index after reader
            // clicks.
            if (getHtmlActivity().shouldToggleIndexFragmentAfterReaderClick()) {
                mCloseView.setVisibility(View.VISIBLE);
            } else {
                mCloseView.setVisibility(View.GONE);
            }
        }
        // Re-syncs the highlight and scroll on every resume, through the same delayed path used
        // after layout.
        onGlobalLayout();
    }

    @Override
    protected boolean isSelected(SZBookmarkItem item) {
        // True only when the item equals the pager's current item; a null item, a missing activity
        // or a missing adapter gives false.
        return item != null && getHtmlActivity() != null && getHtmlActivity().getCurrentHtmlPagerAdapter() != null && item.equals(getHtmlActivity().getCurrentHtmlPagerAdapter().getCurrentItem());
    }

    void loadContent(List<SZHtmlItem> aItems) {
        List<SZBookmarkItem> items = new ArrayList<>();
       // Null input gives an empty list, and items of any other type are dropped, so the adapter
       // only ever holds bookmarks.
       if(aItems != null) {
           for (SZHtmlItem item : aItems) {
               if (item instanceof SZBookmarkItem) {
                   items.add((SZBookmarkItem) item);
               }
           }
       }
       Collections.sort(items,SZBookmarkItem.DATE_COMPARATOR);

        if (items.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        mDateAdapter.setItems(items);
        updateCurrentSelection(true);
    }

    @Override
    protected void onBookmarkClicked(SZBookmarkItem aItem) {
        getHtmlActivity().gotoItem(aItem);
        // The panel closes after navigation only when the activity asks for it.
        if(getHtmlActivity().shouldToggleIndexFragmentAfterItemClick()) {
            getHtmlActivity().toggleIndexFragment();
        }
    }

    public HtmlActivity getHtmlActivity() {
        return ((HtmlActivity) getActivity());
    }

    @Override
    public void onClick(View view) {
        if (view == mCloseView) {
            getHtmlActivity().toggleIndexFragment();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            onGlobalLayout();
        } else {
            // While hidden, the fragment waits for the next layout pass, which re-runs the
            // selection check.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        // The refresh is scheduled only when the pager exists, the panel is visible and the list
        // already has child views; it runs 500 ms later on the list view.
        if (getHtmlActivity() != null && getHtmlActivity().getCurrentHtmlPagerAdapter() != null && isVisible() && mArticlesRecyclerView.getChildCount() > 0) {
            mArticlesRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCurrentSelection(false);
                }
            }, 500);
        }
    }

    public void updateCurrentSelection(boolean aIsReloadOrInitial) {
        mContentAdapter.notifyDataSetChanged();
        if (getHtmlActivity() != null && getHtmlActivity().getCurrentHtmlPagerAdapter() != null) {
            // The listener is removed first so it is never registered twice. It is added back only
            // while the list is hidden or empty, so the next layout pass retries.
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            if (!isVisible() || mArticlesRecyclerView.getChildCount() == 0) {
                getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
            } else {
                SZHtmlItem item = getHtmlActivity().getCurrentHtmlPagerAdapter().getCurrentItem();
                if (item != null && mContentAdapter.getItems() != null) {
                    // indexOf compares with equals; -1 means the current item is not among the
                    // bookmarks, and then no scroll happens.
                    int index = mContentAdapter.getItems().indexOf(item);
                    if (index > -1) {
                        mArticlesRecyclerView.smoothScrollToPosition(index);
                    }
                }
            }
        }
    }

    @Override
    void loadContent() {
        // Nothing loads until the activity has an HTML interface; its pages are then filtered and
        // sorted by the overload above.
        if (getHtmlActivity().getHtmlInterface() != null) {
            loadContent(getHtmlActivity().getHtmlInterface().getPages());
        }
    }
}
