/*
 * Builds and drives the table-of-contents side panel of the HTML reader. loadContent flattens an
 * optional issue row, pages and their articles into one FlexibleAdapter list, where each page is a
 * sticky, expandable header that owns its articles. updateCurrentSelection then expands and
 * scrolls to whatever item the host activity's current pager adapter shows. Row taps go back to
 * HtmlActivity through gotoItem along with analytics events, and a thumb handle can be tapped or
 * dragged right to close the panel through toggleIndexFragment. loadContent must run after
 * onViewCreated, because the first load sets the adapter on recyclerView.
 */
package de.torrera;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDemoDocument;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.uilib.FitFolderImageView;

import de.torrera.gui.DocumentViewHolder;
import de.torrera.gui.recyclerview.FlexibleSmoothLinearLayoutManager;
import de.torrera.model.ModelHelper;
import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlItem;
import de.torrera.model.reader.SZHtmlPage;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.ExpandableViewHolder;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the outside area and the thumb, the touch listener for dragging
 * the thumb, and the item-click listener for adapter rows.
 */
public class HtmlIndexFragment extends P4PFragment implements View.OnClickListener, View.OnTouchListener, FlexibleAdapter.OnItemClickListener {

	/**
	 * Area beside the panel that closes it when clicked; it is optional in the layout and is shown
	 * only when the activity's shouldToggleIndexFragmentAfterReaderClick returns true.
	 */
	private View outsideView;
	/**
	 * Handle that closes the panel on a tap or a drag; it is optional in the layout, so every use
	 * is null-checked.
	 */
	private View thumbView;

	/**
	 * Container holding the list; a drag moves it sideways, and it is reset to zero when the panel
	 * is resumed or shown again.
	 */
	private View recyclerLayout;
	private RecyclerView recyclerView;
	/**
	 * Created on the first loadContent and reused afterwards; later loads only replace its
	 * contents, and onResume reattaches it to a recreated RecyclerView.
	 */
	private FlexibleAdapter<AbstractFlexibleItem> adapter;
	private FlexibleSmoothLinearLayoutManager layoutManager;

	/**
	 * Kept only to build the analytics document id for the close events.
	 */
	private PdfDocument pdfDocument;

	/**
	 * Raw screen X of ACTION_DOWN; raw coordinates keep the reference fixed while the thumb itself
	 * is being translated.
	 */
	private float touchStartX = 0;
	/**
	 * Read lazily on the first touch; zero means it has not been read yet.
	 */
	private int touchSlop = 0;

	/**
	 * Navigates the reader to the item, logs a page or article event depending on its type, and
	 * then closes the panel only if the activity asks for that.
	 */
	private void onItemClicked(SZHtmlItem item) {
		getHtmlActivity().gotoItem(item);
		if (item instanceof SZHtmlPage) {
			SZApp.get().getGA().trackEvent("inhaltsverzeichnis_ressort", ModelHelper.gaItemId(item, false));
		} else if (item instanceof SZHtmlArticle) {
			SZApp.get().getGA().trackEvent("inhaltsverzeichnis_artikel", ModelHelper.gaItemId(item, false));
		}

		if (getHtmlActivity().shouldToggleIndexFragmentAfterItemClick()) {
			getHtmlActivity().toggleIndexFragment();
		}
	}

	public HtmlActivity getHtmlActivity() {
		return (HtmlActivity) getActivity();
	}

	public boolean isPortrait() {
		return App.get().isPortrait(getActivity());
	}

	public boolean isSmartphone() {
		return App.get().isSmartphone(getActivity());
	}

	public boolean isTablet() {
		return !isSmartphone();
	}

