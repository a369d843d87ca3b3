/*
 * An Android screen that shows an HTML issue on a ViewPager. onCreate reads the issue and its
 * settings from intent extras, and onPostCreate builds an HtmlInterface and loads it on a
 * background executor. After a successful load, the main adapter is put on the pager. Adapters are
 * kept on a stack: each push saves the current adapter with its page, and back presses pop to the
 * previous adapter before closing the screen. When the "ppdUrlTemplate" extra is present, a
 * receiver registered in onStart and removed in onStop forwards page-ready events to the adapter
 * currently shown.
 */
package com.obnomex.html;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;

import java.io.File;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class HtmlReaderActivity extends P4PPdfReaderBaseActivityBase implements ViewPager.OnPageChangeListener, PdfPPDService.PPDListener, EvReceiver {

	public static final String EXTRA_HTML_PRODUCT = "HTML_PRODUCT";
	public static final String EXTRA_HTML_ISSUE = "HTML_ISSUE_ID";
	public static final String EXTRA_HTML_ISSUE_VERSION = "HTML_ISSUE_VERSION";
	public static final String EXTRA_HTML_STRUCTURE = "HTML_STRUCTURE";
	public static final String EXTRA_HTML_INDEX_FILE_PATH = "HTML_INDEX_FILE_PATH";
	public static final String EXTRA_HTML_START_PAGE_PATH = "HTML_START_PAGE_PATH";
	public static final String EXTRA_HTML_START_PAGE_OFFSET = "HTML_START_PAGE_OFFSET";
	public static final String EXTRA_HTML_TITLE = "HTML_TITLE";
	public static final String EXTRA_FORCE_UPDATE = "HTML_FORCE_TO_UPDATE";

	public static final String EXTRA_URL_TO_OPEN = "HTML_URL_TO_OPEN";

	public static final String ISSUE_MANIFEST_FILENAME = "manifest.xml";

	public static final String DBG_TAG = HtmlReaderActivity.class.getSimpleName();

	public static final boolean DBG = false;

	protected ViewPager mPager;
	protected HtmlPagerAdapter mAdapter;
	protected String mHtmlRootDirPath;
	protected File mHtmlRootDirFile;

	protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;
	/**
	 * A non-null value turns on PPD mode. It is read from the "ppdUrlTemplate" extra and is not
	 * declared with the other extra keys.
	 */
	protected String mPPDZipUrlTemplate = null;
	public boolean isPPDMode() {
		return mPPDZipUrlTemplate != null;
	}

	private String mProduct;
	private String mIssueId;
	private int mVersionId;
	private String mStructure;
	protected PdfDocument mDoc;

	protected HtmlInterface mHtmlInterface;

	protected String mHtmlTitle;

	/**
	 * Static and single-threaded, so loader tasks from every instance of this screen run one at a
	 * time, in the order they were submitted.
	 */
	static private ScheduledExecutorService LOADER_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

	private InputMethodManager mInputMethodManager;


	@Override
	public void finish() {
		// The interface is released and cleared before finishing. A loader task that has not yet
		// reached doInBackground then finds it null and reports failure instead of loading.
		if (mHtmlInterface != null) {
			mHtmlInterface.release();
			mHtmlInterface = null;
		}
		super.finish();
	}

	protected void fireHtmlLoadingDone(boolean success) {

		// The main adapter goes on page 0 only after a successful load with the interface still
		// present. onPageSelected(0) is then called directly, and any exception from it is
		// swallowed so that onHtmlLoadingDone still runs.
		if (success && mHtmlInterface != null) {
			pushPagerAdapter(mHtmlInterface.getMainAdapter(), 0);
			try {
				onPageSelected(0);
			} catch (Throwable tr) {
				//ignore
			}
		}
		onHtmlLoadingDone(success);
	}

	/**
	 * Hook for subclasses. It runs on the main thread after every load, whether it succeeded or
	 * failed.
	 */
	protected void onHtmlLoadingDone(boolean success) {

	}

	public HtmlPagerAdapter getCurrentHtmlPagerAdapter() {
		if (mPager != null) {
			// The cast throws if an adapter of another type was set on the pager.
			return (HtmlPagerAdapter) mPager.getAdapter();
		}
		return null;
	}

	public String getHtmlTitle() {
		return mHtmlTitle;
	}

	public String getIssueId() {
		return mIssueId;
	}

	public int getVersionId() {
		return mVersionId;
	}

	public String getIssueStructure() {
		return mStructure;
	}

	public String getProduct() {
		return mProduct;
	}

	public boolean overlayHandleBackPressed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back presses are handled in order: an overlay first, then the adapter stack, and only
		// when the stack is empty does the screen close.
		if (!overlayHandleBackPressed()) {
			if (!popPagerAdapter()) {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mHtmlTitle = getIntent().getStringExtra(EXTRA_HTML_TITLE);
		if (mHtmlTitle == null) {
			mHtmlTitle = "";
		}

		// Stays -1 when the extra is missing.
		mVersionId = getIntent().getIntExtra(EXTRA_HTML_ISSUE_VERSION, -1);

		mDoc = getIntent().getParcelableExtra(EXTRA_HTML_ISSUE);

		if (mDoc != null) {
			mIssueId = mDoc.getIssueId();
		}

		mProduct = getIntent().getStringExtra(EXTRA_HTML_PRODUCT);
		mStructure =getIntent().getStringExtra(EXTRA_HTML_STRUCTURE);

		// The index file path extra is kept as the root directory of the HTML content. It is also
		// the folder that PPD mode checks and downloads into.
		mHtmlRootDirPath = getIntent().getStringExtra(EXTRA_HTML_INDEX_FILE_PATH);
		if (mHtmlRootDirPath != null) {
			mHtmlRootDirFile = new File(mHtmlRootDirPath);
		}

		mPPDZipUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");

		// Validation runs before any layout is made. By default it only requires that the issue
		// document was passed; without it the screen finishes at once.
		if (!validateDocument()) {
			finish();
			return;

		}

		mPager = setupLayoutOnCreate();

		// A subclass override of setupLayoutOnCreate may return null, which closes the screen.
		if (mPager == null) {
			finish();
			return;
		}

		// disable saving the view pager's instance state
		mPager.setSaveEnabled(false);

		mPager.addOnPageChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Destroys the cache of every adapter saved in the history. A failure on one is ignored so
		// the rest are still destroyed.
		if (mPagerHistory != null) {
			for (int i = 0; i < mPagerHistory.size(); i++) {
				try {
					mPagerHistory.get(i).mHistoryAdapter.destroyCache();
				} catch (Throwable ignore) {

				}
			}
		}

	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The guard means the interface is built and a loading task is started at most once per
		// instance.
		if (mHtmlInterface == null){
			mHtmlInterface = initHtmlInterface(mDoc, mHtmlRootDirPath);
			new HtmlLoaderTask().executeOnExecutor(LOADER_TASK_EXECUTOR);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		GlobalAppMonitor.componentStart(this);

		// The receiver is registered before verification is requested, so it is in place when page
		// results are reported.
		if (isPPDMode()) {
			mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReciever(this, mHtmlRootDirFile, this);
			PdfPPDService.requestVerifyAndDownloadPagePdfs(this, mHtmlRootDirFile, mPPDZipUrlTemplate, true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		GlobalAppMonitor.componentStop(this);

		// Checked for null because the receiver is registered only in PPD mode.
		if (mPPDBroadcastReceiver != null) {
			unregisterReceiver(mPPDBroadcastReceiver);
			mPPDBroadcastReceiver = null;
		}
	}

	protected boolean validateDocument() {
		return mDoc != null ;
	}

	protected abstract HtmlInterface initHtmlInterface(PdfDocument doc, String htmlRootDir);

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}


	public void showKeyboard(View view) {
		mInputMethodManager.showSoftInput(view, 0);
	}

	public void hideKeyboard(View view) {
		mInputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	protected ViewPager setupLayoutOnCreate() {
		setContentView(R.layout.html_reader_activity);
		return (ViewPager) findViewById(R.id.htmlViewPager);
	}


	/** loads the html issue in the background and reports the result */

	class HtmlLoaderTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// A missing interface or any throwable during loading is reported as false.
			boolean success = false;
			try {
				if (mHtmlInterface != null) {
					success = mHtmlInterface.performLoadingHtmlIssue();
				}
			} catch (Throwable tr) {
				tr.printStackTrace();
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			// Runs on the main thread, so the adapter can safely be attached to the pager here.
			fireHtmlLoadingDone(success);

		}
	}


	public void layoutOverlayBack(View view) {
		onBackPressed();
	}

	public void layoutCloseReader(View view) {
		finish();
	}

	@Override
	public void ppdPagePdfReady(int index, int total, boolean[] pageVerify) {

		try {
			// Only the adapter on screen is told about a ready page. Adapters saved in the history
			// are not notified.
			HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
			if (adapter != null) {
				adapter.ppdPagePdfReady(index, total, pageVerify);
			}
		} catch ( Throwable tr) {
			tr.printStackTrace();
		}
	}

	/**
	 * Adapters that were replaced by pushPagerAdapter, with the page each one showed, most recent
	 * on top.
	 */
	protected Stack<PagerStateHistory> mPagerHistory = new Stack<PagerStateHistory>();

	public class PagerStateHistory {
		public HtmlPagerAdapter mHistoryAdapter;
		int savedPageIndex;
		/**
		 * Takes its snapshot of the adapter and the current item at construction time.
		 */
		public PagerStateHistory (ViewPager pager) {
			mHistoryAdapter = (HtmlPagerAdapter) pager.getAdapter();
			savedPageIndex = pager.getCurrentItem();
		}
	}


	/**
	 * Swaps the adapter without recording history. The old adapter is detached but is neither
	 * pushed nor destroyed.
	 */
	public void setPagerAdapter(HtmlPagerAdapter adapterToSet, int page) {
		if (mPager.getAdapter() != null && mPager.getAdapter() instanceof HtmlPagerAdapter) {
			((HtmlPagerAdapter) mPager.getAdapter()).dettach(mPager);
		}

		adapterToSet.attach(mPager, page);
	}

	public void pushPagerAdapter(HtmlPagerAdapter adapterToPush, int page) {
		// The snapshot is taken before detaching, so the saved index is the page shown before the
		// switch.
		PagerStateHistory pagerHistory = new PagerStateHistory(mPager);

		// History is recorded only when the pager already had an adapter. The first push after
		// loading therefore leaves the stack empty, and back from there closes the screen.
		if (mPager != null && mPager.getAdapter() != null) {
			if (mPager.getAdapter() instanceof HtmlPagerAdapter) {
				((HtmlPagerAdapter) mPager.getAdapter()).dettach(mPager);
			}
			mPagerHistory.push(pagerHistory);
		}

		adapterToPush.attach(mPager, page);
	}

	public boolean popPagerAdapter() {
		return popPagerAdapter(-1);
	}

	/**
	 * Returns false with nothing changed when the history is empty. Otherwise the top entry is
	 * restored, and true is returned.
	 */
	public boolean popPagerAdapter(int targetPage) {
		if (mPagerHistory != null && !mPagerHistory.isEmpty()) {
			HtmlPagerAdapter currentAdapter = mPager.getAdapter() instanceof HtmlPagerAdapter ? (HtmlPagerAdapter) mPager.getAdapter() : null;
			currentAdapter.dettach(mPager);

			PagerStateHistory pagerHistory = mPagerHistory.pop();
			HtmlPagerAdapter adapterToPush = pagerHistory.mHistoryAdapter;

			// Example with a restored adapter of 3 pages: a targetPage of -1 or 5 falls back to
			// the saved index, while 2 opens page 2.
			int pageToPop = (targetPage < 0 || targetPage >= adapterToPush.getPageCount()) ? pagerHistory.savedPageIndex : targetPage;

			adapterToPush.attach(mPager, pageToPop);

			// The adapter being left is not returned to the stack, so its cache is destroyed after
			// the restored adapter is attached.
			if (currentAdapter != null) {
				currentAdapter.destroyCache();
			}
			return true;
		}
		return false;
	}

	/* helpers */

	public AlertDialog showToastDialog(int titleRes, int msgRes, final int duration) {
		// Builds a dialog that closes itself after duration milliseconds. A resource id of 0
		// leaves out the title or the message.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (titleRes != 0) {
			builder.setTitle(titleRes);
		}

		if (msgRes != 0) {
			builder.setMessage(msgRes);
		}

		final AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The timer starts only when the dialog is shown. Dismissal is posted to the UI
				// thread and skipped if the screen has already been destroyed, and an interrupted
				// sleep closes the dialog early.
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(duration);
						} catch (Throwable tr) {

						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isDestroyed()) {
									dialog.dismiss();
								}
							}
						});
					}
				}.start();
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * A null title or message is left out, and a null button title falls back to the platform OK
	 * label.
	 */
	public AlertDialog showMsgOkDialog(String title, String msg, String buttonTitle, DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) {
			builder.setTitle(title);
		}
		if (msg != null) {
			builder.setMessage(msg);
		}

		if (buttonTitle == null) {
			builder.setPositiveButton(android.R.string.ok, listener);
		}
		else {
			builder.setPositiveButton(buttonTitle, listener);
		}

		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Resource ids of 0 mean no title, no message, or the platform OK label for the button.
	 */
	public AlertDialog showMsgOkDialog(int titleId, int msgId, int buttonId, DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (titleId != 0) {
			builder.setTitle(titleId);
		}
		if (msgId != 0) {
			builder.setMessage(msgId);
		}

		if (buttonId == 0) {
			builder.setPositiveButton(android.R.string.ok, listener);
		}
		else {
			builder.setPositiveButton(buttonId, listener);
		}

		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
}
