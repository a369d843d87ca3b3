/*
 * Holds the settings of one open PDF document and shares the dialog, progress and keyboard helpers
 * used by the reader screens built on it. onCreate reads every setting from the launching Intent
 * into fields. The startActivity overrides write the same settings back into each outgoing Intent,
 * so a screen started from here rebuilds the same state in its own onCreate. The resumed flag
 * follows onResume and onPause. The progress dialog and input manager only exist after onCreate
 * has run.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.p4plib.R;
import com.obnomex.permissions.PermissionHandler;

import java.io.File;
import java.util.Date;

/**
 * Reader settings are plain fields that are set once from the Intent and then read through
 * getters; the field initializers below also act as the defaults used when an extra is absent.
 */
public class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase {

	public static final String EXTRA_PDF_FILE_PATH = "PDF_FILE_PATH";
	public static final String EXTRA_PDF_START_RAW_PAGE_IDX = "PDF_START_RAW_PAGE_IDX";
	public static final String EXTRA_PDF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";
	public static final String EXTRA_PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
	public static final String EXTRA_PDF_HAS_MEDIA = "PDF_HAS_MEDIA";
	public static final String EXTRA_PDF_SEND_PAGE_BY_EMAIL = "PDF_SEND_PAGE_BY_EMAIL";
	public static final String EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED = "SERVER_TEXT_SEARCH_ENABLED";
	public static final String EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED = "LOCAL_TEXT_SEARCH_ENABLED";
	public static final String EXTRA_PDF_TITLE = "PDF_TITLE";
	public static final String EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY = "PORTRAIT_FIT_WIDTH_ONLY";
	public static final String EXTRA_PDF_ISSUE_ID = "PDF_ISSUE_ID";
	public static final String EXTRA_PDF_VERSION = "PDF_VERSION";
	public static final String EXTRA_PDF_RELEASE_DATE = "PDF_RELEASE_DATE";
	public static final String EXTRA_PDF_START_LOGICAL_PAGE_IDX = "PDF_START_LOGICAL_PAGE_IDX";
	public static final String EXTRA_CURR_VISIBLE_PHYSICAL_PAGES = "PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX";
	public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO = "PDF_CURR_VISIBLE_LOGICAL_PAGES_NO";
	public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX = "PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX";

	public static final int CUSTOM_VIEW_PAGE_ID = -1000;

	private boolean mActivityResumed = false;

	private InputMethodManager mInputMethodManager;
	private ProgressDialog mBlockingProgress;
	private String mPPDZipUrlTemplate = null;
	private File mPdfDir, mPdfFile;
	private String mPdfFilePath;
	private int mPdfStartPageIdx = 0;
	private boolean mPdfLandscape50zoom = false;
	private boolean mPdfPortrait50zoom = true;
	private boolean mHasMedia = false;
	private boolean mSendPageByEmail = true;
	private boolean mServerTextSearchEnabled = true;
	private boolean mLocalTextSearchEnabled = true;
	private String mPdfTitle;
	private int mPdfVersion = -1;
	private String mPdfIssueId = null;
	private boolean mPortraitFitWidthOnly = false;
	private AlertDialog mPreviewModeDialog = null;
	private Date mPdfReleaseDate = null;
	private String mCustomAvTemplatePath;

	/**
	 * These three arrays stay null when the launching Intent carried no such extra, and the
	 * getters hand out the same array objects, not copies.
	 */
	int[] mCurrRawPagesIdx ;
	int[] mCurrLogicalPagesNo;
	int[] mCurrLogicalPagesIdx;
	private File mAvHtmlTemplateDir;

	protected void exit() {
		finish();
	}