	/**
	 * Worked example: a document plus items [page P with articles A1 and A2, standalone article B]
	 * gives the dataset [document, P, A1, A2, B]. A1 and A2 are also attached to P as sub-items so
	 * they collapse under it, while B has a null header. Sub-items that are not articles are
	 * skipped.
	 */
	public void loadContent(PdfDocument pdfDocument, List<SZHtmlItem> items) {
		this.pdfDocument = pdfDocument;

		List<AbstractFlexibleItem> dataset = new ArrayList<>();
		if (pdfDocument != null) {
			dataset.add(new SZDocument(pdfDocument));
		}

		if (items != null && items.size() > 0) {
			for (SZHtmlItem item : items) {
				if (item instanceof SZHtmlArticle) {
					dataset.add(new SZIndexArticle((SZHtmlArticle) item, null));
				} else if (item instanceof SZHtmlPage) {
					final SZHtmlPage page = (SZHtmlPage) item;
					final SZIndexPage indexPage = new SZIndexPage(page);
					dataset.add(indexPage);
					for (final SZHtmlItem articleItem : page.getArticles()) {
						if (articleItem instanceof SZHtmlArticle) {
							final SZIndexArticle indexArticle = new SZIndexArticle((SZHtmlArticle) articleItem, indexPage);
							dataset.add(indexArticle);
							indexPage.addSubItem(indexArticle);
						}
					}
				}
			}
		}

		// On the first load, this fragment is passed as the listener and the third argument turns
		// on stable ids.
		if (adapter == null) {
			adapter = new FlexibleAdapter<>(dataset, this, true);
			adapter.setDisplayHeadersAtStartUp(true);
			adapter.setStickyHeaders(true);
			adapter.setAutoCollapseOnExpand(true);

			adapter.setAnimationOnForwardScrolling(true);
			adapter.setAnimationOnReverseScrolling(true);

			adapter.expandItemsAtStartUp();
			// single selection mode
			adapter.setMode(1);

			recyclerView.setAdapter(adapter);

		} else {
			// On a reload, all rows are replaced and collapsed, so only the page of the current
			// item is expanded again by updateCurrentSelection below.
			adapter.clear();
			adapter.addItems(0, dataset);
			adapter.collapseAll();
		}

		updateCurrentSelection(false);
	}

