/*
 * Runs the issue reader on top of HtmlReaderActivity. onCreate registers for download and bookmark
 * events and starts or resumes the issue package download while reading. setupLayoutOnCreate
 * builds the pager, bottom bar and toast menu. When the html interface finishes loading, the
 * reader jumps to the requested or last-read item, builds the index fragment and overlay, and may
 * show the tutorial. Item changes arrive through postWebViewChanged, which tracks the current
 * WebView and item, keeps per-item scroll offsets in mOffsets and saves the last read position;
 * links from pages go through handleUrl.
 */
package de.torrera;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlPagerAdapter;
import com.obnomex.html.HtmlReader;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDemoDocument;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.packages.IssuePackage;

import de.torrera.abo.LoginFragment;
import de.torrera.gui.BottomBarBehavior;
import de.torrera.gui.toast.CRToast;
import de.torrera.gui.toast.CRToastManager;
import de.torrera.messages.ActionMessagePopupFragment;
import de.torrera.messages.issue.IssueMessagePopupFragment;
import de.torrera.messages.reader.BookmarkNotLoggedInMessagePopupFragment;
import de.torrera.model.ModelHelper;
import de.torrera.model.bookmarks.SZBookmarkItem;
import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlItem;
import de.torrera.model.reader.SZHtmlPage;
import de.torrera.reader.BaseHtmlInterface;
import de.torrera.reader.SZBookmarkHtmlInterface;
import de.torrera.reader.SZHtmlInterface;
import de.torrera.reader.SZHtmlPagerAdapter;
import de.torrera.reader.SZMHtmlInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The issue reader: pager of the issue's pages and articles, bottom bar, toast menu (bookmark,
 * share, text size), table of contents, links, reading position and full-screen video.
 */
