/*
 * Shows a PDF as swipeable pages. onCreate either reuses the static library left open for the same
 * file path or starts PdfLoadTask, whose result reaches fireOnPdfLoadingFinished on the UI thread.
 * That method groups raw pages into view pages (one per raw page in portrait, two-page spreads in
 * landscape), hands them to the ViewPager through PdfPageAdapter and builds the overlay. The
 * adapter's setPrimaryItem keeps the current raw and logical page indices up to date and fires the
 * selection hooks. Saved state that arrives before loading ends is held and replayed afterwards,
 * and the empty protected methods are hooks for subclasses.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.C;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.util.TextImageRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives per-page download updates as a PPDListener and the bookmarks-updated event as an
 * EvReceiver.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PPDListener, EvReceiver {

	public static final String TAG = PdfReaderActivity.class.getSimpleName();

	/**
	 * Bundle key for the overlay flag, written by onSaveInstanceState and read back by
	 * onRestoreInstanceState.
	 */
	public static final String EXTRA_IS_OVERLAY_SHOWN = "isOverlayShown";

    /**
     * Bundle key for the current logical page indices, saved and restored the same way as the
     * overlay flag.
     */
    public static final String EXTRA_LOGICAL_PAGE_IDX = "logicalPageIdx";



	public final static int CUT_MODE_BTN_CANCEL = 0;
	public final static int CUT_MODE_BTN_BOOKMARK = 1;
	public final static int CUT_MODE_BTN_SHARE = 2;

	/**
	 * Last created instance, returned by get(). onDestroy clears it only when no load task is
	 * pending.
	 */
	private static PdfReaderActivity mInstance = null;
	/**
	 * Static so the next instance can reuse an open document for the same file path. closePdfLib
	 * resets it together with mPdfMedia.
	 */
	protected static PdfLib mPdfLib = null;
	/**
	 * Created on the first successful load and then kept for every later load and instance.
	 */
	protected static PdfTileManager mTileManager;
	protected static PdfTextSearchController mTextSearchController = null;
    protected static PdfMedia mPdfMedia = null;

	/**
	 * Thumb sizes in pixels, read from dimension resources; onCreate enlarges them proportionally
	 * when the integer minimum width is larger.
	 */
	protected int mPdfPageDoubleThumbWidth;
	protected int mPdfPageThumbWidth;
	protected int mPdfSinglePageThumbMinPixelWidth;
	protected int mPdfPageThumbHeight;

	/**
	 * Bookmark page sizes, scaled in onCreate by the same rule as the thumbs.
	 */
	protected int mPdfPageBookmarkWidth;
	protected int mPdfPageDoubleBookmarkWidth;
	protected int mPdfPageBookmarkbHeight;

	protected List<PdfViewPage> mPages;
	protected PdfOverlayController mOverlayController;

	private boolean mIsPortrait = true;
	private boolean mIsLoaded = false;
	/**
	 * Bundle passed to onRestoreInstanceState before the document finished loading;
	 * fireOnPdfLoadingFinished replays it and then clears it.
	 */
	private Bundle mStateToRestoreOnLoadingFinished = null;

	protected ViewPager mPager;
	protected PdfPageAdapter mAdapter;

	/**
	 * Read from a boolean resource. When false, showOverlay, hideOverlay and the overlay step of
	 * the back button do nothing.
	 */
	protected boolean mOverlayToggleEnabled = true;
	
	/**
	 * Non-null while a background load runs; onPostExecute clears it and onDestroy checks it.
	 */
	protected PdfLoadTask mPdfLoadingTask = null;

	protected PPDProgressController mPPDProgressController;
	private PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

    protected TextImageRenderer mPhotoDescriptionImageRenderer;
    protected Bitmap mMediaCloseBtnBitmap;
    protected Bitmap[] mMediaIndicatorDots;

    /**
     * Set only as a side effect of getMaxAllTilesSizeBytes, when display density is above 1.6.
     */
    private boolean mIsRetinaScreen = false;

	@Override
	public boolean uiEvent(final String eventName, final Object data) {
		// Returns false and ignores the event while the activity is not resumed; otherwise it
		// returns true, even for event names it does not handle.
		if (isResumedAux() == false)
			return false;


		if (eventName.equals("evBookmarksUpdated")) {
			if (mOverlayController != null)
				mOverlayController.refreshState();
		}

		return true;
	}

	/**
	 * Returns false when the file does not exist or anything throws, and onCreate then finishes
	 * the activity. On success the outcome arrives later through PdfLoadTask.onPostExecute.
	 */
	protected boolean firePdfLoadingStart() {
		try {
			File file = new File(getPdfFilePath());
			if (file.exists() == false)
				return false;



			mPdfLoadingTask = new PdfLoadTask();
			mPdfLoadingTask.execute(file);
			
			// The hook runs after the task has been queued, so it sees mPdfLoadingTask already
			// set.
			pdfLoadingStart();
			return true;
		} catch (Throwable e) {

		}

		return false;
	}
	
	protected void pdfLoadingStart() {
		
	}
	
	protected boolean determineIsPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	

	@Override
	public void exit() {
		closePdfLib();

		finish();
	}

	/**
	 * Both static references are cleared even if closing throws, so the next onCreate starts a
	 * fresh load.
	 */
	private static void closePdfLib() {
		try {
			if (mPdfLib != null) {
				mPdfLib.closeFile(true);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		mPdfLib = null;
		mPdfMedia = null;
	}

	protected void fireOnPdfLoadingFinished(final boolean success) {
		// A failed load closes the activity before any page or adapter is built.
		if (success == false) {
			finish();
			return;
		}

		// The orientation read in onCreate fixes the grouping for the life of this instance:
		// single pages in portrait, spreads in landscape.
		if (mIsPortrait)
			mPages = pdfProcessPagesForPortrait(mPdfLib);
		else
			mPages = pdfProcessPagesForLandscape(mPdfLib);

		// Built once with sizes from getMaxAllTilesSizeBytes, which also sets mIsRetinaScreen;
		// when an existing tile manager is reused, that method is not called here.
		if (mTileManager == null)
			mTileManager = new PdfTileManager(getPdfDir(),
					getMaxAllTilesSizeBytes(), getMaxSingleTileSizeBytes());


        PdfView.resetStatics();
		mAdapter = new PdfPageAdapter();
		mPager.setAdapter(mAdapter);
		
		mOverlayController = initOverlay();

		mTileManager.requestPreRenderAllThumbs();

        // Intent extras pick the start page. The logical index is used when both extras are
        // present, and the raw index only otherwise.
        if (getIntent() != null) {
            if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX"))
                this.selectLogicalPageIdx( new int[] { getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0) }, false );
            else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX"))
                this.selectRawPageIdx( new int[] { getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0) }, false );
        }

		// Must be set before the deferred restore, or onRestoreInstanceState would store the
		// bundle again instead of applying it.
		mIsLoaded = true;

		if (mStateToRestoreOnLoadingFinished != null) {
			onRestoreInstanceState(mStateToRestoreOnLoadingFinished);
			mStateToRestoreOnLoadingFinished = null;
		}

		if (mOverlayController != null)
			mOverlayController.refreshState();

        // Refreshes the overlay a second time one second later; any exception, such as a null
        // overlay controller, is ignored.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mOverlayController.refreshState();
                } catch (Throwable e) {
                }
            }
        }, 1000);
		
		onPdfLoadingFinished(success);
	}

	protected void onPdfLoadingFinished(final boolean success) {
		
	}

	private void fireOnPdfPageSelected(final PdfViewPageFragment pageFragment, final int pagerPosition, final int[] rawPageIdx, final int[] logicalPageIdx, final int[] logicalPageNo) {

        // Runs in this order: invalidate the page fragment after 500 ms, call the subclass hook,
        // update the overlay, try HTML5 auto-launch, then save the last read page.
        pageFragment.postInvalidate(500);

		onPdfPageSelected(pageFragment, pagerPosition, rawPageIdx, logicalPageIdx, logicalPageNo);

		if (mOverlayController != null)
            mOverlayController.onPdfPageChanged(rawPageIdx);
		
		onPdfPageCheckAutoLaunchMedia(pageFragment, pagerPosition, rawPageIdx, logicalPageIdx, logicalPageNo);

        // Saves logicalPageIdx[0], the left page of a spread, and only when an issue id exists and
        // the local last-read flag is on.
        if (getPdfIssueId() != null && C.USES_LOCAL_LAST_READ_PAGE)
            PdfReader.get().setLastReadPageIdx(getPdfIssueId(), logicalPageIdx[0]);
	}

	protected void onPdfPageSelected(final PdfViewPageFragment pageFragment, final int pagerPosition, final int[] rawPageIdx, final int[] logicalPageIdx, final int[] logicalPageNo) {
		
	}
	
	protected boolean onPdfPageCheckAutoLaunchMedia(final PdfViewPageFragment fragment, int pagerPosition, int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo) {
		// Walks the raw pages of the selection in order. The first HTML5 item found is shown and
		// its result is returned at once, so later items and pages are not checked; with no HTML5
		// item the result is false.
		for (int i = 0; i < rawPageIdx.length; i++) {
			final List<PdfMedia.PdfMediaItem> media = fragment.getMediaForPage(rawPageIdx[i]);
			if (media == null)
				continue;

			for (int j = 0; j < media.size(); j++)  {
				final PdfMedia.PdfMediaItem med = media.get(j);
                if (med instanceof PdfMedia.PdfHtml5)
                    return PdfHTML5Activity.showHtml5Box(this, (PdfMedia.PdfHtml5) med, getPdfMedia());
			}
		}
		
		return false;
	}

    protected void onCustomPageSelected(final PageFragment pageFragment, final int pagerPosition) {

    }

    protected boolean onLastPageSelected(final PageFragment pageFragment) {
        return false;
    }

    private void fireOnCustomPageSelected(final PageFragment pageFragment, final int pagerPosition) {
        onCustomPageSelected(pageFragment, pagerPosition);

    }

    private void fireOnLastPageSelected(final PageFragment pageFragment) {

        // The return value of the hook is not used here.
        onLastPageSelected(pageFragment);
    }

    public static PdfReaderActivity get() {
		// Null before any onCreate and after onDestroy has cleared the instance.
		return mInstance;
	}

    public static PdfLib getLib() {
        return mPdfLib;
    }

	public PdfLib getPdfLib() {
		return mPdfLib;
	}

	public PdfRawPage[] getAllPdfRawPages() {
		// Needs a loaded library; mPdfLib is null until loading succeeds.
		return mPdfLib.getAllPages();
	}

    public PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    public List<PdfMedia.PdfMediaItem> getPdfMediaForPage(final int rawPageIdx) {
        // Null when the document was loaded without media, so callers must check the result.
        if (mPdfMedia == null)
            return null;

        return mPdfMedia.getMediaForPage( rawPageIdx );
    }

	public PdfViewPage getViewPage(int pos) {
		// Null before the pages are built or when pos is at or beyond the page count.
		if (mPages == null || pos >= mPages.size())
			return null;

		return mPages.get(pos);
	}
	
	public int getViewablePageCount() {
		// Throws NullPointerException if called before fireOnPdfLoadingFinished has built mPages.
		return mPages.size();
	}

	public int getPdfPageThumbHeight() {
		return mPdfPageThumbHeight;
	}

	public int getPdfDoublePageThumbWidth() {
		return mPdfPageDoubleThumbWidth;
	}
	
	public int getPdfPageThumbWidth() {
		return mPdfPageThumbWidth;
	}

	public PdfOverlayController getOverlayController() {
		return mOverlayController;
	}


	/**
	 * Drives two copies of the page-download bar, one in the page layout and one inside the
	 * overlay, and shows at most one of them at a time.
	 */
	public class PPDProgressController {
		private View ppdBarView;
		private ProgressBar ppdProgressBar;
		private TextView ppdProgressText;

		private View overlayPpdBarView;
		private ProgressBar overlayPpdProgressBar;
		private TextView overlayPpdProgressText;

		private boolean progressVisible = false;

		public PPDProgressController(final int ppdBarId, final int overlayPpdBarId) {

			// Either id may be missing from the layout. The matching view is then null, and the
			// visibility methods skip it.
			ppdBarView = findViewById(ppdBarId);
			if (ppdBarView != null) {
				ppdProgressBar = (ProgressBar) ppdBarView.findViewById(R.id.ppdProgressBar);
				ppdProgressText = (TextView) ppdBarView.findViewById(R.id.ppdProgressTextView);
			}

			overlayPpdBarView = findViewById(overlayPpdBarId);
			if (overlayPpdBarView != null) {
				overlayPpdProgressBar = (ProgressBar) overlayPpdBarView.findViewById(R.id.ppdProgressBar);
				overlayPpdProgressText = (TextView) overlayPpdBarView.findViewById(R.id.ppdProgressTextView);
			}
		}

		public void hideProgress() {
			progressVisible = false;

			if (ppdBarView != null)
				ppdBarView.setVisibility(View.GONE);

			if (overlayPpdBarView != null)
				overlayPpdBarView.setVisibility(View.GONE);
		}

		public void onOverlayVisibilityChange(final boolean visible) {
			// With no download pending both bars are gone. Otherwise the overlay copy shows while
			// the overlay is visible, and the page copy shows when it is not.
			if (!progressVisible) {
				if (ppdBarView != null)
					ppdBarView.setVisibility(View.GONE);

				if (overlayPpdBarView != null)
					overlayPpdBarView.setVisibility(View.GONE);
				return;
			}

			if (visible) {
				if (ppdBarView != null)
					ppdBarView.setVisibility(View.GONE);

				if (overlayPpdBarView != null)
					overlayPpdBarView.setVisibility(View.VISIBLE);
			} else {
				if (ppdBarView != null)
					ppdBarView.setVisibility(View.VISIBLE);

				if (overlayPpdBarView != null)
					overlayPpdBarView.setVisibility(View.GONE);
			}
		}

		public void updateProgress(final int total, final int loaded) {
			// Example: total 10 and loaded 4 give progressVisible true, both bars at 4 of 10 and
			// the text "4 / 10"; total 10 and loaded 10 hide both bars on the closing visibility
			// call.
			progressVisible = (loaded < total);

			ppdProgressBar.setMax(total);
			ppdProgressBar.setProgress(loaded);

			overlayPpdProgressBar.setMax(total);
			overlayPpdProgressBar.setProgress(loaded);

			ppdProgressText.setText(loaded + " / " + total);
			overlayPpdProgressText.setText(loaded + " / " + total);

			onOverlayVisibilityChange(isOverlayShown());
		}
	}

	protected PPDProgressController initPPDProgressController() {
		// Subclasses can override this to use other layout ids.
		return new PPDProgressController(R.id.pdfReaderInclPPDBar, R.id.pdfReaderOverlayInclPPDBar);
	}

    /**
     * The PDF library, tile manager, media and search controller are static and outlive the
     * activity. An already-open library is reused only when its file path matches; otherwise
     * it is closed and cleared.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A library left open by an earlier instance is kept only for the same path; later in
        // onCreate it skips the background load.
        if (mPdfLib != null) {
            if (mPdfLib.getPdfFilePath().equals(getPdfFilePath()) == false)
                closePdfLib();
        }

		mIsLoaded = false;
		mStateToRestoreOnLoadingFinished = null;

		// The pre-create hook runs before resources are read and before any layout exists.
		onPdfReaderActivityPreCreate(savedInstanceState);

		mPdfPageDoubleThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
		mPdfPageThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
		mPdfPageThumbHeight = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
		mPdfPageBookmarkWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
		mPdfPageDoubleBookmarkWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
		mPdfPageBookmarkbHeight = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
		
		mPdfSinglePageThumbMinPixelWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
		
		// Example: width 100, height 140, minimum 150 give height 140 * 150 / 100 = 210, width 150
		// and double width 300, so the aspect ratio holds.
		if (mPdfSinglePageThumbMinPixelWidth > mPdfPageThumbWidth) {
			mPdfPageThumbHeight = mPdfPageThumbHeight * mPdfSinglePageThumbMinPixelWidth / mPdfPageThumbWidth;
			mPdfPageThumbWidth = mPdfSinglePageThumbMinPixelWidth;
			mPdfPageDoubleThumbWidth = (mPdfSinglePageThumbMinPixelWidth << 1);
		}
		
		// Same scaling for bookmark pages; the double width becomes twice the minimum.
		if (mPdfSinglePageThumbMinPixelWidth > mPdfPageBookmarkWidth) {
			mPdfPageBookmarkbHeight = mPdfPageBookmarkbHeight * mPdfSinglePageThumbMinPixelWidth / mPdfPageBookmarkWidth;
			mPdfPageBookmarkWidth = mPdfSinglePageThumbMinPixelWidth;
				
			mPdfPageDoubleBookmarkWidth = (mPdfSinglePageThumbMinPixelWidth << 1);
		}

		mOverlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);

		// Set before layout setup, so get() returns this instance during the rest of creation.
		mInstance = this;

		
		mPager = setupLayoutOnCreate();

		// A null pager means the layout has no pager, and the activity then closes.
		if (mPager == null) {
			finish();
			return;
		}

		// The pager does not save its own state. The page position travels through
		// EXTRA_LOGICAL_PAGE_IDX so that it can be applied after the pages are rebuilt.
		mPager.setSaveEnabled(false);

		
		mIsPortrait = determineIsPortrait();


		mPPDProgressController = initPPDProgressController();
		// Outside PPD mode the bars start hidden.
		if (isPPDMode() == false)
			mPPDProgressController.hideProgress();
		
		
		onPdfReaderActivityPostCreate(savedInstanceState);
				
		// With no open library the background load starts, and a false result closes the activity.
		if (mPdfLib == null) {
			if (firePdfLoadingStart() == false) {
				finish();
				return;
			}
		}

		// Reached with a library only when one was reused. A fresh load leaves mPdfLib null here
		// and finishes in onPostExecute.
		if (mPdfLib != null)
			fireOnPdfLoadingFinished( true );
		//else - async loaded local lib
	}


	protected void onPdfReaderActivityPostCreate(final Bundle outState) {

	}
	
	protected void onPdfReaderActivityPreCreate(final Bundle outState) {

	}
	
	/**
	 * Default layout. Subclasses may return another pager, or null to close the activity.
	 */
	protected ViewPager setupLayoutOnCreate() {
		setContentView(R.layout.pdf_reader_activity);
		return (ViewPager) findViewById(R.id.pdfViewPager);
	}
	





	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the current logical page indices and the overlay flag under the two EXTRA keys.
		outState.putIntArray(EXTRA_LOGICAL_PAGE_IDX, getCurrLogicalPageIdx());
		outState.putBoolean(EXTRA_IS_OVERLAY_SHOWN, isOverlayShown());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {

		
		// Before loading ends mPages does not exist, so the bundle is kept and replayed by
		// fireOnPdfLoadingFinished.
		if (!mIsLoaded) {
			mStateToRestoreOnLoadingFinished = state;
			return;
		}

		final int[] pageIdxs = state.getIntArray(EXTRA_LOGICAL_PAGE_IDX);
		if (pageIdxs != null)
			selectLogicalPageIdx(pageIdxs, false);
		
		boolean showOverlay = state.getBoolean(EXTRA_IS_OVERLAY_SHOWN, false);
		if (showOverlay)
			showOverlay();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The overlay gets the first chance; only results it does not consume go to the
		// superclass.
		boolean consumed = false;
		if (mOverlayController != null)
			consumed = mOverlayController.handleOnActivityResult(requestCode, resultCode, data);

		if (consumed == false)
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		EV.register("evBookmarksUpdated", this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// In PPD mode each start registers a receiver for page-download broadcasts and requests
		// verification and download of page files; onStop unregisters the receiver.
		if (isPPDMode()) {
			mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReciever(this, getPdfFile(), this);
			PdfPPDService.requestVerifyAndDownloadPagePdfs(this, getPdfFile(), getPPDZipUrlTemplate(), true);
		}

		// Brings the bar placement in line with the current overlay state.
		if (mPPDProgressController != null)
			mPPDProgressController.onOverlayVisibilityChange(isOverlayShown());
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mPPDBroadcastReceiver != null) {
			unregisterReceiver(mPPDBroadcastReceiver);
			mPPDBroadcastReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// While a load task runs, mInstance stays set, and the task's onPostExecute sees
		// isDestroyed and closes the loaded library. With no task and no open library the process
		// ends through System.exit(0); an open library stays static for the next instance.
		if (mPdfLoadingTask == null) {
			mInstance = null;


			if (mPdfLib == null)
				System.exit(0);

		}

        try {
            // Drops the fullscreen gallery cache, if any; errors are ignored.
            GalleryRect gallery = GalleryRect.getCurrActiveFullscreenGallery();
            if (gallery != null)
                gallery.destroyCache();
        } catch (Throwable e) {

        }
	}
	
	@Override
	public void onBackPressed() {
		boolean consumed = false;

		// Back handling has three steps: a shown overlay handles it first, then the current page
		// fragment, and only if both decline does the reader exit.
		if (mOverlayToggleEnabled && isOverlayShown()) {
			if (mOverlayController != null) {
				consumed = true;
                if (mOverlayController != null)
				    mOverlayController.onBack();
			}
		}

		if (consumed == false && mAdapter != null && mAdapter.currentFragment != null) {
			consumed = mAdapter.currentFragment.onBackPressed();
		}

		if (consumed == false) {
			exit();
		}
	}

	/**
	 * single page or double page
	 *
	 * @param pageIdx
     * @param smoothScrolling
     */
	public boolean selectLogicalPageIdx(int[] pageIdx, final boolean smoothScrolling) {
		boolean found = false;

		// Pages are built only after loading, so earlier calls return false without touching the
		// pager.
		if (mPages == null)
			return false;

		// With one index, the first view page whose logical indices contain it is chosen, alone or
		// as either side of a spread; e.g. [2] against [0], [1,2], [3,4] selects position 1.
		if (pageIdx.length == 1) {
			for (int i = 0; i < mPages.size(); i++) {
				final PdfViewPage viewPage = mPages.get(i);
				if (viewPage.isCustomPage())
                    continue;

				final int pageList[] = viewPage.getLogicalPageIdx();

				if (pageList.length == 1 && pageList[0] == pageIdx[0]) {
					// The current indices are set before setCurrentItem, so callers see the new
					// selection at once.
					found = true;
					mCurrRawPagesIdx = viewPage.getRawPageIdx();
					mCurrLogicalPagesIdx = viewPage.getLogicalPageIdx();
					mCurrLogicalPagesNo = viewPage.getLogicalPageNo();
					mPager.setCurrentItem(i, smoothScrolling);
					break;
				}

				if (pageList.length == 2 && (pageList[0] == pageIdx[0] || pageList[1] == pageIdx[0])) {
					found = true;
					mCurrRawPagesIdx = viewPage.getRawPageIdx();
					mCurrLogicalPagesIdx = viewPage.getLogicalPageIdx();
					mCurrLogicalPagesNo = viewPage.getLogicalPageNo();
					mPager.setCurrentItem(i, smoothScrolling);
					break;
				}
			}
		} else if (pageIdx.length == 2) {
			for (int i = 0; i < mPages.size(); i++) {
				final PdfViewPage viewPage = mPages.get(i);
                if (viewPage.isCustomPage())
                    continue;
                
				final int pageList[] = viewPage.getLogicalPageIdx();

				
                // With two indices only the second is matched: [3,4] against [0], [1,2], [3,4]
                // selects position 2, while [4,5] selects nothing.
                if (pageList.length == 1 && pageList[0] == pageIdx[1]) {
					found = true;
					mCurrRawPagesIdx = viewPage.getRawPageIdx();
					mCurrLogicalPagesIdx = viewPage.getLogicalPageIdx();
					mCurrLogicalPagesNo = viewPage.getLogicalPageNo();
					mPager.setCurrentItem(i, smoothScrolling);
					break;
				}

                if (pageList.length == 2 && (pageList[0] == pageIdx[1] || pageList[1] == pageIdx[1])) {
                    found = true;
                    mCurrRawPagesIdx = viewPage.getRawPageIdx();
                    mCurrLogicalPagesIdx = viewPage.getLogicalPageIdx();
                    mCurrLogicalPagesNo = viewPage.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScrolling);
                    break;
                }
			}
        } else if (pageIdx[0] == -1000) {
            // custom page reference
            for (int i = 0; i < mPages.size(); i++) {
                final PdfViewPage viewPage = mPages.get(i);

                // Custom pages are matched only in this branch, by comparing the whole array with
                // the page's logical index array. Arrays of length 1 or 2 never get here, even
                // when they start with -1000, and an empty array throws at pageIdx[0].
                if (viewPage.isCustomPage() == false)
                    continue;

                final int[] customRef = viewPage.getLogicalPageIdx();
                if (Arrays.equals(pageIdx, customRef)) {
                    found = true;
                    mCurrRawPagesIdx = viewPage.getRawPageIdx();
                    mCurrLogicalPagesIdx = viewPage.getLogicalPageIdx();
                    mCurrLogicalPagesNo = viewPage.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScrolling);
                    break;
                }

            }
        }

		// False when nothing matched; the pager and the current indices are then left as they
		// were.
		return found;
	}

	/**
	 * single page or double page
	 *
	 * @param pageIdx
	 * @param smoothScrolling 
	 */
	public boolean selectRawPageIdx(int[] pageIdx, final boolean smoothScrolling) {
		// Uses the same matching rules as selectLogicalPageIdx, but on raw page indices, and
		// custom pages are compared by their raw index arrays.
		boolean found = false;

		if (mPages == null)
			return false;

		if (pageIdx.length == 1) {
			for (int i = 0; i < mPages.size(); i++) {
				final PdfViewPage viewPage = mPages.get(i);
				if (viewPage.isCustomPage())
					continue;

				final int pageList[] = viewPage.getRawPageIdx();

				if (pageList.length == 1 && pageList[0] == pageIdx[0]) {
					found = true;
					mCurrRawPagesIdx = viewPage.getRawPageIdx();
					mCurrLogicalPagesIdx = viewPage.getLogicalPageIdx();
					mCurrLogicalPagesNo = viewPage.getLogicalPageNo();
					mPager.setCurrentItem(i, smoothScrolling);
					break;
				}

				if (pageList.length == 2 && (pageList[0] == pageIdx[0] || pageList[1] == pageIdx[0])) {
					found = true;
					mCurrRawPagesIdx = viewPage.getRawPageIdx();
					mCurrLogicalPagesIdx = viewPage.getLogicalPageIdx();
					mCurrLogicalPagesNo = viewPage.getLogicalPageNo();
					mPager.setCurrentItem(i, smoothScrolling);

					break;
				}
			}
		} else if (pageIdx.length == 2) {
			for (int i = 0; i < mPages.size(); i++) {
				final PdfViewPage viewPage = mPages.get(i);
				if (viewPage.isCustomPage())
					continue;

				final int pageList[] = viewPage.getRawPageIdx();

				if (pageList.length == 1 && pageList[0] == pageIdx[1]) {
					found = true;
					mCurrRawPagesIdx = viewPage.getRawPageIdx();
					mCurrLogicalPagesIdx = viewPage.getLogicalPageIdx();
					mCurrLogicalPagesNo = viewPage.getLogicalPageNo();
					mPager.setCurrentItem(i, smoothScrolling);
					break;
				}

				if (pageList.length == 2 && (pageList[0] == pageIdx[1] || pageList[1] == pageIdx[1])) {
					found = true;
					mCurrRawPagesIdx = viewPage.getRawPageIdx();
					mCurrLogicalPagesIdx = viewPage.getLogicalPageIdx();
					mCurrLogicalPagesNo = viewPage.getLogicalPageNo();
					mPager.setCurrentItem(i, smoothScrolling);
					break;
				}
			}
		} else if (pageIdx[0] == -1000) {
            // custom page reference
            for (int i = 0; i < mPages.size(); i++) {
                final PdfViewPage viewPage = mPages.get(i);

                if (viewPage.isCustomPage() == false)
                    continue;

                final int[] customRef = viewPage.getRawPageIdx();
                if (Arrays.equals(pageIdx, customRef)) {
                    found = true;
                    mCurrRawPagesIdx = viewPage.getRawPageIdx();
                    mCurrLogicalPagesIdx = viewPage.getLogicalPageIdx();
                    mCurrLogicalPagesNo = viewPage.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScrolling);
                    break;
                }
            }
        }

		return found;
	}



    protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib lib) {
		// One view page per raw page. Logical indices are chained through getNextLogicalPageIdx
		// rather than taken from the raw index.
		List<PdfViewPage> pages = new ArrayList<PdfViewPage>();

		int nextPageIdx = 0;
		for (int i = 0; i < lib.getPageCount(); i++) {
			PdfViewPage vPage = new PdfViewPage(lib.getPage(i), nextPageIdx);

			pages.add(vPage);
			nextPageIdx = vPage.getNextLogicalPageIdx();
		}

		return pages;
	}
	
	protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib lib) {
		List<PdfViewPage> pages = new ArrayList<PdfViewPage>();

		int nextPageIdx = 0;
		for (int i = 0; i < lib.getPageCount(); i++) {
			PdfRawPage p1 = lib.getPage(i);
			PdfRawPage p2 = null;

			//single page mode
			if (getPdfLandscape50Zoom()) {
				PdfViewPage vPage = new PdfViewPage(p1, nextPageIdx);

				pages.add(vPage);
				nextPageIdx = vPage.getNextLogicalPageIdx();
				continue;
			}

			//double sided mode
			if (p1.isDoublePage() || i == 0 || i == (lib.getPageCount() - 1)) {
				PdfViewPage vPage = new PdfViewPage(p1, nextPageIdx);

				pages.add(vPage);
				nextPageIdx = vPage.getNextLogicalPageIdx();
			} else if (i < (lib.getPageCount() - 1)) {
				p2 = lib.getPage(i + 1);

				if (p2.isSinglePage()) {
					PdfViewPage vPage = new PdfViewPage(p1, p2, nextPageIdx);

					pages.add(vPage);
					nextPageIdx = vPage.getNextLogicalPageIdx();

					// Skips the page that was just paired.
					i++;
				} else {
					PdfViewPage vPage = new PdfViewPage(p1, nextPageIdx);

					pages.add(vPage);
					nextPageIdx = vPage.getNextLogicalPageIdx();
				}
			}
		}

		return pages;
	}

	protected PdfLib pdfLoadLibInstanceForFile(final File file) throws Throwable {
		// A directory with a download URL template is opened as one PDF per page. Anything else
		// opens as a single native PDF, capped at MAX_MEM_PER_NATIVE_PDF_MB.
		if (file.isDirectory() && getPPDZipUrlTemplate() != null) {
			PdfLib lib = new PPDCore(file);
			if (!lib.load())
				return null;

			// Asks at once for the page files to be checked and downloaded, so missing pages can
			// arrive while reading.
			PdfPPDService.requestVerifyAndDownloadPagePdfs(this, getPdfFile(), getPPDZipUrlTemplate(), true);

			return lib;
		}

		PdfLib lib = new PDFCore(file.getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);
		if (!lib.load())
			return null;

		return lib;
	}

	@Override
	public void ppdPagePdfReady(final int pdfIdx, final int pageIdx, final boolean[] availability) {
		if (mPdfLib != null && mPdfLib instanceof PPDCore)
			((PPDCore) mPdfLib).updateSingleFilesAvailabilityMap(availability);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// done is the highest available position plus one, never below 1: [true, true,
				// false, true] gives 4 and an all-false map gives 1.
				int done = 1;
				for (int i = 0; i < availability.length; i++) {
					if (availability[i])
						done = (i + 1);
				}

				if (mPPDProgressController != null)
					mPPDProgressController.updateProgress(availability.length, done);

				// The overlay content is refreshed only while it is shown.
				if (isOverlayShown() && mOverlayController != null)
					mOverlayController.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Posts after delay, then passes the same delay on to the current fragment's postInvalidate.
	 * Errors, such as having no current fragment, are ignored.
	 */
	public void postInvalidate(final int delay) {
		if (mPager != null) {
			mPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mAdapter.currentFragment.postInvalidate(delay);
					} catch (Throwable e) {

					}
				}
			}, delay);
		}
	}

	/**
	 * Loads the document off the UI thread and hands the result back on it; the enclosing
	 * activity's fields are written from both threads.
	 */
	public class PdfLoadTask extends AsyncTask<File, Void, Boolean> {
		PdfLib loadedLib = null;
		
		@Override
		protected Boolean doInBackground(File... params) {
			// Writes the static mPdfMedia and mTextSearchController from the worker thread, while
			// mPdfLib is assigned only in onPostExecute. Any throwable counts as failure.
			try {
				File file = params[0];

				//init main lib
				loadedLib = pdfLoadLibInstanceForFile(file);
				if (loadedLib == null)
					return false;

				if (getPdfHasMedia()) {
                    // Initializes the media manager with the parent of the PDF directory, then
                    // loads this document's media.
                    PdfMediaManager.init(loadedLib.getPdfDir().getParentFile() );
                    mPdfMedia = PdfMediaManager.getMedia(loadedLib.getPdfDir());
                }

				mTextSearchController = initTextSearch(loadedLib);

				return true;
			} catch (Throwable e) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A destroyed activity closes the freshly loaded library instead of keeping it, and
			// clears the task so a later onDestroy can see it gone.
			if (isDestroyed()) {
				if (loadedLib != null) {
					try {
						loadedLib.closeFile(true);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				mPdfLoadingTask = null;
				return;
			}

			// Only a successful result becomes the shared library; failure clears the library and
			// media, and fireOnPdfLoadingFinished then closes the activity.
			if (result) {
				mPdfLib = loadedLib;
			} else {
                mPdfLib = null;
                mPdfMedia = null;
            }

			fireOnPdfLoadingFinished(result);
			
			mPdfLoadingTask = null;
		}
		
	}
	
	class PdfPageAdapter extends FragmentStatePagerAdapter {
		/**
		 * -1 until the first setPrimaryItem, so that call counts as a change and fires the
		 * selection hooks.
		 */
		int currentPosition = -1;
        PageFragment currentFragment;
		public PdfPageAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return getViewablePageCount();
		}

		@Override
		public Fragment getItem(int position) {
			// Custom view pages get their fragment from getCustomFragment, and PDF pages get a
			// fresh PdfViewPageFragment.
			final PdfViewPage viewPage = mPages.get(position);
			if (viewPage.isCustomPage())
				return getCustomFragment(position, viewPage);

			return getFragment(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// Positions come from each fragment's lookup in the current mPages, so
			// notifyDataSetChanged can keep, move or drop fragments after insertPage or
			// removePage; other objects are dropped.
			if (object instanceof PageFragment) {
				PageFragment fragment = (PageFragment) object;
				return fragment.getPostion(mPages);
			} else {
				return POSITION_NONE;
			}
		}

		@Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

			// The pager calls this often. The current indices refresh on every call, but the hooks
			// fire only when the position has changed.
			final boolean changed = (currentPosition != position);
			currentPosition = position;

            PageFragment prev = currentFragment;
            currentFragment = (PageFragment)object;

			if (object instanceof PdfViewPageFragment) {
				PdfViewPageFragment fragment = (PdfViewPageFragment)object;

				mCurrRawPagesIdx = fragment.getPage().getRawPageIdx();
				mCurrLogicalPagesIdx = fragment.getPage().getLogicalPageIdx();
				mCurrLogicalPagesNo = fragment.getPage().getLogicalPageNo();

				if (changed)
                    fireOnPdfPageSelected(fragment, position, getCurrRawPageIdx(), getCurrLogicalPageIdx(), getCurrLogicalPageNo());
			} else {
                PageFragment customPageFragment = (PageFragment)object;

                mCurrRawPagesIdx = customPageFragment.getViewPage().getRawPageIdx();
                mCurrLogicalPagesIdx = customPageFragment.getViewPage().getLogicalPageIdx();
                mCurrLogicalPagesNo = customPageFragment.getViewPage().getLogicalPageNo();

                if (changed)
                    fireOnCustomPageSelected(customPageFragment, position);
            }

            // The previous fragment is deselected before the new one is selected, then the last
            // position triggers the last-page hook.
            if (changed) {
                if (prev != null)
                    prev.onDeselected(currentFragment);

                if (currentFragment != null)
                    currentFragment.onSelected(prev);

                if (position >= (getCount() - 1))
                    fireOnLastPageSelected(currentFragment);
            }


        }
	}

	protected PageFragment getCustomFragment(final int position, final PdfViewPage page) {
		// Default has no custom pages; a subclass that inserts custom view pages must return their
		// fragments here.
		return null;
	}

	protected PdfViewPageFragment getFragment(int position) {
		// Standard fragment for a PDF view page at this pager position.
		return new PdfViewPageFragment(position);
	}
	
	/**
	 * Default returns false for the two-finger tap, long press and cut-mode button hooks;
	 * subclasses override them.
	 */
	public boolean pdfView2FingerTapOverride(PdfView view) {
		return false;
	}

	public boolean pdfViewLongPressOverride(PdfView view) {
		return false;
	}
	
	public boolean pdfViewCutModeBtnOverride(final int btnMode) {
		return false;
	}


	public void removePage(int index) {
        // Saves the current page so notifyPagesDataChanged can return to it. Index 0 and
        // out-of-range indices are ignored.
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();//save page for later state restoring

		if (index > 0 && index < mPages.size())
			mPages.remove(index);
	}

	/**
	 * Logical page saved by insertPage and removePage; notifyPagesDataChanged reselects it after
	 * the adapter update.
	 */
	int[] mPreModificationLogicalPageIdx;

    public boolean insertPage(final int index, final PdfViewPage page) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();//save page for later state restoring

        // Opens an adapter update that notifyPagesDataChanged closes with finishUpdate. It is
        // called even when the index is rejected.
        mAdapter.startUpdate(mPager);

        // An index equal to the size appends; a larger index returns false.
        if (index <= mPages.size()) {
            mPages.add(index, page);
            return true;
        }

        return false;
    }

    public void removePage(PdfViewPage page) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();//save page for later state restoring
		// Removes by equality; nothing happens when the page is not in the list.
		mPages.remove(page);
	}

	public void notifyPagesDataChanged() {
		if (mAdapter == null)
			return;

		// Closes the update opened by insertPage, rebinds positions through getItemPosition, then
		// returns to the saved page.
		mAdapter.finishUpdate(mPager);
		mAdapter.notifyDataSetChanged();

        if (mPreModificationLogicalPageIdx != null)
            selectLogicalPageIdx(mPreModificationLogicalPageIdx, false);
	}

	public PdfViewPage getCurrentViewPage() {
		// Null before the first setPrimaryItem, when currentPosition is -1, or when removals have
		// shrunk the list below it.
		if (mAdapter.currentPosition < 0 || mAdapter.currentPosition >= mPages.size())
			return null;

		return mPages.get(mAdapter.currentPosition);
	}

	protected int getMaxAllTilesSizeBytes() {
		// Large heaps are capped to int range before halving, so the int cast later cannot
		// overflow.
		long maxMem = Runtime.getRuntime().maxMemory();
		if (maxMem > Integer.MAX_VALUE)
			maxMem = Integer.MAX_VALUE;

		maxMem = (maxMem >> 1);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);


        if (dm.density > 1.6F)
            this.mIsRetinaScreen = true;

		// Room for eight full-screen bitmaps at 4 bytes per pixel: 1080 x 1920 gives 66,355,200
		// bytes.
		int minForThisScreenBytes = (dm.widthPixels * dm.heightPixels * 4 * 8);//4bytes per pixel

		minForThisScreenBytes = Math.max(minForThisScreenBytes, (int) maxMem);

		// The result is the largest of eight screens, half the heap and 24,000,000; e.g. a 256 MiB
		// heap gives 134,217,728.
		return Math.max(24000000, minForThisScreenBytes);
	}

	protected int getMaxSingleTileSizeBytes() {
		// A third of the total budget, capped by MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB in MiB and by
		// 64 MiB; a 134,217,728 total gives 44,739,242 before the caps.
		int maxM = getMaxAllTilesSizeBytes() / 3;
		int cfForLargeNm = (PdfReader.MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB << 20);

		return Math.min(maxM, Math.min(cfForLargeNm, 67108864));
	}
	
	protected PdfOverlayController initOverlay() {
		return new PdfOverlayController();
	}

    protected PdfTextSearchController initTextSearch(final PdfLib lib) {


        // Server word-index search is preferred when its data is available, with local search as
        // the fallback when enabled and supported. The result is also stored in the static field.
        if (isServerTextSearchEnabled()) {
            final PdfServerWordIndexSearchProvider svrSP = new PdfServerWordIndexSearchProvider(getPdfDir(), lib);
            if (svrSP.isSearchAvailable())
                mTextSearchController = new PdfTextSearchController(svrSP);
            else if (isLocalTextSearchEnabled() && lib.isSearchAvailable())
                mTextSearchController = new PdfTextSearchController(lib);
        } else if (isLocalTextSearchEnabled() && lib.isSearchAvailable()) {
            mTextSearchController = new PdfTextSearchController(lib);
        } else {
            mTextSearchController = null;
        }

        return mTextSearchController;
    }
	
	public void showOverlay() {
		// The overlay opens only once a current page is known; the progress bar then moves into
		// the overlay.
		if (mOverlayController != null && getCurrRawPageIdx() != null && mOverlayToggleEnabled) {
			mOverlayController.show(getCurrRawPageIdx());
			if (mPPDProgressController != null)
				mPPDProgressController.onOverlayVisibilityChange(true);
		}
	}
	
	public void hideOverlay() {
		// Hiding moves the progress bar back to the page layout.
		if (mOverlayController != null && mOverlayToggleEnabled) {
			mOverlayController.hide();
			if (mPPDProgressController != null)
				mPPDProgressController.onOverlayVisibilityChange(false);
		}
	}

	public boolean isOverlayShown() {
		if (mOverlayController == null)
			return false;
		
		return mOverlayController.isShown();
	}

	public void hideOverlayFromClick() {
		hideOverlay();
	}

	public void showOverlayFromClick() {
		showOverlay();
	}

	public PdfTileManager getTileManager() {
		return mTileManager;
	}

	public boolean isPortrait() {
		return mIsPortrait;
	}

    public void onPdfViewCutModeFinished() {

    }

	/**
	 * Cut modes apply only to PDF page fragments; custom pages and a missing fragment return
	 * false.
	 */
	public boolean initCutFreeShapeMode() {
		if (mAdapter.currentFragment != null && mAdapter.currentFragment instanceof PdfViewPageFragment) {
			((PdfViewPageFragment) mAdapter.currentFragment).initCutFreeShapeMode();
			return true;
		}

		return false;
	}
	
	public boolean initCutRectMode() {
		if (mAdapter.currentFragment != null && mAdapter.currentFragment instanceof PdfViewPageFragment) {
			((PdfViewPageFragment) mAdapter.currentFragment).initCutRectMode();
			return true;
		}
		
		return false;
	}
	
	public boolean isCutModeActive() {
		if (mAdapter.currentFragment != null && mAdapter.currentFragment instanceof PdfViewPageFragment) {
			return ((PdfViewPageFragment) mAdapter.currentFragment).isCutModeActive();
		}
		
		return false;
	}
	
	public PdfTextSearchController getTextSearch() {
		return mTextSearchController;
	}

	public void layoutShowOverlay(View view) {
		showOverlay();
	}

	public void layoutHideOverlay(View view) {
		hideOverlay();
	}

	public void layoutCloseReader(View view) {
		exit();
	}

	public void layoutOverlayBack(View view) {
		if (mOverlayController != null)
			mOverlayController.onBack();
	}

    //CUSTOM RENDEREDERERS HOOKS + RESOURCES
    public Bitmap getMediaCloseBtnBitmap(PdfMedia.PdfMediaItem media) {
        // Decoded once and cached for this activity, whatever media item is passed.
        if (mMediaCloseBtnBitmap == null)
            mMediaCloseBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.close_x_btn);

        return mMediaCloseBtnBitmap;
    }

    public Bitmap[] getMediaIndicatorDotsBitmaps(PdfMedia.PdfMediaItem media) {
        // Both dot bitmaps are decoded together on first use and cached as a pair.
        if (mMediaIndicatorDots == null) {
            mMediaIndicatorDots = new Bitmap[2];
            mMediaIndicatorDots[0] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_e);
            mMediaIndicatorDots[1] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_p);
        }

        return mMediaIndicatorDots;
    }

    public TextImageRenderer getPhotoDescriptionImageRenderer(PdfMedia.PdfMediaItem media) {
        // Built lazily from the description layout and then reused for every media item.
        if (mPhotoDescriptionImageRenderer == null) {
            mPhotoDescriptionImageRenderer = TextImageRenderer.withLayout( R.layout.pdf_photo_description ).create();
        }

        return mPhotoDescriptionImageRenderer;
    }

    public void drawRichMediaRectDecoration(final Canvas cnvs,final PdfMedia.PdfMediaItem media, final RectF r, final float density) {
    	// Default draws no decoration.
    	return;
    }

    public boolean onPdfMediaClick(final List<PdfMedia.PdfMediaItem> mediaList) {
        // Only the first item of the list is handled, so an empty list throws. The click counts as
        // consumed when the item type is handled here.
        boolean consumed = false;

        final PdfMedia.PdfMediaItem media = mediaList.get(0);

        if (media != null) {
            //native video
            if (media instanceof PdfMedia.PdfVideo) {
                ((PdfMedia.PdfVideo) media).launchVideo(this, getText(R.string.pdf_pick_video_player));
                consumed = true;
            } else if (media instanceof PdfMedia.PdfArticleHtml || media instanceof PdfMedia.PdfArticleJson) {
                // Articles need an article activity class configured; without one the click is not
                // consumed.
                if (PdfReader.get().mArticleViewActivityClass == null)
                    return false;

                consumed = PdfArticleViewActivity.showArticle(this, media, mPdfMedia);
            } else if (media instanceof PdfMedia.PdfHtml5) {
                consumed = PdfHTML5Activity.showHtml5Box(this, (PdfMedia.PdfHtml5) media, getPdfMedia());
            } else if (media instanceof PdfMedia.PdfViewable) {
                ((PdfMedia.PdfViewable) media).view(this);
                consumed = true;
            } else if (media instanceof PdfMedia.PdfPage) {
                final PdfMedia.PdfPage pdfPage = ((PdfMedia.PdfPage) media);
                // A page link jumps to its logical page without smooth scrolling.
                selectLogicalPageIdx(new int[]{ pdfPage.getGotoPageLogicalIdx() }, false);
                consumed = true;
            } else if (media instanceof PdfMedia.PdfVideoBrightcove) {
                // Opens the video's URL in a browser. Failures are ignored, but the click still
                // counts as consumed.
                try {
                    final PdfMedia.PdfVideoBrightcove vid = (PdfMedia.PdfVideoBrightcove)media;
                    openUrlInBrowser( vid.getVideoUrl() );
                } catch (Throwable e) {

                }
                consumed = true;
            }
        }

        return consumed;
    }

    public void openUrlInBrowser(final String url) {
        // startActivity throws ActivityNotFoundException when no app handles the URL.
        final Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData( Uri.parse(url) );
        startActivity(it);
    }

    public boolean useRetinaRMicons() {
        // False until getMaxAllTilesSizeBytes has run in this instance.
        return this.mIsRetinaScreen;
    }
}