	/**
	 * Resolved on the first call and cached. A custom path wins only if it exists at that moment;
	 * otherwise the PdfReader default is used, and the choice is not rechecked later.
	 */
	public File getArticleViewHtmlTemplateDir() {
		if (mAvHtmlTemplateDir == null) {
			if (mCustomAvTemplatePath == null) {
				mAvHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
			} else {
				mAvHtmlTemplateDir = new File(mCustomAvTemplatePath);
				if (!mAvHtmlTemplateDir.exists()) {
					mAvHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
				}
			}
		}
		return mAvHtmlTemplateDir;
	}

	public int[] getCurrLogicalPageIdx() {
		return mCurrLogicalPagesIdx;
	}

	public int[] getCurrLogicalPageNo() {
		return mCurrLogicalPagesNo;
	}

	public int[] getCurrRawPageIdx() {
		return mCurrRawPagesIdx;
	}

	public String getPPDZipUrlTemplate() {
		return mPPDZipUrlTemplate;
	}

	public File getPdfDir() {
		return mPdfDir;
	}

	public File getPdfFile() {
		return mPdfFile;
	}

	public String getPdfFilePath() {
		return mPdfFilePath;
	}

	public boolean getPdfHasMedia() {
		return mHasMedia;
	}

	public String getPdfIssueId() {
		return mPdfIssueId;
	}

	public boolean getPdfLandscape50Zoom() {
		return mPdfLandscape50zoom;
	}

	public boolean getPdfPortrait50Zoom() {
		return mPdfPortrait50zoom;
	}

	public boolean getPdfPortraitFitWidthOnly() {
		return mPortraitFitWidthOnly;
	}

	public Date getPdfReleaseDate() {
		return mPdfReleaseDate;
	}

	public boolean getPdfSendPageByEmail() {
		return mSendPageByEmail;
	}

	public int getPdfStartPageIdx() {
		return mPdfStartPageIdx;
	}

	public String getPdfTitle() {
		return mPdfTitle;
	}

	public int getPdfVersion() {
		return mPdfVersion;
	}

	public void hideBlockingProgress() {
		if (mBlockingProgress != null && mBlockingProgress.isShowing()) {
			mBlockingProgress.dismiss();
		}
	}

	/**
	 * Needs onCreate to have run, since the input method manager is only fetched there.
	 */
	public void hideKeyboard(View v) {
		mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}

	public boolean isLocalTextSearchEnabled() {
		return mLocalTextSearchEnabled;
	}

	/**
	 * True exactly when the launching Intent supplied a "ppdUrlTemplate" extra.
	 */
	public boolean isPPDMode() {
		return mPPDZipUrlTemplate != null;
	}

	/**
	 * Reports whether the activity sits between onResume and onPause, kept in step by those two
	 * callbacks.
	 */
	public boolean isResumedAux() {
		return mActivityResumed;
	}