	/**
	 * A click outside closes the panel at once, while a thumb tap first slides the thumb by
	 * htmlThumbWidthTappedOffset over 100 ms and closes only when that slide ends.
	 */
	@Override
	public void onClick(View v) {
		if (v == outsideView) {
			getHtmlActivity().toggleIndexFragment();
			SZApp.get().getGA().trackEvent("inhaltsverzeichnis_schliessen", ModelHelper.gaDocumentId(pdfDocument));
		} else if (v == thumbView) {
			// Stops any running or earlier animation first, because translationXBy adds to the
			// current translation.
			thumbView.clearAnimation();
			thumbView.animate().cancel();
			thumbView.animate()
				.translationXBy(getResources().getDimensionPixelSize(R.dimen.htmlThumbWidthTappedOffset))
				.setDuration(100)
				.setListener(new Animator.AnimatorListener() {
					// Android calls onAnimationEnd after onAnimationCancel as well, so this flag
					// keeps a cancelled slide from closing the panel.
					private boolean cancelled;

					@Override
					public void onAnimationStart(Animator arg0) {
					}

					@Override
					public void onAnimationRepeat(Animator arg0) {
					}

					@Override
					public void onAnimationEnd(Animator arg0) {
						if (cancelled) {
							return;
						}
						getHtmlActivity().toggleIndexFragment();
						SZApp.get().getGA().trackEvent("inhaltsverzeichnis_schliessen_thumb", ModelHelper.gaDocumentId(pdfDocument));
						thumbView.clearAnimation();
						thumbView.animate().cancel();
						// Puts the handle back in place so that it starts from zero the next time
						// the panel opens.
						thumbView.setTranslationX(0);
					}

					@Override
					public void onAnimationCancel(Animator arg0) {
						cancelled = true;
					}
				}).start();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On smartphones, swaps the content view for a freshly inflated html_index_content at the
		// same child index, so the views take the new configuration's resources.
		if (App.get().isSmartphone(getContext()) && getView() != null) {
			final View contentView = getView().findViewById(android.R.id.content);
			if (contentView != null && contentView.getParent() != null) {
				final ViewGroup parentView = (ViewGroup) contentView.getParent();
				final View parentContentView = getLayoutInflater().inflate(R.layout.html_index_content, parentView, false);
				final int index = parentView.indexOfChild(contentView);
				parentView.removeView(contentView);
				parentView.addView(parentContentView, index);
				// Copying the id lets the next configuration change find the replacement through
				// android.R.id.content again.
				parentContentView.setId(contentView.getId());

				// Rebinds every view field and listener to the new hierarchy; there is no saved
				// state to pass.
				onViewCreated(parentContentView, null);

				// onResume attaches the existing adapter to the new RecyclerView.
				onResume();
			}
		}

		// readerIndexWidth can differ per configuration, so the width is reapplied, but only when
		// the parent is a RelativeLayout.
		if (recyclerLayout != null && recyclerLayout.getLayoutParams() != null) {
			if (recyclerLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerLayout.getLayoutParams();
				layoutParams.width = getResources().getDimensionPixelSize(R.dimen.readerIndexWidth);
			}
		}

		// Applies the same visibility rule as onResume, since the answer may change with
		// orientation.
		if (outsideView != null) {
			if (getHtmlActivity().shouldToggleIndexFragmentAfterReaderClick()) {
				outsideView.setVisibility(View.VISIBLE);
			} else {
				outsideView.setVisibility(View.GONE);
			}
		}

		// Collapses everything so that updateCurrentSelection expands only the current item's
		// page.
		if (adapter != null) {
			adapter.collapseAll();
		}

		updateCurrentSelection(false);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.html_index_fragment, container, false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// When the panel is shown, it re-syncs the selection, logs the screen and clears any
		// translation left over from a swipe, since a closing ACTION_UP does not reset
		// recyclerLayout.
		if (!hidden) {
			if (adapter != null) {
				adapter.collapseAll();
			}
			updateCurrentSelection(false);
			SZApp.get().getGA().trackScreen(getActivity(), "ausgabe_inhaltsverzeichnis", getClass().getName());

			if (thumbView != null) {
				thumbView.setTranslationX(0);
			}

			if (recyclerLayout != null) {
				recyclerLayout.setTranslationX(0);
			}
		}
	}

	/**
	 * For a page, it navigates, collapses every page and expands only the tapped one. For an
	 * article, it navigates, makes sure the article's header is expanded and scrolls to the row.
	 * Returning false stops the view holder from toggling activation itself, because selection is
	 * handled here.
	 */
	@Override
	public boolean onItemClick(View view, int position) {
		final AbstractFlexibleItem item = adapter.getItem(position);
		if (item instanceof SZIndexPage) {
			onItemClicked(((SZIndexPage) item).mItem);
			adapter.collapseAll();
			adapter.expand(item);
			// Collapsing a page above moves the tapped one up.
			position = adapter.getGlobalPositionOf(item);
			adapter.toggleSelection(position);
			adapter.smoothScrollToPosition(position);
		} else if (item instanceof SZIndexArticle) {
			final SZIndexArticle indexArticle = (SZIndexArticle) item;
			onItemClicked(indexArticle.mItem);
			adapter.expand(indexArticle.getHeader());
			adapter.smoothScrollToPosition(position);
		}
		return false;
	}

	/**
	 * Reapplies the outside-view rule, clears drag translations and, after a content swap,
	 * attaches the existing adapter to the new RecyclerView.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (outsideView != null) {
			if (getHtmlActivity().shouldToggleIndexFragmentAfterReaderClick()) {
				outsideView.setVisibility(View.VISIBLE);
			} else {
				outsideView.setVisibility(View.GONE);
			}
		}

		if (thumbView != null) {
			thumbView.setTranslationX(0);
		}

		if (recyclerLayout != null) {
			recyclerLayout.setTranslationX(0);
		}

		if (adapter != null && recyclerView.getAdapter() != adapter) {
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * Drag example with htmlThumbWidthDraggedOffset taken as 40 px: a drag of 25 moves the thumb
	 * 25 and leaves the list at 0; a drag of 100 holds the thumb at 40 and moves the list 60; a
	 * leftward drag resets both. On release, a readerIndexWidth of 400 gives a threshold of 100
	 * (integer division), and anything farther closes the panel.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (thumbView != null && recyclerLayout != null) {
			if (touchSlop == 0) {
				touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			}
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Returning false on down lets the view's own touch handling continue, so a
					// plain tap still reaches onClick.
					touchStartX = ev.getRawX();
					break;
				case MotionEvent.ACTION_MOVE:
					float dragOffset = ev.getRawX() - touchStartX;
					if (dragOffset > 0 && dragOffset < getResources().getDimensionPixelSize(R.dimen.htmlThumbWidthDraggedOffset)) {
						thumbView.setTranslationX(dragOffset);
						recyclerLayout.setTranslationX(0);
					} else if (dragOffset > 0) {
						thumbView.setTranslationX(getResources().getDimensionPixelSize(R.dimen.htmlThumbWidthDraggedOffset));
						recyclerLayout.setTranslationX(dragOffset - getResources().getDimensionPixelSize(R.dimen.htmlThumbWidthDraggedOffset));
					} else if (dragOffset <= 0) {
						thumbView.setTranslationX(0);
						recyclerLayout.setTranslationX(0);
					}
					break;
				case MotionEvent.ACTION_UP:
					dragOffset = ev.getRawX() - touchStartX;
					// The thumb snaps back at once, while the list either closes with the panel or
					// slides back over the short animation time.
					thumbView.setTranslationX(0);
					if (dragOffset > getResources().getDimensionPixelSize(R.dimen.readerIndexWidth) / 4) {
						getHtmlActivity().toggleIndexFragment();
						SZApp.get().getGA().trackEvent("inhaltsverzeichnis_schliessen_swipe", ModelHelper.gaDocumentId(pdfDocument));
						return true;
					} else {
						recyclerLayout.animate().translationX(0).setDuration(
							getResources().getInteger(android.R.integer.config_shortAnimTime))
							.start();
					}
					// Consuming a release that moved beyond the touch slop keeps a drag from also
					// firing the thumb's tap-to-close click; smaller movements fall through and
					// count as a tap.
					if (Math.abs(dragOffset) > touchSlop) {
						return true;
					}
					break;
			}
		}
		return false;
	}

	/**
	 * Looks up the views; the RecyclerView is required, while the thumb and the outside area are
	 * optional and only get listeners when present.
	 */
	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		recyclerView = view.findViewById(R.id.htmlIndexRecyclerView);

		if (recyclerView.getItemAnimator() != null) {
			// Zero add duration makes rows inserted by an expansion appear at once.
			recyclerView.getItemAnimator().setAddDuration(0L);
		}

		// The RecyclerView's size does not depend on the adapter contents
		recyclerView.setHasFixedSize(true);

		// Instantiate and set a custom LayoutManager
		layoutManager = new FlexibleSmoothLinearLayoutManager(getContext(), recyclerView);
		recyclerView.setLayoutManager(layoutManager);

		recyclerLayout = view.findViewById(R.id.htmlIndexRecyclerLayout);

		thumbView = view.findViewById(R.id.htmlIndexThumbButton);
		if (thumbView != null) {
			thumbView.setOnClickListener(this);
			thumbView.setOnTouchListener(this);
		}

		outsideView = view.findViewById(R.id.htmlIndexOutside);
		if (outsideView != null) {
			outsideView.setOnClickListener(this);
		}
	}

