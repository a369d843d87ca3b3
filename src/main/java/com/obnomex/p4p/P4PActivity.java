/*
 * Serves as the base activity that tracks which instance is in the foreground, owns a reusable
 * blocking progress dialog, shows error, update and message dialogs, and opens issue documents in
 * a PDF or HTML reader. A static stack of live instances is reordered in onResume and trimmed in
 * onStop and onDestroy, and its top is published to App as the current activity. The init-error,
 * no-network and forced-update dialogs set a flag so that onDestroy ends the whole process after
 * finish(). Readers are opened by finding the issue package through App, building an opener with
 * start page and intent extras, then calling open().
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.model.HelloMessageModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.pdf.PdfReader;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.gui.ProgressDialogProvider;
import com.obnomex.util.gui.UITask;

import java.io.File;
import java.util.Stack;

public class P4PActivity extends P4PActivityBase implements ProgressDialogProvider {
	//
	public final static String TAG = P4PActivity.class.getSimpleName();
	//
	private static final Stack<P4PActivity> mP4PActivityStack = new Stack<P4PActivity>();
	//
	private InputMethodManager mInputMethodManager;
	//

	//
	private ProgressDialog mProgressDialog;
	private PdfDocument mUpdateIssuePopupPdfDocument;
	private Object mUpdateIssuePopupTag;
	//
	private boolean mIsResumed = false;
	//
	private boolean mKillProcessOnDestroy = false;
	//
	protected P4PStorageManager.ActivityStorageMonitor mStorageMonitor;


	/**
	 * finish the activity and then kill APP process
	 */
	public void finishWithProcessShutdownOnDestroy() {
		// The flag is only read in onDestroy, so the process exits after this activity has gone
		// through its normal teardown.
		this.mKillProcessOnDestroy = true;
		this.finish();
	}

	public ProgressDialog getLoadingProgressDialog() {
		return mProgressDialog;
	}

	/**
	 * Both OK and back-cancel finish the activity and end the process. Any exception while
	 * building or showing the dialog is swallowed, so in that case nothing is shown and nothing is
	 * finished.
	 */
	protected void handleINIT_ERROR() {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.appLoadingError);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					P4PActivity.this.finishWithProcessShutdownOnDestroy();
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					P4PActivity.this.finishWithProcessShutdownOnDestroy();
				}
			});

			builder.create().show();
		} catch (final Throwable t) {
		}
	}

	/**
	 * Unlike the other init-error dialogs, OK and cancel here only finish the activity and leave
	 * the process running.
	 */
	protected void handleINIT_ERROR_AMAZON_ENV_MISSING() {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.appLoadingErrorNoAmazonEnv);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					P4PActivity.this.finish();
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					P4PActivity.this.finish();
				}
			});

			builder.create().show();
		} catch (final Throwable t) {
		}
	}

	protected void handleINIT_ERROR_NO_NETWORK() {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.errorLoadingAppNoNetwork).toString());
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					P4PActivity.this.finishWithProcessShutdownOnDestroy();
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					P4PActivity.this.finishWithProcessShutdownOnDestroy();
				}
			});

			builder.create().show();
		} catch (final Throwable t) {
		}
	}

	@Override
	public void hideBlockingProgressDialog() {
		// Guards calls made before onCreate has created the dialog. Dismissing only when showing
		// avoids acting on a dialog that is already hidden.
		if (mProgressDialog == null) {
			return;
		}

		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public void hideKeyboard(final View v) {
		// Relies on onCreate having set mInputMethodManager; an earlier call throws a
		// NullPointerException.
		mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}

	/**
	 * True only between onResume and onPause.
	 */
	public boolean isResumedAux() {
		return mIsResumed;
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way out. With a non-empty URL it opens the
	 * URL and finishes; with a null or empty URL it just finishes. The kill flag is set after the
	 * try block, so the process ends on destroy even if the dialog failed to show.
	 */
	protected void launchForcedUpdateDialog(final String title, final String msg, final String url) {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			if (title != null) {
				builder.setTitle(title);
			}

			builder.setMessage(msg);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if ((url != null) && (url.length() > 0)) {
						final Intent i = new Intent(Intent.ACTION_VIEW);

						// The viewer starts in a new task, so finishing this activity right
						// afterwards does not close it.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setData(Uri.parse(url));

						P4PActivity.this.startActivity(i);
						P4PActivity.this.finish();
					} else if ((url == null) || (url.length() == 0)) {
						P4PActivity.this.finish();
					}
				}
			});

			builder.setCancelable(false);
			builder.create().show();
		} catch (final Throwable t) {
		}

		// kill the process once this activity gets destroyed
		this.mKillProcessOnDestroy = true;
	}

	@Override
	protected void onActivityResult(final int requestCode,
	                                final int resultCode, final Intent intent) {
		// The payment library gets the result first; if it consumes it, the base class never sees
		// it.
		if (BasePayLib.get().handleOnActivityResult(requestCode, resultCode, intent)) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// One dialog per activity, reused by both showBlockingProgressDialog variants; creating it
		// here is what lets their null checks pass after onCreate.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getText(R.string.app_loading));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCanceledOnTouchOutside(false);

		// The monitor is started and stopped in step with onStart and onStop.
		mStorageMonitor = P4PStorageManager.createMonitor(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// remove returns true only if this instance was still stacked, for example when another
		// activity resumed over it before its onStop. The current activity then falls back to the
		// new top, or null when the stack is empty.
		if (mP4PActivityStack.remove(this)) {
			App.get()
					.setCurrP4PActivity(mP4PActivityStack.isEmpty() ? null : mP4PActivityStack.peek());
		}

		if (mKillProcessOnDestroy) {
			// Ends the entire process, including any other activities still open.
			System.exit(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsResumed = false;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The permission handler gets the result first; super runs only if the handler did not
		// consume it.
		if (!PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResumed = true;

		// Removing before pushing moves this instance to the top without creating a duplicate.
		// Example: stack [A, B], A resumes → [B, A], and A becomes the current activity.
		mP4PActivityStack.remove(this);
		mP4PActivityStack.push(this);
		App.get().setCurrP4PActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GlobalAppMonitor.componentStart(this);

		if(mStorageMonitor != null){
			mStorageMonitor.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.componentStop(this);

		// Pops only when this instance is on top. If another activity already resumed over it,
		// this one stays stacked until it is destroyed or resumes again.
		if ((mP4PActivityStack.size() > 0) && (mP4PActivityStack.peek() == this)) {
			mP4PActivityStack.pop();
			App.get()
					.setCurrP4PActivity(mP4PActivityStack.isEmpty() ? null : mP4PActivityStack.peek());
		}
		if(mStorageMonitor != null){
			mStorageMonitor.onStop();
		}

	}

	/**
	 * prepareHtmlOpener returns a non-null opener here, so the result is whatever open() reports.
	 */
	public boolean openHtml(final PdfDocument pdfDoc, final int startPageIdx, boolean forceUpdate) {
		return prepareHtmlOpener(pdfDoc, startPageIdx, forceUpdate).open();
	}

	/**
	 * preparePdfOpener returns null when the issue package holds no matching PDF, which is
	 * reported as false.
	 */
	public boolean openPdf(final PdfDocument pdfDoc, final int startPageIdx) {
		final PdfReader.Opener opener = preparePdfOpener(pdfDoc, startPageIdx);
		if (opener == null) {
			return false;
		}
		return opener.open();
	}

	/**
	 * Dispatches on document type. A null document, or one that is neither PDF nor HTML, yields
	 * false.
	 */
	public boolean openReader(final PdfDocument pdfDoc, final int startPageIdx, boolean forceHtmlUpdate) {
		if (pdfDoc == null) {
			return false;
		} else if (pdfDoc.isTypePdf()) {
			return openPdf(pdfDoc, startPageIdx);
		} else if (pdfDoc.isTypeHtml()) {
			return openHtml(pdfDoc, startPageIdx, forceHtmlUpdate);
		}
		return false;
	}

	/**
	 * Opens the document without forcing an HTML update.
	 */
	public boolean openReader(final PdfDocument pdfDoc, final int startPageIdx) {
		return openReader(pdfDoc, startPageIdx, false);
	}

	public void openUrlInBrowser(String url) {

		final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));

		// startActivity throws ActivityNotFoundException when no app can handle the URL, and it is
		// not caught here.
		startActivity(browserIntent);

	}

	/**
	 * The activity is attached to the task before it is queued. The task then runs on the UI
	 * thread after delayMS, and ret is false if it could not be queued. The redraw is requested 10
	 * ms after the task so that the view picks up what the task changed.
	 */
	public void postDelayedOnMainView(final UITask task, final int delayMS) {
		task.setActivity(this);
		boolean ret = getWindow().getDecorView()
				.postDelayed(task, delayMS);
		Log.i(TAG, "postDelayedOnMainView( " + task.toString() + ", " + delayMS + " ): " + ret);
		getWindow().getDecorView()
				.postInvalidateDelayed(delayMS + 10);
	}

	/**
	 * Same as postDelayedOnMainView but runs as soon as the UI thread is free. It is safe to call
	 * from a background thread.
	 */
	public void postOnMainView(final UITask task) {
		task.setActivity(this);
		getWindow().getDecorView()
				.post(task);
		getWindow().getDecorView()
				.postInvalidate();
	}

	/**
	 * Sets a start page only when startPageIdx equals HTML_LAST_READ_PAGE,
	 * C.USES_LOCAL_LAST_READ_PAGE is set and a saved path exists; otherwise the opener keeps its
	 * own default. HTML_ISSUE_ID carries the PdfDocument object itself, not the value from
	 * getIssueId().
	 */
	public HtmlReader.Opener prepareHtmlOpener(final PdfDocument pdfDoc, final int startPageIdx, final boolean forceUpdate) {
		final HtmlReader.Opener opener = HtmlReader.opener(this, App.get()
				.getIssuePackage(pdfDoc).getDir());

		if ((startPageIdx == HtmlReader.LAST_READ_PAGE) && C.USES_LOCAL_LAST_READ_PAGE) {
			final String lastReadPagePath = HtmlReader.get()
					.getLastReadPagePath(pdfDoc.getIssueId());
			final long lastReadOffset = HtmlReader.get()
					.getLastReadPageOffset(pdfDoc.getIssueId());

			if (lastReadPagePath != null) {
				opener.setHtmlStartPagePath(lastReadPagePath, lastReadOffset);
			}
		}

		opener.getIntent()
				.putExtra("HTML_ISSUE_VERSION", pdfDoc.getVersion());
		opener.getIntent()
				.putExtra("HTML_TITLE", pdfDoc.getName());
		opener.getIntent()
				.putExtra("HTML_ISSUE_ID", pdfDoc);
		opener.getIntent()
				.putExtra("HTML_PRODUCT", pdfDoc.getProduct());
		opener.getIntent()
				.putExtra("HTML_STRUCTURE", pdfDoc.getStructure());
		opener.getIntent()
				.putExtra("HTML_FORCE_TO_UPDATE", forceUpdate);

		return opener;
	}

	public void setUiNightMode(boolean nightMode) {
		App.get().setUiNightMode(nightMode);
	}

	/**
	 * Does nothing in this class.
	 */
	public void showNewHelloMessages(HelloMessageModel hello) {
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false without calling super means a search request starts no search UI.
		return false;
	}

	public PdfReader.Opener preparePdfOpener(final PdfDocument pdfDoc, final int startPageIdx) {
		return preparePdfOpener(pdfDoc, startPageIdx, false);
	}

	/**
	 * Looks in the issue package for a file named issueId + ".pdf" and returns null if there is
	 * none. For startPageIdx, -1 means the last-read page: it is restored only when local
	 * last-read tracking is on, with a default of 0. A value of 0 or more is applied as a raw page
	 * index when rawPageIdx is true, otherwise as a logical index. Any other negative value sets
	 * no start page.
	 */
	public PdfReader.Opener preparePdfOpener(final PdfDocument pdfDoc, final int startPageIdx, final boolean rawPageIdx) {
		final File[] files = App.get()
				.getIssuePackage(pdfDoc).listFiles();
		final String pdfFileName = pdfDoc.getIssueId() + ".pdf";

		// look up the issue's PDF file within the issue package
		PdfReader.Opener opener = null;
		for (final File file : files) {
			if (file.getName().equals(pdfFileName)) {
				opener = PdfReader.opener(this, file);
				break;
			}
		}

		if (opener == null) {
			return null;
		}

		opener.setPdfDocument(pdfDoc);

		if (startPageIdx == -1) {
			if (C.USES_LOCAL_LAST_READ_PAGE) {
				final int lastReadPageIdx = PdfReader.get()
						.getLastReadPageIdx(pdfDoc.getIssueId(), 0);
				if (lastReadPageIdx >= 0) {
					opener.setPdfStartLogicalPageIdx(lastReadPageIdx);
				}
			}
		} else if (startPageIdx >= 0) {
			if (rawPageIdx) {
				opener.setPdfStartRawPageIdx(startPageIdx);
			} else {
				opener.setPdfStartLogicalPageIdx(startPageIdx);
			}
		}

		opener.setPdfTitle(pdfDoc.getName());
		opener.getIntent()
				.putExtra("PDF_ISSUE_ID", pdfDoc.getIssueId());
		opener.getIntent()
				.putExtra("PDF_VERSION", pdfDoc.getVersion());

		return opener;
	}

	/**
	 * Each call starts its own thread, which sleeps and then hands the task to the UI thread. If
	 * the sleep is interrupted, the exception is swallowed and the task never runs.
	 */
	public void runOnUIThreadDelayed(final UITask task, final int delayMS) {
		task.setActivity(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep((long) delayMS);
					P4PActivity.this.runOnUiThread(task);
				} catch (final Throwable t) {
				}
			}
		}).start();
	}

	@Override
	public void showBlockingProgressDialog() {
		if (mProgressDialog == null) {
			return;
		}

		// The message is reset because the String variant may have replaced it on this shared
		// dialog.
		mProgressDialog.setMessage(getText(R.string.app_loading));
		mProgressDialog.show();
	}

	public void showBlockingProgressDialog(final String msg) {
		if (mProgressDialog == null) {
			return;
		}

		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	/**
	 * Returns true once the dialog is shown and false if building or showing it threw. The
	 * positive button opens the store link only when makeOnPlayStore is set and a link exists. It
	 * finishes the activity only when forceUpdate is set. A null negativeBtnLabel leaves out the
	 * dismiss-only negative button.
	 */
	public boolean showForcedUpdateMessage(final String title, final String msg,
	                                       final String positiveBtnLabel, final String negativeBtnLabel, final boolean forceUpdate,
	                                       final boolean makeOnPlayStore) {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(msg);

			builder.setPositiveButton(positiveBtnLabel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					final String url = AppsUtil.getStoreLink(getPackageName());
					if (makeOnPlayStore && (url != null) && (url.length() > 0)) {
						final Intent i = new Intent(Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setData(Uri.parse(url));
						startActivity(i);

						if (forceUpdate) {
							finish();
						}
					} else if (forceUpdate) {
						finish();
					}
				}
			});

			if (negativeBtnLabel != null) {
				builder.setNegativeButton(negativeBtnLabel, null);
			}

			builder.setCancelable(false);
			builder.create().show();

			return true;
		} catch (final Throwable t) {
			return false;
		}
	}

	/**
	 * Delegates to the String showMsgOkDialog, so null values take its defaults.
	 */
	public AlertDialog showMsgInsufficientDiskSpaceDialog(String actionLabel,
	                                                      String msg,
	                                                      String buttonLabel,
	                                                      DialogInterface.OnClickListener clickListener) {
		return showMsgOkDialog(actionLabel, msg, buttonLabel, clickListener);
	}

	/**
	 * A null title or message is left out, and a null okLabel falls back to the system OK text.
	 * The dialog is returned already shown, so the caller can dismiss it.
	 */
	public AlertDialog showMsgOkDialog(final String title, final String msg,
	                                   final String okLabel, final DialogInterface.OnClickListener clickListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (title != null) {
			builder.setTitle(title);
		}

		if (msg != null) {
			builder.setMessage(msg);
		}

		if (okLabel == null) {
			builder.setPositiveButton(android.R.string.ok, clickListener);
		} else {
			builder.setPositiveButton(okLabel, clickListener);
		}

		final AlertDialog ad = builder.create();
		ad.show();

		return ad;
	}

	/**
	 * Same as the String variant, but resource id 0 plays the role of null: that part is left out,
	 * or the label falls back to the system OK text.
	 */
	public AlertDialog showMsgOkDialog(final int iTitle, final int iMsg,
	                                   final int iOkLabel, final DialogInterface.OnClickListener clickListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (iTitle != 0) {
			builder.setTitle(iTitle);
		}

		if (iMsg != 0) {
			builder.setMessage(iMsg);
		}

		if (iOkLabel == 0) {
			builder.setPositiveButton(android.R.string.ok, clickListener);
		} else {
			builder.setPositiveButton(iOkLabel, clickListener);
		}

		final AlertDialog ad = builder.create();
		ad.show();

		return ad;
	}

	/**
	 * The dialog has no buttons and closes itself delayMS after it appears, timed by a background
	 * thread. The isDestroyed check skips the dismiss if the activity is already gone.
	 */
	public AlertDialog showToastDialog(final int iTitle, final int iMsg, final int delayMS) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (iTitle != 0) {
			builder.setTitle(iTitle);
		}

		if (iMsg != 0) {
			builder.setMessage(iMsg);
		}

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface di) {
				new Thread() {

					@Override
					public void run() {
						try {
							Thread.sleep(delayMS);
						} catch (final Throwable t) {
						}

						P4PActivity.this.runOnUiThread(new Runnable() {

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
	 * Goes through postOnMainView, so it can be called from any thread; the toast uses the base
	 * context.
	 */
	public void toastShort(final CharSequence msg) {
		postOnMainView(new UITask() {

			@Override
			protected void doTask() {
				Toast.makeText(P4PActivity.this.getBaseContext(), msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

}