	public boolean isServerTextSearchEnabled() {
		return mServerTextSearchEnabled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings are read before the dialogs are built, so subclasses calling super.onCreate can
		// use the getters right after it returns.
		readPropertiesFromIntent();

		mBlockingProgress = new ProgressDialog(this);
		mBlockingProgress.setIndeterminate(true);
		mBlockingProgress.setCanceledOnTouchOutside(false);

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityResumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// only pass on results that PermissionHandler did not consume
		if (!PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActivityResumed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with componentStop in onStop, so each start is matched by a stop for this
		// activity.
		GlobalAppMonitor.componentStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.componentStop(this);
	}

	protected void readPropertiesFromIntent() {
		Intent i = getIntent();

		mPdfFilePath = i.getStringExtra(EXTRA_PDF_FILE_PATH);
		// The file-path extra must be present, because File rejects a null path. The path may name
		// either the PDF itself or a folder; in the second case the folder serves as the PDF
		// directory.
		mPdfFile = new File(mPdfFilePath);
		if (mPdfFile.isDirectory()) {
			mPdfDir = mPdfFile;
		} else {
			mPdfDir = mPdfFile.getParentFile();
		}
		mPPDZipUrlTemplate = i.getStringExtra("ppdUrlTemplate");
		mPdfTitle = i.getStringExtra(EXTRA_PDF_TITLE);
		if (mPdfTitle == null) {
			mPdfTitle = "";
		}
		// Each getXxxExtra falls back to the current field value, so a missing extra keeps the
		// default from the field initializer.
		mPdfStartPageIdx = i.getIntExtra(EXTRA_PDF_START_RAW_PAGE_IDX, mPdfStartPageIdx);
		mPdfLandscape50zoom = i.getBooleanExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, mPdfLandscape50zoom);
		mPdfPortrait50zoom = i.getBooleanExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, mPdfPortrait50zoom);
		mHasMedia = i.getBooleanExtra(EXTRA_PDF_HAS_MEDIA, mHasMedia);
		mSendPageByEmail = i.getBooleanExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, mSendPageByEmail);
		mServerTextSearchEnabled = i.getBooleanExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, mServerTextSearchEnabled);
		mLocalTextSearchEnabled = i.getBooleanExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, mLocalTextSearchEnabled);
		// Only here does an absent extra fall back to an app resource, not to the field default.
		if (i.hasExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY)) {
			mPortraitFitWidthOnly = i.getBooleanExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, false);
		} else {
			mPortraitFitWidthOnly = getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
		}
		mPdfVersion = i.getIntExtra(EXTRA_PDF_VERSION, mPdfVersion);
		mPdfIssueId = i.getStringExtra(EXTRA_PDF_ISSUE_ID);
		// Long.MIN_VALUE marks "no date", so an absent extra leaves the release date null;
		// writePropertiesToIntent omits the extra in that case, which keeps the round trip
		// consistent.
		long timeRel = i.getLongExtra(EXTRA_PDF_RELEASE_DATE, Long.MIN_VALUE);
		if (timeRel != Long.MIN_VALUE) {
			mPdfReleaseDate = new Date(timeRel);
		}
		mCustomAvTemplatePath = i.getStringExtra("pdfAVCustomTemplatePath");
		mCurrRawPagesIdx = i.getIntArrayExtra(EXTRA_CURR_VISIBLE_PHYSICAL_PAGES);
		mCurrLogicalPagesIdx = i.getIntArrayExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX);
		mCurrLogicalPagesNo = i.getIntArrayExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO);
	}

	/**
	 * Does nothing while the dialog is already showing, so the first caller's message stays. A
	 * resource id of 0 shows no message. The cancel listener is cleared so one left by the
	 * overload below cannot fire for this showing.
	 */
	public void showBlockingProgress(int resourceId) {
		if (mBlockingProgress != null && !mBlockingProgress.isShowing()) {
			mBlockingProgress.setMessage(resourceId == 0 ? null : getText(resourceId));
			mBlockingProgress.setOnCancelListener(null);
			mBlockingProgress.show();
		}
	}

	public void showKeyboard(View v) {
		mInputMethodManager.showSoftInput(v, 0);
	}

	/**
	 * Null title or message is simply left out; a null button text falls back to the system "OK"
	 * label.
	 */
	public AlertDialog showMsgOkDialog(String title, String msg, String okBtnText, DialogInterface.OnClickListener clicklistener) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if (title != null) {
			b.setTitle(title);
		}
		if (msg != null) {
			b.setMessage(msg);
		}
		if (okBtnText == null) {
			b.setPositiveButton(android.R.string.ok, clicklistener);
		} else {
			b.setPositiveButton(okBtnText, clicklistener);
		}
		AlertDialog dialog = b.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Shows a cancelable dialog that closes itself after durationMs. A user can still close it
	 * early by tapping outside it; a 0 title or message is left out.
	 */
	public AlertDialog showToastDialog(int title, int msg, final int durationMs) {

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if (title != 0) {
			b.setTitle(title);
		}
		if (msg != 0) {
			b.setMessage(msg);
		}

		final AlertDialog toast = b.create();
		toast.setCancelable(true);
		toast.setCanceledOnTouchOutside(true);
		toast.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// The timer thread starts only once the dialog is actually on screen, so the
				// duration counts from the moment it becomes visible.
				new Thread() {

					@Override
					public void run() {
						try {
							// If the sleep is interrupted, the exception is swallowed and the
							// dialog is dismissed early rather than left open.
							sleep(durationMs);
						} catch (Throwable e) {
							// ignore
						}
						// Dialogs must be dismissed on the UI thread, not on this timer thread.
						// A destroyed activity has already taken the dialog's window away.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!isDestroyed()) {
									toast.dismiss();
								}
							}
						});
					}
				}.start();
			}
		});
		toast.show();
		return toast;
	}

	@Override
	public void startActivity(Intent i) {
		// Writes every reader setting into the outgoing Intent first; putExtra replaces any extra
		// the caller already set under one of these keys.
		writePropertiesToIntent(i);
		super.startActivity(i);
	}

	@Override
	public void startActivityForResult(Intent i, int requestCode) {
		writePropertiesToIntent(i);
		super.startActivityForResult(i, requestCode);
	}

	/**
	 * Mirror of readPropertiesFromIntent and uses the same keys, including the two literal ones; a
	 * key added to one method must be added to the other or the setting is lost in child screens.
	 */
	protected void writePropertiesToIntent(Intent i) {
		i.putExtra(EXTRA_PDF_FILE_PATH, mPdfFilePath);
		i.putExtra(EXTRA_PDF_TITLE, mPdfTitle);
		i.putExtra("ppdUrlTemplate", mPPDZipUrlTemplate);
		i.putExtra(EXTRA_PDF_START_RAW_PAGE_IDX, mPdfStartPageIdx);
		i.putExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, mPdfLandscape50zoom);
		i.putExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, mPdfPortrait50zoom);
		i.putExtra(EXTRA_PDF_HAS_MEDIA, mHasMedia);
		i.putExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, mSendPageByEmail);
		i.putExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, mServerTextSearchEnabled);
		i.putExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, mLocalTextSearchEnabled);
		i.putExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, mPortraitFitWidthOnly);
		i.putExtra(EXTRA_PDF_VERSION, mPdfVersion);
		i.putExtra(EXTRA_PDF_ISSUE_ID, mPdfIssueId);
		if (mPdfReleaseDate != null) {
			i.putExtra(EXTRA_PDF_RELEASE_DATE, mPdfReleaseDate.getTime());
		}
		i.putExtra("pdfAVCustomTemplatePath", mCustomAvTemplatePath);
		i.putExtra(EXTRA_CURR_VISIBLE_PHYSICAL_PAGES, mCurrRawPagesIdx);
		i.putExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX, mCurrLogicalPagesIdx);
		i.putExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO, mCurrLogicalPagesNo);
	}

	/**
	 * Same guard as the one-argument overload, but installs the given cancel listener; it stays
	 * attached until the next one-argument call clears it.
	 */
	public void showBlockingProgress(int resourceId, DialogInterface.OnCancelListener onCancelListener) {
		if (mBlockingProgress != null && !mBlockingProgress.isShowing()) {
			mBlockingProgress.setOnCancelListener(onCancelListener);
			mBlockingProgress.setMessage(resourceId == 0 ? null : getText(resourceId));
			mBlockingProgress.show();
		}
	}

	/**
	 * Resource-id variant: 0 stands for "not given" here, as null does in the String overload.
	 */
	public AlertDialog showMsgOkDialog(int title, int msg, int okBtnText, DialogInterface.OnClickListener clicklistener) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if (title != 0) {
			b.setTitle(title);
		}
		if (msg != 0) {
			b.setMessage(msg);
		}
		if (okBtnText == 0) {
			b.setPositiveButton(android.R.string.ok, clicklistener);
		} else {
			b.setPositiveButton(okBtnText, clicklistener);
		}
		AlertDialog dialog = b.create();
		dialog.show();
		return dialog;
	}

}
