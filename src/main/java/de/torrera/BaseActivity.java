/*
 * Base activity that routes reader results, popup results and tapped URLs into either opening a
 * document or showing a subscription or login dialog. Results from the HTML reader come in through
 * onActivityResult, or through onNewIntent when sent as extras, and then flow to openHtml or
 * showAboDialog. checkDocAccess and accessRightUpdated share mDocumentsPendingAccessCheck, so that
 * one access request per document is in flight and only requested documents trigger
 * onAccessRightUpdated. Large dialogs share the fragment tag "bigPopup" and message popups share
 * "inappPopup"; the duplicate checks and the dismissal on result 102 look them up by these tags.
 */
package de.torrera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.p4p.model.HelloMessageModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.NoPayLib;

import de.torrera.abo.AboFragment;
import de.torrera.abo.AboSingleIssueFragment;
import de.torrera.abo.LoginFragment;
import de.torrera.messages.ActionMessagePopupFragment;
import de.torrera.messages.info.ForcedUpdateMessagePopupFragment;
import de.torrera.messages.info.InappMessagePopupFragment;
import de.torrera.messages.issue.IssueMessagePopupFragment;
import de.torrera.model.bookmarks.SZBookmarkItem;
import de.torrera.search.SearchHtmlArticle;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses override onDocumentClicked, onBookmarkClicked and getReaderParentActivity to supply
 * the real open behaviour and the activity that receives reader results.
 */
