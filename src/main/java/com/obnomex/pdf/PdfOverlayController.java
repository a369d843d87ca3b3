/*
 * Runs the PDF reader's overlay. It binds the overlay views of the reader activity, serves as the
 * adapter for a horizontal strip of thumbnails covering every raw page, and routes clicks to an
 * index activity, a share cloud and a search cloud. The shared state is mCurrRawPageIdx, which
 * holds one or two raw indices set by show or onPdfPageChanged. Thumbnails read it to mark the
 * current page, and sharing reads it to pick which pages to render. Sharing renders each current
 * page to a JPEG in the external cache. SendPageByMailRequest counts those files down and then
 * opens a send-multiple chooser on the UI thread.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.HorizontalListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Reader overlay with page thumbnails, page sharing and text search.
 */
public class PdfOverlayController extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String TAG = PdfOverlayController.class.getSimpleName();
    /**
     * Read from a boolean resource in the constructor. When it is false, show, hide and onBack
     * return early, so the overlay keeps whatever visibility its layout gives it.
     */
    protected boolean mOverlayToggleEnabled = true;
    /**
     * Taken from the reader activity's static accessor when the field is initialised, before the
     * constructor body runs. The constructor and init use it at once.
     */
    private PdfReaderActivity mPdfActivity = PdfReaderActivity.get();
    protected View mOverlayContainer;
    protected View mOverlayOuterLayout;
    protected TextView mPdfTitleTextView;
    protected HorizontalListView mOverlayThumbsList;
    protected ImageView mThumbGridBtn;
    protected ImageView mSharePageBtn;
    protected InputMethodManager mInputMethodManager;
    protected View mSharePageCloud;
    protected View mSharePageByEmailBtn;
    protected View mSearchCloud;
    protected EditText mSearchEdit;
    protected ListView mSearchResultsList;
    protected ImageView mSearchOptBtn;
    /**
     * Holds one raw index for a single page or two for a spread. It stays null until show runs, or
     * until onPdfPageChanged runs while the overlay is shown.
     */
    protected int mCurrRawPageIdx[];
    /**
     * The single format receives one int and the double format receives two, as
     * formatThumbPageIdxText passes them.
     */
    protected String mSinglePageFormatStr;
    protected String mDoublePageFormatStr;
    protected String mTitlePageNumberStr;
    /**
     * Sizes in pixels for shared page images. The double width is used for any page whose
     * isSinglePage is false, and the height is the same for both.
     */
    protected int mSharePageImgWidth;
    protected int mSharePageImgDoubleWidth;
    protected int mSharePageImgHeight;
    /**
     * Adapter position i maps to mRawPages[i]. onItemClick and the index-activity result both
     * treat a position as a raw index on that basis.
     */
    protected PdfRawPage mRawPages[];


    /**
     * getView builds every new row's holder through this method, so an override changes how all
     * thumbnails are bound.
     */
    protected PageThumbItemViewHolder createPageThumbItemViewHolder(View parent) {
        return new PageThumbItemViewHolder(parent);
    }

    /**
     * Called from the constructor. It looks up views, hides or wires the grid, share and search
     * buttons, narrows title margins for hidden buttons, and returns the overlay container.
     */
    protected View init() {
        View container = mPdfActivity.findViewById(R.id.pdfReaderOverlayViewContainer);
        mInputMethodManager = (InputMethodManager) mPdfActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mOverlayThumbsList = (HorizontalListView) mPdfActivity
                .findViewById(R.id.pdfOverlayThumbsListView);
        if (mOverlayThumbsList != null) {
            // While init runs, mOverlayContainer is still null, so isShown is false and getCount
            // reports 0 rows until show is called.
            mOverlayThumbsList.setAdapter(this);
            mOverlayThumbsList.setOnItemClickListener(this);
        }
        mThumbGridBtn = (ImageView) mPdfActivity.findViewById(R.id.pdfOverlayThumbGridBtn);
        if (mThumbGridBtn != null) {
            // The grid button is hidden when no index activity class is configured. Otherwise a
            // click starts that activity with request code 8922, and handleOnActivityResult
            // handles the answer.
            if (PdfReader.get().getPdfIndexActivityClass() == null) {
            		    mThumbGridBtn.setVisibility(View.GONE);
            } else {
                mThumbGridBtn.setOnClickListener(this);
            }
        }
        mSharePageBtn = (ImageView) mPdfActivity.findViewById(R.id.pdfOverlayShareBtn);
        if (mSharePageBtn != null) {
            // INVISIBLE keeps the button's space in the layout, whereas GONE would release it.
            if (mPdfActivity.getPdfSendPageByEmail()) {
                mSharePageBtn.setVisibility(View.VISIBLE);
                mSharePageBtn.setOnClickListener(this);
            } else {
                mSharePageBtn.setVisibility(View.INVISIBLE);
            }
        }
        mSharePageCloud = mPdfActivity.findViewById(R.id.pdfShareOptionsCloud);
        mSharePageByEmailBtn = mPdfActivity.findViewById(R.id.pdfSharePageByEmailBtn);
        mSharePageByEmailBtn.setOnClickListener(this);
        mOverlayOuterLayout = mPdfActivity.findViewById(R.id.pdfOverlayOuterLayout);
        if (mOverlayOuterLayout != null) {
            mOverlayOuterLayout.setOnClickListener(this);
        }

        mPdfTitleTextView = (TextView) mPdfActivity.findViewById(R.id.pdfOverlayTopBarTitleTextView);
        if (mPdfTitleTextView != null && mPdfActivity.getPdfTitle() != null) {
            mPdfTitleTextView.setText(mPdfActivity.getPdfTitle());
        }

        mSearchOptBtn = (ImageView) mPdfActivity.findViewById(R.id.pdfOverlaySearchOptionBtn);
        if (mSearchOptBtn != null) {
            // Search is wired only when the activity has a text search. Otherwise mSearchCloud,
            // mSearchEdit and mSearchResultsList stay null, and the outer-layout click branch
            // checks mSearchEdit before touching the search.
            PdfTextSearchController textSearch = mPdfActivity.getTextSearch();
            if (textSearch == null) {
                mSearchOptBtn.setVisibility(View.GONE);
            } else {
                mSearchOptBtn.setOnClickListener(this);
                mSearchCloud = mPdfActivity.findViewById(R.id.pdfSearchCloud);
                mSearchEdit = (EditText) mSearchCloud.findViewById(R.id.pdfSearchEditText);
                mSearchResultsList = (ListView) mSearchCloud.findViewById(R.id.pdfSearchListView);
                // Touching the results hides the keyboard. Returning false leaves the touch to the
                // list, so scrolling and item clicks still work.
                mSearchResultsList.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(),
                                0);
                        return false;
                    }
                });
                textSearch.setSearchEdit(mSearchEdit);
                textSearch.setResultsListView(mSearchResultsList);
                // If the edit already holds text, this opens the search cloud exactly as a user
                // tap would.
                if (mSearchEdit.getText().length() > 0) {
                    mSearchOptBtn.performClick();
                }

            }
        }
        // The title and search cloud margins shrink by the hidden button's width, but only when
        // the margin can absorb it. For example, a right margin of 120 and a button width of 48
        // leave 72, while a margin of 30 stays 30.
        if (mSharePageBtn != null && mSharePageBtn.getVisibility() == View.GONE) {
            if (mPdfTitleTextView != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mPdfTitleTextView.getLayoutParams();
                if (params.rightMargin >= mSharePageBtn.getWidth()) {
                    params.rightMargin -= mSharePageBtn.getWidth();
                }
                mPdfTitleTextView.setLayoutParams(params);
            }
            if (mSearchCloud != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mSearchCloud.getLayoutParams();
                if (params.rightMargin >= mSharePageBtn.getWidth()) {
                    params.rightMargin -= mSharePageBtn.getWidth();
                }
                mSearchCloud.setLayoutParams(params);
            }
        }

        // Same adjustment as above, but only the title moves here when the search button is gone.
        if (mSearchOptBtn != null && mSearchOptBtn.getVisibility() == View.GONE) {
            if (mPdfTitleTextView != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPdfTitleTextView.getLayoutParams();
                if (params.rightMargin >= mSearchOptBtn.getWidth()) {
                    params.rightMargin -= mSearchOptBtn.getWidth();
                }
                mPdfTitleTextView.setLayoutParams(params);
            }
        }

        return container;
    }

    /**
     * The order matters. Resources and mRawPages must be ready before init, because init attaches
     * this adapter to the strip.
     */
    public PdfOverlayController() {
        super();
        mOverlayToggleEnabled = mPdfActivity.getResources().getBoolean(
                R.bool.pdfOverlayToggleEnabled);
        mSinglePageFormatStr = mPdfActivity.getString(R.string.pdf_singlePageFormat);
        mDoublePageFormatStr = mPdfActivity.getString(R.string.pdf_doublePageFormat);
        mTitlePageNumberStr = mPdfActivity.getString(R.string.pdf_firstPage);
        mSharePageImgWidth = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
        mSharePageImgDoubleWidth = mPdfActivity.getResources().getInteger(
                R.integer.pdfSharePageImgDoubleWidthPx);
        mSharePageImgHeight = mPdfActivity.getResources()
                .getInteger(R.integer.pdfSharePageImgHeightPx);
        mRawPages = mPdfActivity.getAllPdfRawPages();
        mOverlayContainer = init();
    }

    /**
     * Formats the page number label of a thumbnail with the single or double page format.
     * 
     * @param rawPageIdx
     * @return
     */
    public String formatThumbPageIdxText(int[] rawPageIdx) {
        // For example, [3] formats the single string with 3, and [4, 5] formats the double string
        // with 4 and 5. Any length other than 1 uses the first two entries.
        if (rawPageIdx.length == 1) {
            return String.format(mSinglePageFormatStr, rawPageIdx[0]);
        } else {
            return String.format(mDoublePageFormatStr, rawPageIdx[0], rawPageIdx[1]);
        }
    }

    /**
     * Whether the given page is one of the currently displayed pages.
     * 
     * @param rawPage
     * @return
     */
    protected boolean isCurrentPage(PdfRawPage rawPage) {
        // For example, with current pages [6, 7], a page whose getIdx is 7 matches through the
        // second slot.
        if (mCurrRawPageIdx == null)
            return false;
        if (mCurrRawPageIdx[0] == rawPage.getIdx()) {
            return true;
        }
        return mCurrRawPageIdx.length > 1 && mCurrRawPageIdx[1] == rawPage.getIdx();
    }

    /**
     * Each row's holder also acts as that row's tile listener, so a thumbnail that finishes after
     * setup can still fill its own row.
     */
    protected class PageThumbItemViewHolder implements PdfTileListener {
        PdfRawPage mRawPage;
        TextView mPageNoText;
        ImageView mSinglePageImage;
        ImageView mDoublePageImage;
        View mCurrMarkLayout;

        public PageThumbItemViewHolder(View parent) {
            mPageNoText = (TextView) parent.findViewById(R.id.pdfOThumbPageNoTextView);
            mSinglePageImage = (ImageView) parent.findViewById(R.id.pdfOThumbSinglePageImage);
            mDoublePageImage = (ImageView) parent.findViewById(R.id.pdfOThumbDoublePageImage);
            parent.findViewById(R.id.pdfOThumbBookmark);
            mCurrMarkLayout = parent.findViewById(R.id.pdfOThumbCurrMarkLayout);
        }

        @Override
        public void onTileAvailable(final PdfTileManager.Tile tile, boolean fromFile) {
            // Rows are recycled, so a late tile for a page this holder no longer shows is dropped
            // by comparing raw indices.
            if (mRawPage.getIdx() != tile.getRawPageIdx()) {
                return; // The listener is now attached to another page.
            }
            if (tile.getBitmap() == null) {
                return; // We got an empty image (error).
            }
            if (mRawPage.isSinglePage()) {
                // The update is posted to the main looper so that view changes run on the UI
                // thread, whichever thread delivers the tile.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mSinglePageImage.setImageBitmap(tile.getBitmap());
                        mSinglePageImage.postInvalidate();
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mDoublePageImage.setImageBitmap(tile.getBitmap());
                        mDoublePageImage.postInvalidate();
                    }
                });
            }
        }

        public void setup(PdfRawPage rawPage, int adapterPosition) {
            // The page is stored before the tile request, so a tile callback that arrives right
            // away already compares against the new page.
            mRawPage = rawPage;
            if (isCurrentPage(rawPage)) {
                mCurrMarkLayout.setBackgroundColor(getPdfActivity().getResources().getColor(
                        R.color.pdf_page_thumb_curr_mark));
            } else {
                mCurrMarkLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            // The label uses the page's logical page numbers, which give one or two numbers
            // depending on the page.
            mPageNoText.setText(formatThumbPageIdxText(rawPage.getLogicalPageNumber()));
            if (rawPage.isSinglePage()) {
                mDoublePageImage.setVisibility(View.GONE);
                mSinglePageImage.setVisibility(View.VISIBLE);
                PdfTileManager.Tile tile = getPdfActivity().getTileManager().requestThumbTile(adapterPosition, this);

                // A missing tile or bitmap clears the image so that a recycled row does not show
                // the previous page. The bitmap arrives later through onTileAvailable.
                if (tile == null || tile.getBitmap() == null) {
                    mSinglePageImage.setImageBitmap(null);
                } else {
                    mSinglePageImage.setImageBitmap(tile.getBitmap());
                }
            } else {
                mDoublePageImage.setVisibility(View.VISIBLE);
                PdfTileManager.Tile tile = getPdfActivity().getTileManager().requestThumbTile(adapterPosition, this);

                if (tile == null || tile.getBitmap() == null) {
                    mDoublePageImage.setImageBitmap(null);
                } else {
                    mDoublePageImage.setImageBitmap(tile.getBitmap());
                }
                // Set to INVISIBLE rather than GONE, so the single-page image keeps its layout
                // space while the spread image shows.
                mSinglePageImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getCount() {
        // While the overlay is hidden the strip builds no rows and requests no thumbnails. The
        // notifyDataSetChanged call in onShow fills it again.
        if (!isShown()) {
            return 0;
        }
        return mRawPages.length;
    }

    /**
     * Items are never looked up by object or id, because onItemClick uses only the position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public PdfReaderActivity getPdfActivity() {
        return mPdfActivity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageThumbItemViewHolder ri;
        if (convertView == null) {
            LayoutInflater inf = LayoutInflater.from(getPdfActivity());
            convertView = inf.inflate(R.layout.pdf_page_thumb_item, parent, false);
            ri = createPageThumbItemViewHolder(convertView);
            convertView.setTag(ri);
        } else {
            ri = (PageThumbItemViewHolder) convertView.getTag();
        }
        ri.setup(mRawPages[position], position);
        return convertView;
    }

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // The code matches the one sent from onClick. A result of 1 selects raw page 0.
        // RESULT_CANCELED is 0 and is rejected, and RESULT_OK (-1) gives -2, which fails the
        // non-negative check.
        if (requestCode == 8922) {
            // The result code carries the selected raw page index + 1.
            if (resultCode != Activity.RESULT_CANCELED && resultCode - 1 >= 0) {
                selectRawPage(resultCode - 1, false);
                return true;
            }
        }
        return false;

    }

    /**
     * onHide runs only when the container really is hidden.
     */
    public void hide() {
        if (mOverlayToggleEnabled) {
            mOverlayContainer.setVisibility(View.INVISIBLE);
            onHide();
        }
    }

    /**
     * Empty hook called after hide takes effect.
     */
    protected void onHide() {

    }

    /**
     * Goes through the outer layout's click handler, so closing the clouds here follows the same
     * path as tapping outside them.
     */
    public void hideClouds() {
        if (mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE) {
            mOverlayOuterLayout.performClick();
        }
    }

    public boolean isShown() {
        if (mOverlayContainer == null)
            return false;
        return mOverlayContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * A first back press closes an open cloud, and a later one hides the overlay.
     */
    public void onBack() {
        if (!mOverlayToggleEnabled)
            return;
        if (mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE) {
            mOverlayOuterLayout.performClick();
        } else {
            hide();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by identity against the stored views.
        if (v == mThumbGridBtn) {
            Intent intent = new Intent(getPdfActivity(), PdfReader.get().getPdfIndexActivityClass());
            getPdfActivity().startActivityForResult(intent, 8922);
            getPdfActivity().overridePendingTransition(R.anim.slide_in, 0);
        } else if (v == mSharePageBtn) {
            // The outer layout acts as a backdrop, and a click on it closes whichever cloud is
            // open.
            mOverlayOuterLayout.setVisibility(View.VISIBLE);
            mSharePageCloud.setVisibility(View.VISIBLE);
        } else if (v == mSharePageByEmailBtn) {
            // The cloud closes first, then rendering runs only once the storage permission is
            // granted.
            mOverlayOuterLayout.setVisibility(View.GONE);
            mSharePageCloud.setVisibility(View.GONE);
            PermissionHandler.get().execWithPermissions(PermissionHandler.STORAGE_PERMISSION)
                    .onGranted(new Runnable() {
                        public void run() {
                            File rootDir = App.get().getExternalCacheDir();
                            // The current indices are read when the permission callback runs, and
                            // one output file is named per current page from the raw index.
                            int size = mCurrRawPageIdx.length;
                            File[] outFiles = new File[size];
                            for (int i = 0; i < size; ++i) {
                                outFiles[i] = new File(rootDir,
                                        String.format(mPdfActivity.getString(R.string.pdf_share_document_name),
                                                mCurrRawPageIdx[i]));
                            }
                            // One request object serves both as the progress dialog's cancel
                            // listener and as the file listener for every render, so it sees all
                            // results and any cancellation.
                            SendPageByMailRequest req = createSendPageByMailRequest(outFiles);
                            // Cancelling the progress dialog cancels the request.
                            mPdfActivity.showBlockingProgress(R.string.pdf_generating_page_to_share, req);
                            for (int i = 0; i < size; ++i) {
                                PdfRawPage page = PdfReaderActivity.get().getPdfLib()
                                        .getPage(mCurrRawPageIdx[i]);
                                // Single pages use the narrow width and spreads the double width,
                                // both at the same height, compressed as JPEG at quality 85.
                                mPdfActivity.getTileManager().requestRenderToFile(
                                				mCurrRawPageIdx[i],
                                        page.isSinglePage() ? mSharePageImgWidth : mSharePageImgDoubleWidth,
                                        mSharePageImgHeight, outFiles[i], Bitmap.CompressFormat.JPEG, 85, req);
                            }
                        }
                    }).execute(getPdfActivity());
        } else if (v == mSearchOptBtn) {
            // The keyboard is shown only when the phrase is shorter than the minimum or has no
            // results, so an existing result list stays uncovered.
            mOverlayOuterLayout.setVisibility(View.VISIBLE);
            mSearchCloud.setVisibility(View.VISIBLE);
            mSearchEdit.requestFocus();
            if (mSearchEdit.getText().length() < mPdfActivity.getTextSearch().getMinSearchPhraseLen()
                    || mPdfActivity.getTextSearch().getCount() == 0) {
                mInputMethodManager.showSoftInput(mSearchEdit, 0);
            }
        } else if (v == mOverlayOuterLayout) {
            // Closes both clouds. When search is wired it also hides the keyboard and cancels the
            // running search.
            mOverlayOuterLayout.setVisibility(View.GONE);
            if (mSharePageCloud != null) {
                mSharePageCloud.setVisibility(View.GONE);
            }
            if (mSearchCloud != null) {
                mSearchCloud.setVisibility(View.GONE);
            }
            if (mSearchEdit != null) {
                mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
                mPdfActivity.getTextSearch().cancel();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position in the strip is passed as a raw page index.
        selectRawPage(position, false);
    }

    public void onPdfPageChanged(int[] rawPageIdx) {
        try {
            // While hidden, the stored indices are left unchanged, and show supplies fresh ones.
            // Any throwable from the refresh or scroll is caught and dropped here.
            if (isShown()) {
                mCurrRawPageIdx = rawPageIdx;
                notifyDataSetChanged();
                if (mOverlayThumbsList != null) {
                    mOverlayThumbsList.scrollToItem(mCurrRawPageIdx[0]);
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Needs mCurrRawPageIdx to be non-null, which show guarantees by storing the indices before
     * calling it.
     */
    protected void onShow() {
        notifyDataSetChanged();
        if (mOverlayThumbsList != null) {
            mOverlayThumbsList.scrollToItem(mCurrRawPageIdx[0]);
        }
    }

    /**
     * Re-applies the stored indices. It does nothing before the first show or page change.
     */
    public void refreshState() {
        if (mCurrRawPageIdx != null) {
            onPdfPageChanged(mCurrRawPageIdx);
        }
    }

    protected boolean selectLogicalPage(int logicalPageIdx, boolean fast) {
        // Wraps the single logical index in the one-element array the activity expects.
        return PdfReaderActivity.get().selectLogicalPageIdx(new int[] { logicalPageIdx }, fast);
    }

    protected boolean selectRawPage(int rawPageIdx, boolean fast) {
        // Out-of-range indices return false without touching the activity, and the page's own
        // logical indices are what the activity selects.
        if (rawPageIdx < 0 || rawPageIdx >= mRawPages.length) {
            return false;
        }
        return PdfReaderActivity.get().selectLogicalPageIdx(mRawPages[rawPageIdx].getLogicalPageIdx(),fast);
    }

    /**
     * The overlay must be visible before onShow runs. getCount returns 0 until then, so
     * notifyDataSetChanged would otherwise show an empty strip.
     */
    public final void show(int[] rawPageIdx) {
        if (rawPageIdx == null || !mOverlayToggleEnabled)
            return;
        mCurrRawPageIdx = rawPageIdx;
        mOverlayContainer.setVisibility(View.VISIBLE);
        onShow();
    }

    protected SendPageByMailRequest createSendPageByMailRequest(File[] files) {
        return new SendPageByMailRequest(files);
    }

    /**
     * Collects one callback per rendered file. It is also a Runnable posted to the UI thread once
     * the last file arrives.
     */
    protected class SendPageByMailRequest implements PdfTileFileListener, Runnable,
            DialogInterface.OnCancelListener {
        /**
         * Starts at the number of files and drops by one for each file delivered before
         * cancellation.
         */
        int mPendingCount;
        File mFiles[];
        boolean mCancelled = false;

        public SendPageByMailRequest(File[] files) {
            mFiles = files;
            mPendingCount = files.length;
        }

        /**
         * A null body means no EXTRA_TEXT is added. Overriding this method or getSubject changes
         * the email content.
         */
        protected String getBody() {
            return null;
        }

        protected String getSubject() {
            return String.format(mPdfActivity.getString(R.string.pdf_share_page_email_subject),
                    mPdfActivity.getString(R.string.app_name));
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.mCancelled = true;
        }

        @Override
        public void onPdfTileFileReady(File file, int remain, int total) {
            // After cancellation, each arriving file is marked for deletion at exit and is not
            // counted, so run is never scheduled.
            if (mCancelled) {
                file.deleteOnExit();
                return;
            }

            // With two files the count goes 2, 1, 0, and only the second callback posts run.
            if (--mPendingCount == 0) {
                mPdfActivity.runOnUiThread(this);
            }
        }

        @Override
        public void run() {
            // The blocking progress is dismissed first, whatever happens to the send afterwards.
            mPdfActivity.hideBlockingProgress();
            try {
                if (!mCancelled) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    emailIntent.setType("text/html");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
                    String body = getBody();
                    if (body != null) {
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                    }
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    for (int i = 0; i < mFiles.length; ++i) {
                        // Each file becomes a content URI under the package's ".fileprovider"
                        // authority. The read-grant flag lets the chosen app open those URIs.
                        uris.add(FileProvider.getUriForFile(mPdfActivity,
                                mPdfActivity.getPackageName() + ".fileprovider", mFiles[i]));
                    }
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        mPdfActivity.startActivity(Intent.createChooser(emailIntent,
                                mPdfActivity.getString(R.string.share_mail_choose_app)));
                    } catch (ActivityNotFoundException e) {
                        // When no app can handle the send, a plain alert replaces the chooser,
                        // shown only if the activity is not finishing.
                        AlertDialog.Builder alertNoEmailDialog = new AlertDialog.Builder(mPdfActivity);
                        alertNoEmailDialog.setMessage(R.string.NoEmail);
                        alertNoEmailDialog.setPositiveButton(R.string.OK, null);
                        AlertDialog alert = alertNoEmailDialog.create();
                        if (!mPdfActivity.isFinishing()) {
                            alert.show();
                        }
                    }
                }
                // All files are marked for deletion at exit, whether or not the send was
                // cancelled.
                for (int i = 0; i < mFiles.length; ++i) {
                    mFiles[i].deleteOnExit();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