	/**
	 * Scans the flat row list for the item the reader currently shows, then handles one of three
	 * cases. A matching page is expanded and selected. An article under a page expands that page,
	 * selects its header and scrolls to the article. A standalone article expands its header and
	 * scrolls to it. A smooth scroll is used only when force is set and the panel is visible;
	 * otherwise the list jumps, except for an article while no sticky header is showing (sticky
	 * position -1), which gets a faster smooth scroll.
	 */
	public void updateCurrentSelection(boolean force) {
		if (adapter == null) {
			return;
		}

		// With no current pager adapter there is nothing to match, so the list is left as it is.
		if (getHtmlActivity() != null && getHtmlActivity().getCurrentHtmlPagerAdapter() != null && adapter != null) {
			SZHtmlItem item = getHtmlActivity().getCurrentHtmlPagerAdapter().getCurrentItem();
			if (item == null) {
				adapter.collapseAll();
			} else {
				for (int i = 0; i < adapter.getItemCount(); i++) {
					IFlexible flexible = adapter.getItem(i);
					if (flexible instanceof SZIndexPage) {
						SZIndexPage page = (SZIndexPage) flexible;
						if (item.equals(page.mItem)) {
							adapter.expand(page);
							// Positions are read after expand, because the expansion inserts
							// sub-item rows that shift later rows.
							int pos = adapter.getGlobalPositionOf(page);
							adapter.toggleSelection(pos);
							if (force && !isHidden()) {
								adapter.smoothScrollToPosition(pos);
							} else {
								recyclerView.scrollToPosition(pos);
							}
							// Returning right after the first match also keeps the loop from
							// walking positions that the expansion just shifted.
							return;
						} else if (page.getSubItems() != null) {
							for (SZIndexArticle article : page.getSubItems()) {
								if (item.equals(article.mItem)) {
									adapter.expand(page);
									int pos = adapter.getGlobalPositionOf(page);
									adapter.toggleSelection(pos);
									int artPos = adapter.getGlobalPositionOf(article);
									if (force && !isHidden()) {
										adapter.smoothScrollToPosition(artPos);
									} else {
										if (adapter.getStickyPosition() == -1) {
											layoutManager.setExtraSpeed(!force);
											adapter.smoothScrollToPosition(artPos);
										} else {
											recyclerView.scrollToPosition(artPos);
										}
									}
									return;
								}
							}
						}
					} else if (flexible instanceof SZIndexArticle) {
						SZIndexArticle articleFlexible = (SZIndexArticle) flexible;
						if (item.equals(articleFlexible.mItem)) {
							adapter.expand(articleFlexible.getHeader());
							int artPos = adapter.getGlobalPositionOf(articleFlexible);
							if (force && !isHidden()) {
								adapter.smoothScrollToPosition(artPos);
							} else {
								recyclerView.scrollToPosition(artPos);
							}
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Sticky, expandable header row for one page; equality and hash delegate to the wrapped page,
	 * so rows compare by model, as updateCurrentSelection relies on. Its sub-items are filled by
	 * loadContent.
	 */
	public class SZIndexPage extends AbstractExpandableHeaderItem<SZIndexPage.SZIndexPageViewHolder, SZIndexArticle> {
		protected SZHtmlPage mItem;

		public SZIndexPage(SZHtmlPage item) {
			mItem = item;
		}

		@Override
		public int hashCode() {
			return mItem.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof SZIndexPage) {
				SZIndexPage inItem = (SZIndexPage) o;
				return inItem.mItem.equals(this.mItem);
			}
			return false;
		}

		@Override
		public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, SZIndexPageViewHolder holder, int position,
		                           List<Object> payloads) {
			holder.bindPage(mItem, isExpanded());
		}

		@Override
		public SZIndexPageViewHolder createViewHolder(final View view, final FlexibleAdapter<IFlexible> adapter) {
			return new SZIndexPageViewHolder(view, adapter);
		}

		@Override
		public int getLayoutRes() {
			return R.layout.html_index_page_item;
		}

		/**
		 * Passing true to the base constructor makes this holder usable as a sticky header.
		 */
		private class SZIndexPageViewHolder extends ExpandableViewHolder {

			protected SZHtmlPage page;

			private CheckedTextView titleView;
			private View shareButton;

			SZIndexPageViewHolder(View view, FlexibleAdapter adapter) {
				super(view, adapter, true);
				this.titleView = view.findViewById(R.id.htmlIndexPageTextView);

				this.shareButton = view.findViewById(R.id.htmlIndexPageShareBtn);
				// The share button is expected in html_index_page_item, since it is used without a
				// null check.
				shareButton.setOnClickListener(this);
			}

			/**
			 * The title is checked while the page is expanded, and the share button appears only
			 * for expanded pages of non-demo documents.
			 */
			void bindPage(SZHtmlPage item, boolean expanded) {
				this.page = item;
				if (page != null) {
					titleView.setText(page.getTitle());
					titleView.setChecked(expanded);
					if(!(page.getDocument() instanceof PdfDemoDocument) && expanded) {
						//this is no demo document, so show share
						shareButton.setVisibility(View.VISIBLE);
					} else {
						shareButton.setVisibility(View.GONE);
					}
				} else {
					this.titleView.setText(null);
					this.titleView.setChecked(false);
					this.shareButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onClick(View v) {
				// Shares the page and logs the event only when an analytics id exists; any other
				// click goes to the base class, which handles expansion.
				if(v == shareButton){
					getHtmlActivity().shareItem(page);
					String itemId = ModelHelper.gaItemId(page, true);

					if (itemId != null) {
						SZApp.get().getGA().trackEvent("share_ressort", itemId);
					}
				} else
					super.onClick(v);
			}

			/**
			 * Reads the expansion state after the base toggle, so the title check and share
			 * visibility follow the new state without a rebind.
			 */
			@Override
			protected void toggleExpansion() {
				super.toggleExpansion();
				final boolean expanded = SZIndexPage.this.isExpanded();
				if (this.page != null) {
					titleView.setChecked(expanded);
					if(!(page.getDocument() instanceof PdfDemoDocument) && expanded) {
						//this is no demo document and item is expanded, so show share
						shareButton.setVisibility(View.VISIBLE);
					} else {
						shareButton.setVisibility(View.GONE);
					}
				} else {
					this.titleView.setChecked(false);
					this.shareButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Row for one article; the header is its page, or null for an article listed at top level, and
	 * equality delegates to the wrapped article.
	 */
	public class SZIndexArticle extends AbstractSectionableItem<SZIndexArticle.HtmlIndexArticleViewHolder, SZIndexPage> {
		protected SZHtmlArticle mItem;

		public SZIndexArticle(SZHtmlArticle item, SZIndexPage header) {
			super(header);
			mItem = item;
		}

		@Override
		public int hashCode() {
			return mItem.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof SZIndexArticle) {
				SZIndexArticle inItem = (SZIndexArticle) o;
				return inItem.mItem.equals(mItem);
			}
			return false;
		}

		@Override
		public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, final HtmlIndexArticleViewHolder holder,
		                           int position, List<Object> payloads) {
			// Always binds with selected set to false, so article rows are shown unchecked.
			holder.bindArticle(mItem, false);
		}

		@Override
		public HtmlIndexArticleViewHolder createViewHolder(final View view, final FlexibleAdapter<IFlexible> adapter) {
			return new HtmlIndexArticleViewHolder(view, adapter);
		}

		@Override
		public int getLayoutRes() {
			return R.layout.html_index_article_item;
		}

		public class HtmlIndexArticleViewHolder extends FlexibleViewHolder {

			protected SZHtmlArticle mItem;

			private CheckedTextView overlineView;
			private CheckedTextView titleView;

			HtmlIndexArticleViewHolder(View view, FlexibleAdapter adapter) {
				super(view, adapter);
				this.overlineView = view.findViewById(R.id.htmlIndexArticleOverlineTextView);
				this.titleView = view.findViewById(R.id.htmlIndexArticleTitleTextView);
			}

			/**
			 * The upper line prefers the subtitle and falls back to the overline, for example an
			 * empty subtitle with overline "Politik" shows "Politik"; when both are empty, the
			 * line is hidden and cleared.
			 */
			void bindArticle(SZHtmlArticle item, boolean selected) {
				this.mItem = item;
				if (mItem != null) {
					if (mItem.getSubtitle() != null && mItem.getSubtitle().length() > 0) {
						this.overlineView.setText(mItem.getSubtitle());
						this.overlineView.setVisibility(View.VISIBLE);
						this.overlineView.setChecked(selected);
					} else if (mItem.getOverline() != null && mItem.getOverline().length() > 0) {
						this.overlineView.setText(mItem.getOverline());
						this.overlineView.setVisibility(View.VISIBLE);
						this.overlineView.setChecked(selected);
					} else {
						this.overlineView.setVisibility(View.GONE);
						this.overlineView.setText(null);
						this.overlineView.setChecked(false);
					}
					this.titleView.setText(mItem.getTitle());
					this.titleView.setChecked(selected);
				} else {
					this.overlineView.setText(null);
					this.overlineView.setChecked(false);
					this.titleView.setText(null);
					this.titleView.setChecked(false);
				}
			}
		}
	}

	/**
	 * Top row that shows the open issue through a DocumentViewHolder; equality delegates to the
	 * document.
	 */
	public class SZDocument extends AbstractFlexibleItem<SZDocument.SZDocumentItemHolder> {

		protected PdfDocument mItem;

		public SZDocument(PdfDocument item) {
			mItem = item;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof SZDocument) {
				SZDocument inItem = (SZDocument) o;
				return inItem.mItem.equals(mItem);
			}
			return false;
		}

		@Override
		public void bindViewHolder(final FlexibleAdapter<IFlexible> adapter, SZDocumentItemHolder holder, int position,
		                           List<Object> payloads) {
			holder.setDocumentItem(mItem);
		}

		@Override
		public SZDocumentItemHolder createViewHolder(final View view, final FlexibleAdapter<IFlexible> adapter) {
			return new SZDocumentItemHolder(view, adapter);
		}

		@Override
		public int getLayoutRes() {
			return R.layout.html_index_document_item;
		}

		/**
		 * Adapter-facing holder that hands binding to an SZDocumentViewHolder built on the same
		 * view.
		 */
		private class SZDocumentItemHolder extends FlexibleViewHolder {

			private DocumentViewHolder documentViewHolder;

			SZDocumentItemHolder(View view, FlexibleAdapter adapter) {
				super(view, adapter);
				this.documentViewHolder = new SZDocumentViewHolder(view);
			}

			public void setDocumentItem(final PdfDocument mItem) {
				this.documentViewHolder.setDocumentItem(mItem);
			}
		}

		/**
		 * Adds a share button, an optional close button and an archived marker to the base
		 * document row.
		 */
		private class SZDocumentViewHolder extends DocumentViewHolder {

			private View mShareBtn;
			private View mCloseBtn;
			private View mFavoriteDocInfo;

			public SZDocumentViewHolder(View view) {
				super(view);
				mShareBtn = view.findViewById(R.id.issueItemShareBtn);
				mShareBtn.setOnClickListener(this);

				mFavoriteDocInfo = view.findViewById(R.id.issueItemMarkedAsFavorite);

				mCloseBtn = view.findViewById(R.id.readerIndexCloseBtn);
				if (mCloseBtn != null) {
					mCloseBtn.setOnClickListener(this);
				}
			}

			/**
			 * Documents whose product is "SZ" get the medium cover; all others, including those
			 * without a document or product, get the small one.
			 */
			@Override
			public PdfDocument.CoverType getCoverType() {
				if (this.mDoc != null && this.mDoc.getProduct() != null && this.mDoc.getProduct().equals("SZ")) {
					return PdfDocument.CoverType.MEDIUM;
				} else {
					return PdfDocument.CoverType.SMALL;
				}
			}

			@Override
			public Fragment getFragment() {
				return HtmlIndexFragment.this;
			}

			/**
			 * The share analytics id is the document id plus "/" and the name, with double spaces
			 * collapsed and spaces turned into underscores, for example "id" and "Ausgabe  Mo"
			 * give "id/Ausgabe_Mo". The close button finishes the whole activity.
			 */
			@Override
			public void onClick(View v) {
				if (v == mShareBtn) {
					getHtmlActivity().shareDocument();

					String gaId = ModelHelper.gaDocumentId(mDoc);
					if (gaId != null && mDoc.getName() != null) {
						gaId += "/" + mDoc.getName();
					}
					if (gaId != null) {
						gaId = gaId.replaceAll(" {2}", " ").replaceAll(" ", "_");
						SZApp.get().getGA().trackEvent("share_ausgabe", gaId);
					}
				} else if (v == mCloseBtn) {
					getHtmlActivity().finish();
				}
			}

			@Override
			public void setDocumentItem(PdfDocument doc) {
				// The cover is sized before the base binding: product "SZ" gets orientation 0 and
				// the landscape cover dimensions, while other products get orientation 1 and the
				// portrait dimensions.
				ImageView cover = mCover;
				if(cover != null){

					if (cover instanceof FitFolderImageView) {
						FitFolderImageView folderImageView = (FitFolderImageView) cover;
						if (doc.getProduct().equalsIgnoreCase("SZ")) {
							folderImageView.setOrientation(0);
						} else {
							folderImageView.setOrientation(1);
						}
					}

					final int wh[];
					if(doc != null && doc.getProduct().equals("SZ")) {
						wh = new int[] {
							HtmlIndexFragment.this.getResources().getDimensionPixelSize(R.dimen.readerIndexCoverWidthLand),
							HtmlIndexFragment.this.getResources().getDimensionPixelSize(R.dimen.readerIndexCoverHeightLand)
						};
					} else {
						wh = new int[] {
							HtmlIndexFragment.this.getResources().getDimensionPixelSize(R.dimen.readerIndexCoverWidthPort),
							HtmlIndexFragment.this.getResources().getDimensionPixelSize(R.dimen.readerIndexCoverHeightPort)
						};
					}

					final FrameLayout.LayoutParams fl = ((FrameLayout.LayoutParams)mCover.getLayoutParams());
					fl.width = wh[0];
					fl.height = wh[1];
					mCover.setLayoutParams(fl);
				}

				super.setDocumentItem(doc);

				// Shows the marker when the archive reports the document as archived.
				if (App.get().archive().isDocumentArchived(doc)) {
					mFavoriteDocInfo.setVisibility(View.VISIBLE);
				} else {
					mFavoriteDocInfo.setVisibility(View.GONE);
				}

				// demo documents cannot be shared
				if(doc instanceof PdfDemoDocument) {
					mShareBtn.setVisibility(View.GONE);
				} else {
					mShareBtn.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