public class HtmlActivity extends HtmlReaderActivity implements View.OnClickListener,
		BottomBarBehavior.BottomBarBehaviorListener, ActionMessagePopupFragment.ActionMessageActivityCallback {

	public static final boolean FIX_FOR_SCROLLING_TO_LAST_POSTION = true;

	/**
	 * Tag the index fragment is added under, so setupIndexFragment finds a restored one instead of
	 * adding a second.
	 */
	private static final String INDEX_FRAGMENT_TAG = "htmlIndex";

	/**
	 * Font size level (1 to 3) per issue structure, filled lazily from the app setting by
	 * getFontSizeLvl and changed by setFontSize.
	 */
	protected HashMap<String, Integer> mFontSizeLvl = new HashMap<String, Integer>();

	/**
	 * Vertical scroll offset per item content path. Items without a content path are never stored,
	 * and a later put for the same path overwrites the earlier one.
	 */
	private final HashMap<String, Integer> mOffsets = new HashMap<String, Integer>();

	/**
	 * Set by postWebViewChanged; onPause saves the position only when both this and mCurrentItem
	 * are non-null.
	 */
	private WebView mCurrentWebView;
	private SZHtmlItem mCurrentItem;

	private BottomBarBehavior mBottomBarBehavior;
	/**
	 * Mirrors the bottom bar state from onHiddenChanged; setupOverlay hides the toast menu while
	 * this is true.
	 */
	private boolean mBottomBarHidden = false;

	private View mToastMenu;
	private View mBookmarkBtn;
	private View mShareBtn;
	private View mTextSizeBtn;
	private View mTextSizeLayout;
	private View mTextSizeSmallBtn;
	private View mTextSizeMediumBtn;
	private View mTextSizeLargeBtn;
	private View mHomeBtn;
	private View mRessortBtn;
	private View mRessortBtnSeparator;
	private View mIndexBtn;
	private View mCloseBtn;
	private View mDownloadBar;
	private ProgressBar mDownloadProgressBar;

	/**
	 * Stays null when the layout has no index button or container, which turns every index call
	 * into a no-op.
	 */
	private Fragment mIndexFragment;

	/**
	 * A non-null mCustomView means a video is full screen: a second one is refused and back closes
	 * it.
	 */
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a pager nothing below applies, so the method stops before registering for any
		// event.
		if (mPager == null) {
			return;
		}

		// uiEvent handles these three names.
		EV.register("evZipDirReady", this);
		EV.register("evZipDirDlError", this);
		EV.register("EV_BOOKMARK_UPDATED", this);

		// Opened before its package is ready (or to update it): the download runs while reading.
		if (mDoc != null) {
			DownloadPackage pkg = App.get().getIssuePackage(mDoc);
			if (pkg != null) {
				// The package's queue event is also delivered; uiEvent reacts to any event whose
				// data is an IssuePackage.
				EV.register(pkg.getEvQueueZipDirEvent(), this);
				// A forced update downloads again even a ready package; the second argument is
				// false only for demo documents.
				if (getIntent().getBooleanExtra(EXTRA_FORCE_UPDATE, false)) {
					App.get().downloadDoc(mDoc, !(mDoc instanceof PdfDemoDocument), true);
				} else if (pkg.getStatus() != DownloadPackage.PackageStatus.READY) {
					App.get().downloadDoc(mDoc);
				}
				// The bar shows only while the package is queued or downloading.
				updateDownloadBar(pkg);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCurrentWebView != null && mCurrentItem != null) {
			// The visible scroll position is cached first, because saveLastRead reads the offset
			// back from mOffsets.
			cacheOffset(mCurrentWebView.getScrollY(), mCurrentItem);
			saveLastRead();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation can switch sticky mode on or off, so the index is shown or hidden to match the
		// new mode.
		if (mIndexFragment != null) {
			showIndexFragment(isStickyToc());
		}
	}

	protected int getLayoutId() {
		// Only the structure "SZM" gets its own layout; every other value, including null, uses
		// the default one.
		return "SZM".equals(getIssueStructure()) ? R.layout.html_reader_activity_szm : R.layout.html_reader_activity;
	}

	protected boolean supportsTutorial() {
		return true;
	}

	@Override
	protected ViewPager setupLayoutOnCreate() {
		setContentView(getLayoutId());

		// The toast menu is its own layout, inflated into its container unless the layout holds it.
		mToastMenu = findViewById(R.id.readerToastMenu);
		if (mToastMenu instanceof ViewGroup && findViewById(R.id.readerBookmarkBtn) == null) {
			getLayoutInflater().inflate(R.layout.html_reader_toast_menu, (ViewGroup) mToastMenu, true);
		}
		// bindClick tolerates ids missing from the chosen layout, so any of these fields may be
		// null and later code checks each one.
		mBookmarkBtn = bindClick(R.id.readerBookmarkBtn);
		mShareBtn = bindClick(R.id.readerShareBtn);
		mTextSizeBtn = bindClick(R.id.readerTextSizeBtn);
		mTextSizeSmallBtn = bindClick(R.id.readerTextSizeSmallBtn);
		mTextSizeMediumBtn = bindClick(R.id.readerTextSizeMediumBtn);
		mTextSizeLargeBtn = bindClick(R.id.readerTextSizeLargeBtn);
		mTextSizeLayout = findViewById(R.id.readerTextSizeLayout);
		mHomeBtn = bindClick(R.id.readerHomeBtn);
		mRessortBtn = bindClick(R.id.readerRessortBtn);
		mRessortBtnSeparator = findViewById(R.id.readerRessortBtnSeparator);
		mIndexBtn = bindClick(R.id.readerIndexBtn);
		mCloseBtn = bindClick(R.id.readerCloseBtn);
		mDownloadBar = findViewById(R.id.inclReaderDownloadBar);
		mDownloadProgressBar = (ProgressBar) findViewById(R.id.readerDownloadProgressBar);

		// Text size panel, toast menu and download bar start hidden; setupOverlay and
		// updateDownloadBar show them later.
		if (mTextSizeLayout != null) {
			mTextSizeLayout.setVisibility(View.GONE);
		}
		if (mToastMenu != null) {
			mToastMenu.setVisibility(View.GONE);
		}
		if (mDownloadBar != null) {
			mDownloadBar.setVisibility(View.GONE);
		}

		View bar = findViewById(R.id.inclReaderBottomBar);
		// The behavior is attached only when the bar's parent is a CoordinatorLayout; otherwise
		// mBottomBarBehavior stays null and isBottomBarHidden reports true.
		if (bar != null && bar.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
			mBottomBarBehavior = new BottomBarBehavior(bar, this);
			((CoordinatorLayout.LayoutParams) bar.getLayoutParams()).setBehavior(mBottomBarBehavior);
		}

		// The loading indicator stays visible until onHtmlLoadingDone hides it.
		View loading = findViewById(R.id.htmlManifestLoading);
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}

		return (ViewPager) findViewById(R.id.htmlViewPager);
	}

	/**
	 * Returns null for ids the layout does not hold, without registering a listener.
	 */
	private View bindClick(int id) {
		View v = findViewById(id);
		if (v != null) {
			v.setOnClickListener(this);
		}
		return v;
	}

	@Override
	protected HtmlInterface initHtmlInterface(PdfDocument doc, String htmlRootDir) {
		// The same force-update extra as in onCreate is passed on; "SZM" picks SZMHtmlInterface,
		// any other structure SZHtmlInterface.
		boolean update = getIntent().getBooleanExtra(EXTRA_FORCE_UPDATE, false);
		if ("SZM".equals(getIssueStructure())) {
			return new SZMHtmlInterface(doc, this, htmlRootDir, ISSUE_MANIFEST_FILENAME, update);
		}
		return new SZHtmlInterface(doc, this, htmlRootDir, ISSUE_MANIFEST_FILENAME, update);
	}

	public BaseHtmlInterface getHtmlInterface() {
		return (BaseHtmlInterface) mHtmlInterface;
	}

	@Override
	public SZHtmlPagerAdapter getCurrentHtmlPagerAdapter() {
		return (SZHtmlPagerAdapter) super.getCurrentHtmlPagerAdapter();
	}

	public SZHtmlItem getCurrentItem() {
		return mCurrentItem;
	}

	@Override
	protected void onHtmlLoadingDone(boolean success) {
		// Loading can end after the user has left, so a finishing activity gets no dialog and no
		// navigation.
		if (isFinishing()) {
			return;
		}
		View loading = findViewById(R.id.htmlManifestLoading);
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}

		// A failed load or a missing interface leaves nothing to read; the dialog's button closes
		// the reader.
		if (!success || getHtmlInterface() == null) {
			showMsgOkDialog(0, R.string.readerLoadingError, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return;
		}

		// The reader is positioned first; the index and the overlay are then built for the adapter
		// page it is on.
		navigateToArticleUrl();
		setupIndexFragment();

		SZHtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
		if (adapter != null) {
			setupOverlay(adapter, adapter.getCurrPageIdx(), true);
		}

		if (supportsTutorial()) {
			showTutorial();
		}
	}

	/**
	 * Goes to the item named by the url to open, else by the start page path (the last read item,
	 * with its offset). Without either the reader stays on the first item.
	 */
	public boolean navigateToArticleUrl() {
		BaseHtmlInterface htmlInterface = getHtmlInterface();
		if (htmlInterface == null) {
			return false;
		}
		String url = getIntent().getStringExtra(EXTRA_URL_TO_OPEN);
		// The explicit url wins. Only when it names no item is the start page path tried, and its
		// offset is cached under that item's path, where offsetForPage finds it.
		SZHtmlItem item = url != null ? htmlInterface.findItemWithUrl(url) : null;
		if (item == null) {
			item = htmlInterface.findItemByPath(getIntent().getStringExtra(EXTRA_HTML_START_PAGE_PATH), null, null, null);
			if (item != null) {
				// The long extra is narrowed to int; e.g. an offset of 1200 is stored as 1200
				// under the item's content path.
				cacheOffset((int) getIntent().getLongExtra(EXTRA_HTML_START_PAGE_OFFSET, 0), item);
			}
		}
		if (item == null) {
			return false;
		}
		gotoItem(item);
		return true;
	}

	/**
	 * Selects the item in the current adapter; otherwise goes back to the main adapter and selects
	 * it there, or selects its page and opens the page's articles on it.
	 */
	public void gotoItem(SZHtmlItem item) {
		SZHtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
		if (item == null || adapter == null) {
			return;
		}
		// An item in the current adapter for which isParentItem is false is selected directly,
		// without animation.
		int idx = adapter.getPageIdx(item);
		if (idx >= 0 && !adapter.isParentItem(item)) {
			mPager.setCurrentItem(idx, false);
			return;
		}

		// Otherwise the item is looked up in the main adapter, falling back to its parent page;
		// when neither is there, nothing happens.
		SZHtmlPagerAdapter main = getMainAdapter();
		SZHtmlPage page = item.getParentPage();
		idx = main.getPageIdx(item);
		// E.g. an article missing from the main adapter whose page sits at index 4 gives idx -1
		// and mainIdx 4.
		int mainIdx = idx >= 0 ? idx : main.getPageIdx(page);
		if (mainIdx < 0) {
			return;
		}
		// Stacked adapters are popped down to one history entry, and that last pop selects
		// mainIdx, leaving the main adapter on the target.
		while (mPagerHistory.size() > 1) {
			popPagerAdapter();
		}
		if (!mPagerHistory.isEmpty()) {
			popPagerAdapter(mainIdx);
		} else {
			// With no history the current adapter already is the main one.
			mPager.setCurrentItem(mainIdx, false);
		}

		// idx below 0 means only the page was found: an adapter of that page's articles is pushed
		// and positioned on the item, so in the example above the article opens over page 4.
		if (idx < 0) {
			SZHtmlPagerAdapter articles = new SZHtmlPagerAdapter(getHtmlInterface(), page, page.getArticles());
			pushPagerAdapter(articles, articles.getPageIdx(item));
		}
	}

	private SZHtmlPagerAdapter getMainAdapter() {
		// The first history entry holds the adapter that was replaced first, the main one; with
		// empty history the current adapter is the main one.
		return mPagerHistory.isEmpty() ? getCurrentHtmlPagerAdapter() : (SZHtmlPagerAdapter) mPagerHistory.firstElement().mHistoryAdapter;
	}

	/**
	 * The pager adapter hands over its displayed WebView. The page scripts learn it through
	 * eventDisplayedWebViewChanged; the item left keeps its scroll offset.
	 */
	public void postWebViewChanged(WebView wv, SZHtmlItem item) {
		WebView oldWebView = mCurrentWebView;
		if (wv != oldWebView) {
			mCurrentWebView = wv;
			// Posted only when the WebView really changes, not on every call.
			EV.post("eventDisplayedWebViewChanged", wv);
		}
		// A null item, or the same item again (e.g. only the WebView changed), stops here without
		// saving or rebuilding the overlay.
		if (item == null || item.equals(mCurrentItem)) {
			return;
		}
		// The offset of the item being left is read from the old WebView before mCurrentItem moves
		// on.
		if (oldWebView != null && mCurrentItem != null) {
			cacheOffset(oldWebView.getScrollY(), mCurrentItem);
		}
		mCurrentItem = item;
		// Saved on every item change, so the last read path and offset follow the reader.
		saveLastRead();

		SZHtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
		if (adapter != null) {
			setupOverlay(adapter, adapter.getCurrPageIdx(), false);
		}
		// The selection is updated only once the fragment has a view: true is passed for the index
		// list, false for the pinboard; the thumb fragment gets no update.
		if (mIndexFragment instanceof HtmlIndexFragment && mIndexFragment.getView() != null) {
			((HtmlIndexFragment) mIndexFragment).updateCurrentSelection(true);
		} else if (mIndexFragment instanceof HtmlPinboardIndexFragment && mIndexFragment.getView() != null) {
			((HtmlPinboardIndexFragment) mIndexFragment).updateCurrentSelection(false);
		}
	}

	private void saveLastRead() {
		// Both stored values are keyed by issue and content path, so nothing is saved without a
		// document, an item or a path.
		if (mDoc == null || mCurrentItem == null || mCurrentItem.getContentPath() == null) {
			return;
		}
		HtmlReader.get().setLastReadPagePath(getIssueId(), mCurrentItem.getContentPath());
		// The offset comes from mOffsets, so callers cache the current scroll position first, as
		// onPause does.
		HtmlReader.get().setLastReadPageOffset(getIssueId(), offsetForPage(mCurrentItem));
	}

	public long offsetForPage(SZHtmlItem item) {
		// Null items, items without a path and paths never cached all give 0.
		Integer offset = item != null && item.getContentPath() != null ? mOffsets.get(item.getContentPath()) : null;
		return offset != null ? offset : 0;
	}

	public void cacheOffset(int scrollY, SZHtmlItem item) {
		if (item != null && item.getContentPath() != null) {
			mOffsets.put(item.getContentPath(), scrollY);
		}
	}

	/* overlay: bottom bar and toast menu */

	protected void setupOverlay(HtmlPagerAdapter adapter, int currentIndex, boolean initializing) {
		// Each toast menu button follows what the adapter allows at this index, and the text size
		// panel is collapsed whenever the overlay is rebuilt.
		boolean bookmarks = adapter.bookmarksEnabled(currentIndex);
		boolean share = adapter.sharePageEnabled(currentIndex);
		boolean fontSize = adapter.fontSizeAdjustEnabled(currentIndex);
		setVisible(mBookmarkBtn, bookmarks);
		if (mBookmarkBtn != null) {
			mBookmarkBtn.setSelected(bookmarks && adapter.isBookmarked(currentIndex));
		}
		setVisible(mShareBtn, share);
		setVisible(mTextSizeBtn, fontSize);
		setVisible(mTextSizeLayout, false);
		// The menu shows when at least one button is usable and the bottom bar is not hidden; e.g.
		// share allowed but the bar hidden gives GONE.
		setVisible(mToastMenu, (bookmarks || share || fontSize) && !mBottomBarHidden);

		// The section button shows only when the current item has a parent page other than itself;
		// an item that is its own parent page hides it.
		boolean inPage = mCurrentItem != null && mCurrentItem.getParentPage() != null && mCurrentItem.getParentPage() != mCurrentItem;
		setVisible(mRessortBtn, inPage);
		setVisible(mRessortBtnSeparator, inPage);

		updateFontSizeButtons();
	}

	private static void setVisible(View v, boolean visible) {
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The setting is read once per structure and clamped to 1..3, e.g. a stored 5 becomes 3 and 0
	 * becomes 1; later calls return the cached value.
	 */
	private int getFontSizeLvl() {
		String structure = getIssueStructure();
		if (!mFontSizeLvl.containsKey(structure)) {
			mFontSizeLvl.put(structure, Math.max(1, Math.min(3, SZApp.get().getSettingTextSize(structure))));
		}
		return mFontSizeLvl.get(structure);
	}

	protected void updateFontSizeButtons() {
		int lvl = getFontSizeLvl();
		if (mTextSizeSmallBtn != null) {
			mTextSizeSmallBtn.setSelected(lvl == 1);
		}
		if (mTextSizeMediumBtn != null) {
			mTextSizeMediumBtn.setSelected(lvl == 2);
		}
		if (mTextSizeLargeBtn != null) {
			mTextSizeLargeBtn.setSelected(lvl == 3);
		}
	}

	/**
	 * Map and setting are written together, so the buttons and later reads agree; the level passed
	 * in is not clamped.
	 */
	private void setFontSize(int lvl) {
		mFontSizeLvl.put(getIssueStructure(), lvl);
		SZApp.get().setSettingTextSize(getIssueStructure(), lvl);
		updateFontSizeButtons();
	}

	private void toggleBookmark() {
		SZHtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
		if (adapter == null) {
			return;
		}
		int idx = adapter.getCurrPageIdx();
		boolean bookmarked = adapter.isBookmarked(idx);
		// Only adding needs an active bookmark store; without one the not-logged-in popup shows
		// instead, while removal goes ahead.
		if (!bookmarked && (App.get().bookmarks() == null || !App.get().bookmarks().isActive())) {
			new BookmarkNotLoggedInMessagePopupFragment().show(getSupportFragmentManager(), "inappPopup");
			return;
		}
		if (adapter.setBookmark(idx, !bookmarked)) {
			// The message uses the old state: a page that was bookmarked reports removal.
			CRToastManager.show(new CRToast(this, getString(bookmarked ? R.string.readerBookmarkRemoved : R.string.readerBookmarkAdded)));
		}
		if (mBookmarkBtn != null) {
			// The button state is read back from the adapter rather than assumed, since
			// setBookmark may not have changed it.
			mBookmarkBtn.setSelected(adapter.isBookmarked(idx));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBookmarkBtn) {
			toggleBookmark();
		} else if (v == mShareBtn) {
			shareItem(mCurrentItem);
		} else if (v == mTextSizeBtn) {
			// Toggles the text size panel; a missing panel keeps it hidden.
			setVisible(mTextSizeLayout, mTextSizeLayout != null && mTextSizeLayout.getVisibility() != View.VISIBLE);
		} else if (v == mTextSizeSmallBtn) {
			setFontSize(1);
		} else if (v == mTextSizeMediumBtn) {
			setFontSize(2);
		} else if (v == mTextSizeLargeBtn) {
			setFontSize(3);
		} else if (v == mHomeBtn) {
			// Home goes to the main adapter's first item; gotoItem ignores a null item.
			gotoItem(getMainAdapter() != null ? getMainAdapter().getItem(0) : null);
		} else if (v == mRessortBtn) {
			// The section button goes to the current item's parent page.
			gotoItem(mCurrentItem != null ? mCurrentItem.getParentPage() : null);
		} else if (v == mIndexBtn) {
			toggleIndexFragment();
		} else if (v == mCloseBtn) {
			finish();
		}
	}

	public boolean isBottomBarHidden() {
		// A missing behavior counts as hidden.
		return mBottomBarBehavior == null || mBottomBarBehavior.isHidden();
	}

	public void toggleBottomMenu() {
		if (mBottomBarBehavior != null) {
			mBottomBarBehavior.toggle();
		}
	}

	public void setBottomMenuVisible(boolean visible) {
		if (mBottomBarBehavior != null) {
			mBottomBarBehavior.setVisible(visible, true);
		}
	}

	@Override
	public void onHiddenChanged(BottomBarBehavior behavior, boolean hidden) {
		// Stored before the overlay is rebuilt, because setupOverlay reads it for the toast menu.
		mBottomBarHidden = hidden;
		SZHtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
		if (adapter != null) {
			setupOverlay(adapter, adapter.getCurrPageIdx(), false);
		}
	}

	/* table of contents */

	private boolean isStickyToc() {
		// Sticky only on landscape non-phone screens, when the app supports it and the preference
		// (default true) allows it.
		return !App.get().isSmartphone(this) && !App.get().isPortrait(this) && SZApp.get().isStickyIndexSupported()
				&& App.getPreferences().getBoolean("htmlReaderStickyToc", true);
	}

	/**
	 * A sticky index stays open after clicks; otherwise it is toggled closed.
	 */
	public boolean shouldToggleIndexFragmentAfterItemClick() {
		return !isStickyToc();
	}

	public boolean shouldToggleIndexFragmentAfterReaderClick() {
		return !isStickyToc();
	}

	private void setupIndexFragment() {
		// Without the index button or the full-screen container no fragment is created.
		if (mIndexBtn == null || findViewById(R.id.main_full_screen_container) == null) {
			return;
		}
		// A fragment the manager restored is reused; a new one is added hidden and committed at
		// once, so it is attached before loadIndexContent runs.
		mIndexFragment = getSupportFragmentManager().findFragmentByTag(INDEX_FRAGMENT_TAG);
		if (mIndexFragment == null) {
			// Bookmark readers get the pinboard, "SZM" issues the thumb view, all others the index
			// list.
			if (mHtmlInterface instanceof SZBookmarkHtmlInterface) {
				mIndexFragment = new HtmlPinboardIndexFragment();
			} else if ("SZM".equals(getIssueStructure())) {
				mIndexFragment = new HtmlThumbFragment();
			} else {
				mIndexFragment = new HtmlIndexFragment();
			}
			getSupportFragmentManager().beginTransaction().add(R.id.main_full_screen_container, mIndexFragment, INDEX_FRAGMENT_TAG)
					.hide(mIndexFragment).commitNowAllowingStateLoss();
		}
		loadIndexContent();
		showIndexFragment(isStickyToc());
	}

	private void loadIndexContent() {
		List<SZHtmlItem> pages = getHtmlInterface() != null ? getHtmlInterface().getPages() : null;
		// Skipped until the fragment has a view and the interface has pages; the evZipDirReady
		// event calls this again.
		if (pages == null || mIndexFragment == null || mIndexFragment.getView() == null) {
			return;
		}
		if (mIndexFragment instanceof HtmlIndexFragment) {
			((HtmlIndexFragment) mIndexFragment).loadContent(mDoc, pages);
		} else if (mIndexFragment instanceof HtmlThumbFragment) {
			((HtmlThumbFragment) mIndexFragment).loadContent(mDoc, pages);
		} else if (mIndexFragment instanceof HtmlPinboardIndexFragment) {
			((HtmlPinboardIndexFragment) mIndexFragment).loadContent();
		}
	}

	public void toggleIndexFragment() {
		if (mIndexFragment != null) {
			// A hidden fragment is shown, a visible one hidden.
			showIndexFragment(mIndexFragment.isHidden());
		}
	}

	private void showIndexFragment(boolean show) {
		if (mIndexFragment == null || isFinishing()) {
			return;
		}
		// A transaction runs only when the state changes, i.e. show requested while hidden or hide
		// requested while shown.
		if (show == mIndexFragment.isHidden()) {
			if (show) {
				getSupportFragmentManager().beginTransaction().show(mIndexFragment).commitAllowingStateLoss();
			} else {
				getSupportFragmentManager().beginTransaction().hide(mIndexFragment).commitAllowingStateLoss();
			}
		}
		// On wide screens the open index keeps its room beside the pages.
		setVisible(findViewById(R.id.htmlIndexPlaceholder), show && isStickyToc());
	}

	@Override
	public boolean overlayHandleBackPressed() {
		// Back first closes a full-screen video, then a non-sticky index, then lets the adapter
		// handle it; false leaves it to the caller.
		if (mCustomView != null) {
			onHideCustomView();
			return true;
		}
		// A sticky index is part of the layout, so back leaves it open.
		if (mIndexFragment != null && !mIndexFragment.isHidden() && !isStickyToc()) {
			showIndexFragment(false);
			return true;
		}
		SZHtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
		return adapter != null && adapter.onBackPressed();
	}

	/* links */

	/**
	 * Mail, PDF, items of this issue, links to another issue (issue popup, its choice goes back to
	 * the parent) and web links (custom tab). False lets the WebView load the url itself.
	 */
	public boolean handleUrl(String url, SZHtmlItem item, boolean pageFinishedLoading) {
		if (url == null) {
			return false;
		}
		// Mail links are always consumed, with a dialog when no app can send mail.
		if (url.startsWith("mailto:")) {
			try {
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
			} catch (ActivityNotFoundException noEmailApp) {
				showMsgOkDialog(0, R.string.noEmailAppFound, R.string.OK, null);
			}
			return true;
		}
		Uri uri = Uri.parse(url);
		// E.g. a path ending in Report.PDF is lowercased to report.pdf and treated as a PDF.
		String lastSegment = uri.getLastPathSegment();
		if (lastSegment != null && lastSegment.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
			try {
				// downloadAndOpenPdf reports a failure by returning false rather than throwing.
				if (!PdfActivity.downloadAndOpenPdf(this, url, SZApp.get().getOnlinePdfsCacheDir())) {
					showMsgOkDialog(0, R.string.readerLoadingError, R.string.OK, null);
				}
			} catch (Throwable t) {
				// nothing to open
			}
			// A PDF url is consumed even when opening it failed.
			return true;
		}
		SZHtmlItem target = getHtmlInterface() != null ? getHtmlInterface().findItemWithUrl(url) : null;
		// A link to the item already shown is not handled here, so it falls through to the later
		// checks.
		if (target != null && !target.equals(item)) {
			gotoItem(target);
			return true;
		}
		String shareBaseUrl = Consts.get.SHARE_ISSUE_URL_PROD;
		if (url.startsWith(shareBaseUrl) || url.startsWith(shareBaseUrl.replace("http://", "https://"))) {
			List<String> segments = uri.getPathSegments();
			PdfDocument doc = segments != null && segments.size() >= 4 ? App.get().findDocument(segments.get(3)) : null;
			if (doc != null) {
				IssueMessagePopupFragment popup = new IssueMessagePopupFragment();
				Bundle args = new Bundle();
				args.putParcelable("argIssue", doc);
				args.putString(IssueMessagePopupFragment.ARG_DOCUMENT_URL, url);
				popup.setArguments(args);
				popup.show(getSupportFragmentManager(), "bigPopup");
				return true;
			}
		}
		// Web links go to a custom tab only after the page has finished loading; earlier ones
		// return false and the WebView loads them.
		if ((url.startsWith("http://") || url.startsWith("https://")) && pageFinishedLoading) {
			// The runnable is started on a thread of its own.
			new Thread(new DelayedCustomTabsRunnable(this, url)).start();
			return true;
		}
		return false;
	}

	@Override
	public void onActionPopupResult(int requestCode, Intent data) {
		// Open and update both finish with RESULT_OPEN_DOCUMENT; the login request from the
		// bookmark popup opens the login dialog and keeps the reader open.
		if (requestCode == IssueMessagePopupFragment.RESULT_BUY_DOCUMENT) {
			finishWithResult(IssueMessagePopupFragment.RESULT_BUY_DOCUMENT, data);
		} else if (requestCode == IssueMessagePopupFragment.RESULT_OPEN_DOCUMENT || requestCode == IssueMessagePopupFragment.RESULT_UPDATE_DOCUMENT) {
			finishWithResult(IssueMessagePopupFragment.RESULT_OPEN_DOCUMENT, data);
		} else if (requestCode == BookmarkNotLoggedInMessagePopupFragment.RESULT_LOGIN) {
			LoginFragment login = new LoginFragment();
			login.setArguments(new Bundle());
			login.show(getSupportFragmentManager(), "bigPopup");
		}
	}

	/**
	 * The parent (request 101) opens the other issue or its offer. Started without a caller, the
	 * reader hands the result to MainActivity, which reads the same extras in onNewIntent.
	 */
	private void finishWithResult(int resultCode, Intent data) {
		// Without data nothing is reported and the reader stays open.
		if (data == null) {
			return;
		}
		if (getCallingActivity() == null) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtras(data);
			intent.putExtra("requestCode", MainActivity.HTML_READER_REQUEST_CODE);
			intent.putExtra("resultCode", resultCode);
			// With CLEAR_TOP and SINGLE_TOP an existing MainActivity is brought forward and
			// receives the intent instead of a new instance being created.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else {
			setResult(resultCode, data);
		}
		finish();
	}

	/* share */

	public void shareItem(SZHtmlItem item) {
		// No item falls back to sharing the whole issue.
		if (item == null) {
			shareDocument();
			return;
		}
		String product, issueId, title = null;
		// Bookmarks carry their own product and issue; other items use their document or the
		// reader's, and demo issues are not shared.
		if (item instanceof SZBookmarkItem) {
			product = ((SZBookmarkItem) item).getProduct();
			issueId = ((SZBookmarkItem) item).getIssueId();
			title = ((SZBookmarkItem) item).getTitle();
		} else {
			PdfDocument doc = item.getDocument() != null ? item.getDocument() : mDoc;
			if (doc == null || doc instanceof PdfDemoDocument) {
				return;
			}
			product = doc.getProduct();
			issueId = doc.getIssueId();
			title = doc.getName();
		}
		// Article and page titles override the document or bookmark title.
		if (item instanceof SZHtmlArticle) {
			title = ((SZHtmlArticle) item).getTitle();
		} else if (item instanceof SZHtmlPage) {
			title = ((SZHtmlPage) item).getTitle();
		}
		// E.g. product sz, issue 123 and content path p1/a.html give the share root followed by
		// /sz/123/p1/a.html.
		String url = Consts.get.SHARE_ISSUE_URL_PROD + "/" + product + "/" + issueId;
		if (item.getContentPath() != null) {
			url += "/" + item.getContentPath();
		}
		share(title, url);
	}

	public void shareDocument() {
		if (mDoc == null || mDoc instanceof PdfDemoDocument) {
			return;
		}
		// Demo or missing documents are not shared.
		share(mDoc.getName(), Consts.get.SHARE_ISSUE_URL_PROD + "/" + mDoc.getProduct() + "/" + mDoc.getIssueId());
	}

	private void share(String subject, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		intent.putExtra(Intent.EXTRA_TEXT, url);
		// A chooser lets the user pick the app each time.
		startActivity(Intent.createChooser(intent, getString(R.string.pdf_share_choose_app)));
	}

	/* full-screen video */

	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		ViewGroup container = (ViewGroup) findViewById(R.id.fullScreenLayer);
		// A second video while one is shown, or a layout without the layer, is refused by
		// reporting the view as hidden right away.
		if (mCustomView != null || container == null) {
			callback.onCustomViewHidden();
			return;
		}
		mCustomView = view;
		mCustomViewCallback = callback;
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.setVisibility(View.VISIBLE);
	}

	public void onHideCustomView() {
		// Nothing to do when no video is shown.
		if (mCustomView == null) {
			return;
		}
		ViewGroup container = (ViewGroup) findViewById(R.id.fullScreenLayer);
		container.removeView(mCustomView);
		container.setVisibility(View.GONE);
		mCustomView = null;
		// The callback is cleared after use, so it runs once per video.
		if (mCustomViewCallback != null) {
			mCustomViewCallback.onCustomViewHidden();
			mCustomViewCallback = null;
		}
	}

	/* tutorial, shown once per structure */

	private void showTutorial() {
		// Any structure other than "SZM" counts as SZ; each has its own counter.
		String structure = "SZM".equals(getIssueStructure()) ? "SZM" : "SZ";
		String key = "SZM".equals(structure) ? ModelHelper.PREF_SZM_TUTORIAL_COUNT : ModelHelper.PREF_SZ_TUTORIAL_COUNT;
		int count = App.getPreferences().getInt(key, 0);
		String url = SZApp.get().getTutorialUrl(structure);
		// Shown until the counter reaches TIMES_TO_SHOW_TUTORIAL, and never without a url; e.g.
		// count 0 with a limit of 2 shows it and stores 1.
		if (count >= ModelHelper.TIMES_TO_SHOW_TUTORIAL || url == null || url.length() == 0) {
			return;
		}
		// The counter is raised with commit, which writes synchronously, before the dialog shows,
		// so a quickly closed dialog still counts.
		App.editPreferences().putInt(key, count + 1).commit();
		WebViewDialogFragment dialog = new WebViewDialogFragment();
		Bundle args = new Bundle();
		args.putString(BaseWebViewFragment.ARG_URL, url);
		args.putBoolean(BaseWebViewFragment.ARG_SUPPORTS_NAV_BUTTONS, false);
		args.putString(BaseWebViewFragment.ARG_TITLE, getString(R.string.tutorialTitle));
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "bigPopup");
	}

	/* download of the issue package */

	private void updateDownloadBar(DownloadPackage pkg) {
		DownloadPackage.PackageStatus status = pkg.getStatus();
		// Ready or failed packages hide the bar.
		boolean loading = status == DownloadPackage.PackageStatus.DOWNLOADING || status == DownloadPackage.PackageStatus.DOWNLOAD_QUEUED;
		setVisible(mDownloadBar, loading);
		if (loading && mDownloadProgressBar != null) {
			mDownloadProgressBar.setMax(100);
			// The bar's maximum is set to 100 each time, so progress is asked for on the same
			// 0..100 scale.
			mDownloadProgressBar.setProgress(pkg.getDownloadProgress(100));
		}
	}

	@Override
	public boolean uiEvent(String name, Object data) {
		// Events arriving after destroy are refused.
		if (isDestroyed()) {
			return false;
		}
		// Package events update the bar only for this reader's issue; events for other issues are
		// still consumed (true).
		if (data instanceof IssuePackage) {
			IssuePackage pkg = (IssuePackage) data;
			if (mDoc != null && mDoc.getIssueId() != null && mDoc.getIssueId().equals(pkg.getIssueId())) {
				updateDownloadBar(pkg);
				// Once the issue's files are ready, the index loads content it may have skipped
				// earlier.
				if (name.equals("evZipDirReady")) {
					loadIndexContent();
				}
			}
			return true;
		}
		if (name.equals("EV_BOOKMARK_UPDATED")) {
			SZHtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
			if (adapter != null && mBookmarkBtn != null) {
				mBookmarkBtn.setSelected(adapter.isBookmarked(adapter.getCurrPageIdx()));
			}
			return true;
		}
		// Zip events whose data is not a package are still consumed; any other name returns false.
		return name.equals("evZipDirReady") || name.equals("evZipDirDlError");
	}
}
