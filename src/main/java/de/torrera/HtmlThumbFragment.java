/*
 * The table-of-contents panel for the HTML reader, listing pages and articles as thumbnail rows.
 * loadContent hands the document and items to ThumbAdapter, which keeps only SZHtmlPage and
 * SZHtmlArticle entries and selects the pager's current item. ThumbViewHolder draws a teaser image
 * for each article and title/subtitle text in two fonts. A row click navigates the activity,
 * updates the selection, logs an analytics event and toggles the panel. From resume on, the
 * fragment listens for "evZipDirReady" and rebinds every row when that event arrives.
 */
package de.torrera;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;
import com.obnomex.util.thumbs.ThumbsManager;

import de.torrera.gui.CustomTypefaceSpan;
import de.torrera.model.ModelHelper;
import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlItem;
import de.torrera.model.reader.SZHtmlPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HtmlThumbFragment extends P4PFragment implements View.OnClickListener, EvReceiver {

    private View mCloseView;
    private RecyclerView mRecyclerView;
    private ThumbAdapter mAdapter;
    /**
     * Shared by all instances and loaded from assets on the first bind that needs them, so each
     * font is read once per process.
     */
    private static Typeface titleFont;
    private static Typeface subtitleFont;

    public HtmlThumbFragment() {
        super();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.html_thumb_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.htmlThumbRecyclerView);
        mCloseView = view.findViewById(R.id.htmlThumbOutside);
        if (mCloseView != null) {
            mCloseView.setOnClickListener(this);
        }
        // An adapter that loadContent created before the view existed is kept, so items set early
        // are not lost.
        if (mAdapter == null) {
            mAdapter = new ThumbAdapter();
        }
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On smartphones only. The old view's index and id are handed to the new view, then
        // onViewCreated and onResume run again to rewire the close area and the list, and to
        // register for the event again.
        if (App.get().isSmartphone(getContext())) {
            // Replace the content view with a freshly inflated one for the new configuration
            View content = getView().findViewById(android.R.id.content);
            if (content != null && content.getParent() != null) {
                ViewGroup parent = (ViewGroup) content.getParent();

                View newContent = getLayoutInflater().inflate(R.layout.html_thumb_content, parent, false);

                // The index is read before removal so the replacement lands in the same slot among
                // its siblings.
                int position = parent.indexOfChild(content);
                parent.removeView(content);
                parent.addView(newContent, position);
                // The copied id lets a later findViewById(android.R.id.content) find the
                // replacement on the next configuration change.
                newContent.setId(content.getId());

                this.onViewCreated(newContent, null);
                this.onResume();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean aHidden) {
        super.onHiddenChanged(aHidden);

        if (!aHidden) {
            if (getHtmlActivity().getCurrentHtmlPagerAdapter() != null) {
                // Forced, so the rows redraw even when the current item has not changed. The
                // scroll then goes to the selected row, or to row 0 when nothing matches.
                mAdapter.setSelectedItem(getHtmlActivity().getCurrentHtmlPagerAdapter().getCurrentItem(), true);
            }
            mRecyclerView.scrollToPosition(mAdapter.getSelectedPosition());
            // A screen view is logged each time the panel becomes visible.
            SZApp.get().getGA().trackScreen(getActivity(), "ausgabe_inhaltsverzeichnis", getClass().getName());
        }
    }

    public HtmlActivity getHtmlActivity() {
        return ((HtmlActivity) getActivity());
    }

    public void loadContent(PdfDocument document, List<SZHtmlItem> aItems) {
        if(mAdapter == null) {
            mAdapter = new ThumbAdapter();
        }
        mAdapter.setItems(document, aItems);
    }

    @Override
    public void onClick(View view) {
        if (view == mCloseView) {
            getHtmlActivity().toggleIndexFragment();
            // The event carries the id of the document passed in the last loadContent.
            SZApp.get().getGA().trackEvent("inhaltsverzeichnis_schliessen", ModelHelper.gaDocumentId(mAdapter.document));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EV.register("evZipDirReady", this);
    }

    @Override
    public boolean uiEvent(String aEventType, Object aEventData) {
        // Events that arrive while the fragment is detached, or that have a null type, are
        // ignored.
        if(isAdded() == false) {
            return false;
        }

        if(aEventType == null) {
            return false;
        }

        if(aEventType.equals("evZipDirReady")) {
            mAdapter.notifyDataSetChanged();
        }

        // The rebind above happens whatever this returns; true only when the fragment is both
        // resumed and visible.
        return (isResumed() && isVisible());
    }

    /**
     * Holds the filtered rows and the selected item. Row ids come from getUniqueId and are stable.
     * There is one view type, equal to the row layout id, so onCreateViewHolder inflates the view
     * type directly.
     */
    private class ThumbAdapter extends RecyclerView.Adapter<ThumbViewHolder> {

        private List<SZHtmlItem> items;
        private SZHtmlItem selectedItem;
        private PdfDocument document;

        ThumbAdapter() {
            this.items = new ArrayList<>();
            this.selectedItem = null;
            setHasStableIds(true);
        }

        private SZHtmlItem getItem(int aIndex) {
            // Positions outside 0..count-1 give null instead of throwing.
            if (aIndex >= 0 && aIndex < getItemCount()) {
                return items.get(aIndex);
            }

            return null;
        }

        public int getSelectedPosition() {
            if (selectedItem != null && items.size() > 0) {
                int index = items.indexOf(selectedItem);
                if (index > -1) {
                    return index;
                }
            }

            // Returns 0 when nothing is selected or the selected item is not listed, so callers
            // scroll to the top.
            return 0;
        }

        @Override
        public void onBindViewHolder(ThumbViewHolder holder, int position) {
            SZHtmlItem item = getItem(position);
            // The row is marked selected when its item equals the stored selection.
            holder.bind(item, item.equals(selectedItem));
        }

        @Override
        public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the layout resource id returned by getItemViewType.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new ThumbViewHolder(itemView);
        }

        void setItems(PdfDocument adoc, List<SZHtmlItem> aItems) {
            // aItems must not be null here. The document is stored for the analytics calls, and
            // the old rows are cleared before filtering.
            items.clear();

            document = adoc;

            for (SZHtmlItem item : aItems) {
                if (item instanceof SZHtmlPage || item instanceof SZHtmlArticle) {
                    items.add(item);
                }
            }

            // Forced so the list redraws after each reload; with no pager adapter the selection is
            // cleared.
            if (getHtmlActivity().getCurrentHtmlPagerAdapter() != null) {
                setSelectedItem(getHtmlActivity().getCurrentHtmlPagerAdapter().getCurrentItem(), true);
            } else {
                setSelectedItem(null, true);
            }
        }

        public synchronized void setSelectedItem(SZHtmlItem aItem, boolean aForce) {
            // Without force, picking an item equal to the current selection returns early without
            // a redraw. Any other change, including one to or from null, redraws the whole list.
            if (!aForce && selectedItem != null && aItem != null && selectedItem.equals(aItem)) {
                return;
            }

            selectedItem = aItem;

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // An out-of-range position gives RecyclerView.NO_ID.
            SZHtmlItem item = getItem(position);
            if (item != null) {
                return item.getUniqueId();
            }

            return RecyclerView.NO_ID;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.html_thumb_item;
        }
    }

    private class ThumbViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SZHtmlItem item;
        private View itemView;
        private ImageView thumbImage;
        private TextView titleView;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemView.setOnClickListener(this);
            thumbImage = (ImageView) this.itemView.findViewById(R.id.htmlThumbItemImg);
            titleView = (TextView) this.itemView.findViewById(R.id.htmlThumbItemTitle);
        }

        public void bind(SZHtmlItem aItem, boolean selected) {
            this.item = aItem;

            // Only articles get an image, text and the activated state. Pages and null items get a
            // cleared row that is never shown as selected.
            if (item != null && item instanceof SZHtmlArticle) {
                SZHtmlArticle article = (SZHtmlArticle) item;
                String thumbPath = article.getTeaserUrl();
                // A null or empty teaser path clears the bitmap, so a recycled row does not keep
                // the previous article's image.
                if (thumbPath != null && thumbPath.length() > 0) {
                    ThumbsManager.get().loadImage(HtmlThumbFragment.this, new File(thumbPath), thumbPath, thumbImage);
                } else {
                    thumbImage.setImageBitmap(null);
                }

                String title = article.getTitle();
                if (title != null) {
                    title = title.trim();
                }
                String subtitle = article.getSubtitle();
                if (subtitle != null) {
                    subtitle = subtitle.trim();
                }
                // The text is built as title in the black font, a newline only when both parts
                // exist, then the subtitle in the regular font. For title "A" and subtitle "B" the
                // result is "A\nB", with the title span at 0..1 and the subtitle span at 2..3.
                SpannableStringBuilder html = new SpannableStringBuilder();
                CustomTypefaceSpan span;
                int offset = 0;
                if (title != null && title.length() > 0) {
                    if (titleFont == null) {
                        titleFont = TextUtils.getFontFromAsset(getContext(), "fonts/SZSansDigital-Black.otf");
                    }
                    offset = html.length();
                    html.append(title);
                    span = new CustomTypefaceSpan("", titleFont);
                    // With SPAN_EXCLUSIVE_INCLUSIVE, text appended at the span's end joins it, so
                    // the newline added next takes the title font.
                    html.setSpan(span, offset, offset + title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    if (subtitle != null && subtitle.length() > 0) {
                        html.append("\n");
                    }
                }
                if (subtitle != null && subtitle.length() > 0) {
                    if (subtitleFont == null) {
                        subtitleFont = TextUtils.getFontFromAsset(getContext(), "fonts/SZSansDigital-Regular.otf");
                    }
                    offset = html.length();
                    html.append(subtitle);
                    span = new CustomTypefaceSpan("", subtitleFont);
                    html.setSpan(span, offset, offset + subtitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                // When both parts are missing or blank after trimming, the title view is hidden
                // and emptied.
                if (html.length() > 0) {
                    titleView.setText(html);
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                    titleView.setText(null);
                }
                itemView.setActivated(selected);
            } else {
                thumbImage.setImageBitmap(null);
                titleView.setText(null);
                titleView.setVisibility(View.GONE);
                itemView.setActivated(false);
            }

            // Every bind asks the whole fragment view for a new layout pass.
            if (HtmlThumbFragment.this.getView() != null) {
                HtmlThumbFragment.this.getView().requestLayout();
            }
        }

        @Override
        public void onClick(View v) {
            // Uses the item from the last bind, which may be null for an out-of-range row.
            onItemClicked(item);
        }
    }

    private void onItemClicked(SZHtmlItem item) {
        // Navigates first, then updates the selection without force, so clicking the already
        // selected item causes no redraw. The event is logged by item type, and the panel is
        // toggled last.
        getHtmlActivity().gotoItem(item);
        mAdapter.setSelectedItem(item, false);

        if (item != null && item instanceof SZHtmlPage) {
            SZApp.get().getGA().trackEvent("inhaltsverzeichnis_ressort", ModelHelper.gaItemId(item, false));
        } else if (item != null && item instanceof SZHtmlArticle) {
            SZApp.get().getGA().trackEvent("inhaltsverzeichnis_artikel", ModelHelper.gaItemId(item, false));
        }

        getHtmlActivity().toggleIndexFragment();
    }

}