public class BaseActivity extends P4PActivity implements
		ActionMessagePopupFragment.ActionMessageActivityCallback,
		AboModel.DocumentUpdateAccessRightListener {

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets ViewPump interceptors act on every view this activity
		// inflates.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	public boolean isTablet() {
		// Any device that App does not report as a smartphone counts as a tablet.
		return !isSmartphone();
	}

	public boolean isPortrait() {
		return App.get().isPortrait(this);
	}

	public boolean isSmartphone() {
		return App.get().isSmartphone(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration follows the visible lifecycle: registered on resume, disabled on pause and
		// unregistered on destroy.
		GCMIntentService.registerActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GCMIntentService.unregisterActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GCMIntentService.disableActivity(this);
	}

	protected MainActivity.DOCUMENT_OPEN_RESULT onDocumentClicked(PdfDocument doc, boolean share) {
		// The default reports ERROR, so access checks and popup results open nothing unless a
		// subclass overrides this.
		return MainActivity.DOCUMENT_OPEN_RESULT.ERROR;
	}

	/**
	 * No-op hook, reached from onActionPopupResult only for request code 401 with an
	 * SZBookmarkItem.
	 */
	protected void onBookmarkClicked(SZBookmarkItem bookmarkItem) {

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// Handles the same reader results as onActivityResult when they arrive as a new
			// intent; a missing extra reads as -1.
			int requestCode = intent.getIntExtra("requestCode", -1);
			int resultCode = intent.getIntExtra("resultCode", -1);
			if (requestCode == MainActivity.HTML_READER_REQUEST_CODE) {
				PdfDocument document = intent.getParcelableExtra("HTML_ISSUE_ID");
				if (document != null) {
					if (resultCode == IssueMessagePopupFragment.RESULT_OPEN_DOCUMENT) {
						intent.removeExtra("argIssue");
						openHtml(document, intent.getStringExtra("HTML_URL_TO_OPEN"), intent.getStringExtra("HTML_START_PAGE_PATH"));
					} else if (resultCode == IssueMessagePopupFragment.RESULT_BUY_DOCUMENT) {
						intent.removeExtra("argIssue");
						showAboDialog(document, null);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == MainActivity.HTML_READER_REQUEST_CODE && data != null) {
			PdfDocument document = data.getParcelableExtra("HTML_ISSUE_ID");
			if (document != null) {
				if (resultCode == IssueMessagePopupFragment.RESULT_OPEN_DOCUMENT) {
					data.removeExtra("argIssue");
					openHtml(document, data.getStringExtra("HTML_URL_TO_OPEN"), data.getStringExtra("HTML_START_PAGE_PATH"));
				} else if (resultCode == IssueMessagePopupFragment.RESULT_BUY_DOCUMENT) {
					data.removeExtra("argIssue");
					showAboDialog(document, null);
				}
			}
		}
		// Result code 102 dismisses whatever dialog holds the "bigPopup" tag, whatever the request
		// code and even when data is null.
		if (resultCode == 102) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("bigPopup");
			if (fragment != null && fragment instanceof DialogFragment) {
				((DialogFragment) fragment).dismiss();
			}
		}
	}

	/**
	 * Documents with an access-rights request in flight, matched through PdfDocument equality;
	 * every read and write holds this list's monitor.
	 */
	private final List<PdfDocument> mDocumentsPendingAccessCheck = new ArrayList<>();

	@Override
	public void accessRightUpdated(PdfDocument document) {
		synchronized (mDocumentsPendingAccessCheck) {
			// Callbacks for documents that were not requested here, or for null, are ignored; the
			// handler runs before the entry is removed and still inside the lock.
			if (document != null && mDocumentsPendingAccessCheck.contains(document)) {
				onAccessRightUpdated(document);
				mDocumentsPendingAccessCheck.remove(document);
			}
		}
	}

	protected void onAccessRightUpdated(PdfDocument document) {
		// Once rights are refreshed, a document without access leads to the subscription dialog
		// and one with access goes through onDocumentClicked without sharing.
		if (!App.get().abo().hasDocAccess(document)) {
			showAboDialog(document, null);
		} else {
			onDocumentClicked(document, false);
		}
	}

	protected void checkDocAccess(PdfDocument doc) {
		synchronized (mDocumentsPendingAccessCheck) {
			// A second request for a document that is already pending is dropped, so only one
			// callback is expected for it.
			boolean add = !mDocumentsPendingAccessCheck.contains(doc);
			if (add) {
				mDocumentsPendingAccessCheck.add(doc);
				List<PdfDocument> list = new ArrayList<>();
				list.add(doc);
				boolean accessRightUpdated = App.get().abo().updateAccessRight(list, this);
				// When updateAccessRight returns false the entry is removed, so a later call for
				// the same document can try again.
				if (!accessRightUpdated) {
					mDocumentsPendingAccessCheck.remove(doc);
				}
			}
		}
	}

	@Override
	public void onActionPopupResult(int requestCode, Intent data) {
		// A null result carries neither a document nor a bookmark, so nothing can be opened.
		if (data == null) {
			return;
		}

		PdfDocument doc = data.getParcelableExtra("argIssue");

		if (doc != null) {
			// Open and update both check access first; update also passes true to openReader, and
			// both start at the last page read.
			if (requestCode == IssueMessagePopupFragment.RESULT_OPEN_DOCUMENT || requestCode == IssueMessagePopupFragment.RESULT_UPDATE_DOCUMENT) {
				if (!App.get().abo().hasDocAccess(doc)) {
					showAboDialog(doc, null);
				} else {
					openReader(doc, HtmlReader.LAST_READ_PAGE, requestCode == IssueMessagePopupFragment.RESULT_UPDATE_DOCUMENT);
				}
			} else if (requestCode == IssueMessagePopupFragment.RESULT_BUY_DOCUMENT) {
				showAboDialog(doc, null);
			} else if (requestCode == 400) {
				// Request code 400 forwards the document to onDocumentClicked, with the
				// download-only extra defaulting to false.
				onDocumentClicked(doc, data.getBooleanExtra("extraDownloadOnly", false));
			}
		}

		// The bookmark is checked separately from the document, so one result can trigger both
		// paths.
		String bookmarkId = data.getStringExtra("argBookmarkId");
		if (bookmarkId != null) {
			BookmarkItem bookmarkItem = App.get().findBookmark(bookmarkId);
			if (bookmarkItem != null && bookmarkItem instanceof SZBookmarkItem
					&& requestCode == 401) {
				onBookmarkClicked((SZBookmarkItem) bookmarkItem);
			}
		}
	}

	/**
	 * Checks run in order mailto, PDF link, share link, then plain web link; true means the URL
	 * was handled here, and false leaves it to the caller.
	 */
	public boolean handleUrl(String uri, boolean openHttpLinkInChrome) {
		if (uri.startsWith("mailto:")) {
			Intent email = new Intent(Intent.ACTION_SENDTO);
			email.setType("message/rfc822");
			email.setData(Uri.parse(uri));

			try {
				startActivity(email);
				return true;
			} catch (ActivityNotFoundException noEmailApp) {
				// A missing mail app still returns true because the user was shown a message.
				showMsgOkDialog(0, R.string.noEmailAppFound, R.string.OK, null);
				return true;
			}
		}
		Uri parsedUri = Uri.parse(uri);
		if (parsedUri != null) {
			String lastSegment = parsedUri.getLastPathSegment();
			// The PDF test is on the last path segment in lower case, so ".../Report.PDF" matches
			// but a query such as "?f=a.pdf" does not.
			if (lastSegment != null && lastSegment.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
				try {
					return PdfActivity.downloadAndOpenPdf(this, uri, SZApp.get().getOnlinePdfsCacheDir());
				} catch (Throwable t) {
					// A failed download still reports the URL as handled, so the caller does not
					// try to open it again.
					return true;
				}
			}
		}
		String shareBaseUrl = Consts.get.SHARE_ISSUE_URL_PROD;
		// Share links are accepted in both the http and https forms of the configured base URL.
		String httpsBaseUrl = shareBaseUrl.replace("http://", "https://");
		if (uri.startsWith(shareBaseUrl) || uri.startsWith(httpsBaseUrl)) {
			// share links carry the issue id in the fourth path segment
			List<String> segments = parsedUri.getPathSegments();
			// For a path "/a/b/p/123" the segments are [a, b, p, 123], and "123" is looked up as
			// the issue.
			if (segments != null && segments.size() >= 4) {
				String product = segments.get(2);
				String issue = segments.get(3);
				PdfDocument doc = App.get().findDocument(issue);
				if (doc != null) {
					IssueMessagePopupFragment fragment = new IssueMessagePopupFragment();
					Bundle bundle = new Bundle();
					bundle.putParcelable("argIssue", doc);
					fragment.setArguments(bundle);
					fragment.show(getSupportFragmentManager(), "bigPopup");
					return true;
				}
			}
			// A share link with too few segments, or one naming an unknown issue, falls back to a
			// custom tab.
			SZApp.openChromeCustomTabs(this, uri);
			return true;
		}
		// Other web links open only when the caller asks for it; otherwise false is returned.
		if ((uri.startsWith("http://") || uri.startsWith("https://")) && openHttpLinkInChrome) {
			SZApp.openChromeCustomTabs(this, uri);
			return true;
		}
		return false;
	}


	@Override
	public void showNewHelloMessages(HelloMessageModel helloMessage) {
		InappMessagePopupFragment fragment = new InappMessagePopupFragment();
		Bundle data = new Bundle();
		String link = helloMessage.getLink();
		data.putString("ARG_MESSAGE", getString(R.string.inAppMsgTitle));
		data.putString("ARG_SUB_MESSAGE", helloMessage.getMessage());
		// The skip button is added only with a non-empty link; the action text is always set.
		if (link != null && link.length() > 0) {
			data.putString("argLink", link);
			data.putString("argSkipButton", getString(R.string.inAppMsgCancelTxt));
		}
		data.putString("argAction", getString(R.string.inAppMsgActionTxt));
		fragment.setArguments(data);
		fragment.show(getSupportFragmentManager(), "inappPopup");

		// The message is marked as shown right after show is called, not when the user closes the
		// popup.
		helloMessage.setHelloMessageShowed();
	}

	protected AppCompatActivity getReaderParentActivity() {
		return this;
	}

	@Override
	public HtmlReader.Opener prepareHtmlOpener(PdfDocument doc, int htmlStartPage, boolean share) {
		return super.prepareHtmlOpener(doc, htmlStartPage, share);
	}

	@Override
	public boolean openHtml(PdfDocument doc, int htmlStartPage, boolean share) {
		try {
			// Any failure while preparing or starting the reader reports false instead of
			// throwing; results go to getReaderParentActivity with HTML_READER_REQUEST_CODE.
			return prepareHtmlOpener(doc, htmlStartPage, share).openForResult(getReaderParentActivity(), MainActivity.HTML_READER_REQUEST_CODE);
		} catch (Throwable t) {
			return false;
		}
	}

	public boolean openHtml(PdfDocument doc, String urlToOpen, String startPagePath) {
		try {
			// Start page -1 is passed, and the URL and path extras are added only when non-null;
			// they use the keys that onActivityResult and onNewIntent read back.
			HtmlReader.Opener opener = prepareHtmlOpener(doc, -1, false);
			if (urlToOpen != null) {
				opener.getIntent().putExtra("HTML_URL_TO_OPEN", urlToOpen);
			}
			if (startPagePath != null) {
				opener.getIntent().putExtra("HTML_START_PAGE_PATH", startPagePath);
			}
			return opener.openForResult(getReaderParentActivity(), MainActivity.HTML_READER_REQUEST_CODE);
		} catch (Throwable t) {
			return false;
		}
	}

	public boolean openHtml(SZBookmarkItem bookmarkItem) {
		try {
			// Bookmarks open in the pinboard activity with the bookmark's ids and content path as
			// extras, and its result also comes back under HTML_READER_REQUEST_CODE.
			Intent intent = new Intent(this, HtmlPinboardActivity.class);
			intent.putExtra("HTML_PINBOARD_ITEM_MY_ID", bookmarkItem.getId());
			intent.putExtra("HTML_START_PAGE_PATH", bookmarkItem.getContentPath());
			intent.putExtra("HTML_PINBOARD_ITEM_ID", bookmarkItem.getArticleId());
			intent.putExtra("HTML_PINBOARD_ITEM_PAGE_ID", bookmarkItem.getPageId());
			intent.putExtra("HTML_ISSUE_ID", bookmarkItem.getIssueId());
			intent.putExtra("HTML_PRODUCT", bookmarkItem.getProduct());
			getReaderParentActivity().startActivityForResult(intent, MainActivity.HTML_READER_REQUEST_CODE);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public boolean openSearchResultsHtml(SearchHtmlArticle article) {
		try {
			Intent intent = new Intent(this, HtmlArticlesActivity.class);
			intent.putExtra("htmlArticleIdToOpen", article.getArticleId());
			// The position is the article's index in the last search results, which is -1 if the
			// article is not in them.
			intent.putExtra("htmlArticlePositionInSearchResults", SZApp.get().getSearchManager().getLastSearchResults().indexOf(article));
			intent.putExtra("HTML_START_PAGE_PATH", article.getContentPath());
			getReaderParentActivity().startActivityForResult(intent, MainActivity.HTML_READER_REQUEST_CODE);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean showForcedUpdateMessage(String message, String skipMessage, String action, String link, boolean mandatory, boolean ignoreVersion) {
		List<androidx.fragment.app.Fragment> fragments = getSupportFragmentManager().getFragments();
		// A forced-update popup already shown under "inappPopup" blocks a second one, and false is
		// returned.
		if (fragments != null && fragments.size() > 0) {
			for (androidx.fragment.app.Fragment fragment : fragments) {
				if (fragment != null && fragment.getTag() != null && fragment.getTag().equals("inappPopup")
						&& (fragment instanceof ForcedUpdateMessagePopupFragment)) {
					return false;
				}
			}
		}

		ForcedUpdateMessagePopupFragment fragment = new ForcedUpdateMessagePopupFragment();
		Bundle data = new Bundle();
		data.putBoolean("argForcedUpdate", mandatory);
		data.putBoolean("argAppUpdate", ignoreVersion);
		data.putString("ARG_MESSAGE", message);
		data.putString("ARG_SUB_MESSAGE", skipMessage);
		data.putString("argAction", action);
		if (link != null) {
			data.putString("argSkipButton", link);
		}
		fragment.setArguments(data);
		fragment.show(getSupportFragmentManager(), "inappPopup");

		return true;
	}

	public boolean showAboDialog(PdfDocument document, androidx.fragment.app.Fragment source) {
		List<androidx.fragment.app.Fragment> fragments = getSupportFragmentManager().getFragments();
		// Duplicate checks apply only when a source fragment is given; without one a new dialog is
		// always shown.
		if (fragments != null && fragments.size() > 0) {
			for (androidx.fragment.app.Fragment fragment : fragments) {
				if (fragment != null && fragment.getTag() != null && fragment.getTag().equals("bigPopup")) {
					if (source != null) {
						// A generic dialog with no document already open blocks another generic
						// request, unless that request comes from a single-issue dialog.
						if (document == null && (fragment instanceof AboFragment && ((AboFragment) fragment).getDocument() == null
								&& !(source instanceof AboSingleIssueFragment))) {
							return false;
						} else if (document != null && (fragment instanceof AboSingleIssueFragment && document.equals(((AboSingleIssueFragment) fragment).getDocument())
								&& source instanceof AboSingleIssueFragment)) {
							return false;
						}
					}
				}
			}
		}

		// The generic subscription dialog opens for a null document, or when there is no pay
		// library (or only NoPayLib) and external subscriptions are not disabled; otherwise the
		// single-issue dialog opens.
		if (document == null || ((BasePayLib.get() == null || BasePayLib.get() instanceof NoPayLib) && !SZApp.get().externalAboDisabled())) {
			AboFragment dialog = new AboFragment();
			if (document != null) {
				Bundle data = new Bundle();
				data.putParcelable("argIssue", document);
				data.putString("argProduct", document.getProduct());
				dialog.setArguments(data);
			}
			dialog.show(getSupportFragmentManager(), "bigPopup");
		} else {
			AboSingleIssueFragment dialog = new AboSingleIssueFragment();
			Bundle data = new Bundle();
			data.putParcelable("argIssue", document);
			data.putString("argProduct", document.getProduct());

			dialog.setArguments(data);
			dialog.show(getSupportFragmentManager(), "bigPopup");
		}

		return true;
	}

	public void showLoginDialog() {
		// The login dialog gets an empty bundle and the shared "bigPopup" tag, so it counts as a
		// large dialog in the duplicate and dismissal checks.
		LoginFragment fragment = new LoginFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		fragment.show(getSupportFragmentManager(), "bigPopup");
	}
}
