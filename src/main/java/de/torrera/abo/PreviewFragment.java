/*
 * Shows a preview of one issue as a dialog: a native header with the issue cover and purchase
 * buttons sits above a WebView that renders the issue's downloaded preview HTML. onResume picks
 * the issue, from the arguments or else the first main kiosk issue. It then either loads the ready
 * preview package's index page or starts the download and waits for the ready or error event
 * delivered to uiEvent. Once a page loads, onGlobalLayout injects JavaScript that pushes the body
 * down by the header's height so the HTML scrolls beneath the native header. Tags on the WebView
 * record whether a page is loading, which the URL handler uses to tell clicks from loads.
 */
package de.torrera.abo;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.KioskModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.NoPayLib;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.packages.PreviewPackage;
import com.obnomex.util.download.zip.tasks.DownloadTask;
import com.obnomex.util.gui.UITask;

import de.torrera.SZApp;
import de.torrera.SZDialogFragment;
import de.torrera.gui.DocumentViewHolder;
import de.torrera.model.tracking.c1sdk.C1;

import java.io.File;
import java.util.List;

public class PreviewFragment extends SZDialogFragment implements View.OnClickListener, EvReceiver, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Marker inside the button label strings; the characters stay in the text but are drawn as the
	 * arrow drawable through an ImageSpan.
	 */
	private final static String IMAGE_PLACEHOLDER = "{arrow}";

	/**
	 * Issue being previewed; null until loadContent finds one, and package events for other issue
	 * ids are ignored by comparing against it.
	 */
	private PdfDocument mPreviewIssue;
	private PreviewDocumentHolder mPreviewDocumentHolder;

	private View mWebViewProgressView;
	private View mWebViewErrorView;
	private WebView mWebView;

	private View mCloseBtn;
	private Button mAboBtn;
	private Button mBuyBtn;

	private View mInlineHeader;

	/**
	 * Set only in onPageFinished; until then onGlobalLayout keeps sending the margin script
	 * without caching the height.
	 */
	private boolean mWebViewLoaded = false;

	public final static int PREVIEW_REQUEST_CODE = 300;

	/**
	 * Last header height in dp applied to a finished page; -1 makes the next layout pass inject
	 * the margin again, so it is reset whenever a new page starts.
	 */
	private int mInlineHeaderHeight = -1;
	private final static String INLINE_TEMPLATE_HEADER_SIZE = "<style type='text/css'>body { margin-top:%1$dpx; }</style></html>";

	/**
	 * Binds the cover item in the header to the preview issue; clicks are disabled and onClick
	 * does nothing, so the item is display-only, and its download package is the preview package.
	 */
	private class PreviewDocumentHolder extends DocumentViewHolder {

		private PreviewDocumentHolder(View item) {
			super(item);
			setClickable(false);
		}

		@Override
		protected DownloadPackage getDownloadPackage(PdfDocument issue) {
			return App.get().getPreviewIssuePackage(issue);
		}

		@Override
		public void onClick(View view) {
		}

		@Override
		public Fragment getFragment() {
			return PreviewFragment.this;
		}

		@Override
		public PdfDocument.CoverType getCoverType() {
			// Only a product matching this code, ignoring case, gets the medium cover; any other
			// issue, including one with no product, gets the small cover.
			if (mDoc != null && mDoc.getProduct() != null && mDoc.getProduct().equalsIgnoreCase("SZ"))
				return PdfDocument.CoverType.MEDIUM;
			else
				return PdfDocument.CoverType.SMALL;
		}

	}

	/**
	 * Returns true only when the package is READY and its directory holds index.html, or else
	 * index.htm. In every other case, including a null package, it shows the error view, blanks
	 * the WebView with about:blank and clears its history, so back navigation cannot return to an
	 * old preview.
	 */
	private boolean loadWebViewContent(PreviewPackage previewPackage) {
		File htmlPage = null;
		if (previewPackage != null && previewPackage.getStatus() == DownloadPackage.PackageStatus.READY) {

			htmlPage = new File(previewPackage.getDir(), "index.html");
			if (!htmlPage.exists()) {
				htmlPage = new File(previewPackage.getDir(), "index.htm");
			}
		}
		// Reset before either branch so the header margin is injected again for whatever page
		// comes next.
		mInlineHeaderHeight = -1;
		mWebViewLoaded = false;

		if (htmlPage != null && htmlPage.exists()) {

			// Starte JavaScript und aktualisiere die Vorschau
			mWebView.onResume();
			// Clears the failure mark that onReceivedError left from an earlier load.
			mWebView.setTag(de.torrera.R.id.htmlWasNotReadyToLoadTagId, null);
			mWebViewErrorView.setVisibility(View.GONE);
			mWebViewProgressView.setVisibility(View.VISIBLE);
			mWebView.loadUrl("file://" + htmlPage.getAbsolutePath());
			return true;
		} else {
			mWebViewErrorView.setVisibility(View.VISIBLE);
			mWebViewProgressView.setVisibility(View.GONE);
			mWebView.stopLoading();
			mWebView.loadUrl("about:blank");
			mWebView.postInvalidate();
			mWebView.clearHistory();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Both purchase buttons open the subscription dialog and then dismiss this preview; the
		// buy button passes the issue, the subscription button passes null. Each sends one
		// analytics event when the issue's group has the literal name, plus one chosen by product
		// code, with a third token for any other product; nothing is sent when no issue is loaded.
		if (v == mCloseBtn) {
			dismiss();
		} else if (v == mBuyBtn) {
			getMainActivity().showAboDialog(mPreviewIssue, getTargetFragment());
			if(mPreviewIssue != null && mPreviewIssue.findGroup() != null && "Sport am Wochenende".equalsIgnoreCase(mPreviewIssue.findGroup().getName())){
				SZApp.get().getAdjust().trackEvent("83v7lq");
			}
			if (mPreviewIssue != null && "SZ".equals(mPreviewIssue.getProduct())){
				SZApp.get().getAdjust().trackEvent("vn7y0d");
			} else if (mPreviewIssue != null && "SZM".equals(mPreviewIssue.getProduct())){
				SZApp.get().getAdjust().trackEvent("noegsv");
			} else if (mPreviewIssue != null){
				SZApp.get().getAdjust().trackEvent("f8v0j5");
			}
			dismiss();
		} else if (v == mAboBtn) {
			getMainActivity().showAboDialog(null, getTargetFragment());
			if(mPreviewIssue != null && mPreviewIssue.findGroup() != null && "Sport am Wochenende".equalsIgnoreCase(mPreviewIssue.findGroup().getName())){
				SZApp.get().getAdjust().trackEvent("8s6vgo");
			}
			if (mPreviewIssue != null && "SZ".equals(mPreviewIssue.getProduct())){
				SZApp.get().getAdjust().trackEvent("4nnyyx");
			} else if (mPreviewIssue != null && "SZM".equals(mPreviewIssue.getProduct())){
				SZApp.get().getAdjust().trackEvent("z3neip");
			} else if (mPreviewIssue != null){
				SZApp.get().getAdjust().trackEvent("c9a73o");
			}
			dismiss();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View ele = inflater.inflate(de.torrera.R.layout.preview_fragment, container, false);
		mInlineHeader = ele.findViewById(de.torrera.R.id.previewInlineHeader);
		mCloseBtn = ele.findViewById(de.torrera.R.id.navigationBackBtn);
		mCloseBtn.setOnClickListener(this);

		mBuyBtn = (Button) ele.findViewById(de.torrera.R.id.previewBuyButton);
		mBuyBtn.setOnClickListener(this);

		mAboBtn = (Button) ele.findViewById(de.torrera.R.id.previewAboButton);

		mAboBtn.setOnClickListener(this);

		// Both labels follow the same steps: if the string holds the placeholder, the drawable is
		// sized to its intrinsic bounds and spanned over the marker's seven characters on the text
		// baseline. For example, "Abo {arrow}" gives start 4 and end 11.
		String text = getString(de.torrera.R.string.previewAboBtn);
		SpannableString ss = new SpannableString(text);
		int start = text.indexOf(IMAGE_PLACEHOLDER);
		if (start != -1) {
			Drawable image_tempel = getResources().getDrawable(de.torrera.R.drawable.btn_arrow_black);
			image_tempel.setBounds(0, 0, image_tempel.getIntrinsicWidth(), image_tempel.getIntrinsicHeight());
			ImageSpan image = new ImageSpan(image_tempel, ImageSpan.ALIGN_BASELINE);

			int end = start + IMAGE_PLACEHOLDER.length();
			ss.setSpan(image, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		mAboBtn.setText(ss);

		text = getString(de.torrera.R.string.previewBuyBtn);
		ss = new SpannableString(text);
		start = text.indexOf(IMAGE_PLACEHOLDER);
		if (start != -1) {
			Drawable image_tempel = getResources().getDrawable(de.torrera.R.drawable.btn_arrow_black);
			image_tempel.setBounds(0, 0, image_tempel.getIntrinsicWidth(), image_tempel.getIntrinsicHeight());
			ImageSpan image = new ImageSpan(image_tempel, ImageSpan.ALIGN_BASELINE);

			int end = start + IMAGE_PLACEHOLDER.length();
			ss.setSpan(image, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		mBuyBtn.setText(ss);

		mPreviewDocumentHolder = new PreviewDocumentHolder(ele.findViewById(de.torrera.R.id.previewIssueItem));

		mWebView = (WebView) ele.findViewById(de.torrera.R.id.previewWebView);
		// Links pass through PreviewWebViewClient so the main activity can handle them; file
		// access stays on for the local preview file, while access from file URLs to other files
		// and origins is turned off on API 16 and later.
		mWebView.setWebViewClient(new PreviewWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAllowContentAccess(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setUserAgentString(C.get.getHttpUserAgent());
		mWebView.resumeTimers();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		if (Build.VERSION.SDK_INT >= 18) {
			mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Aktivitäten des Browser sichtbar machen
				if (progress > 30) {
					view.post(new Runnable() {
						@Override
						public void run() {
							try {
								mWebViewProgressView.setVisibility(View.GONE);
								mWebViewErrorView.setVisibility(View.GONE);
								onGlobalLayout();
							} catch (Throwable e) {
							}
						}
					});
				}

			}
		});

		// The progress view starts visible; loadContent runs here only when arguments exist,
		// otherwise onResume falls back to the first main issue.
		mWebViewProgressView = ele.findViewById(de.torrera.R.id.previewWebViewProgress);
		mWebViewProgressView.setVisibility(View.VISIBLE);
		mWebViewErrorView = ele.findViewById(de.torrera.R.id.previewWebViewError);
		mWebViewErrorView.setVisibility(View.GONE);
		if (getArguments() != null) {
			loadContent();
		}
		return ele;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	private class PreviewWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The loading tag is true between onPageStarted and onPageFinished, so a URL requested
			// outside that window counts as a user click; this relies on onPageStarted having set
			// the tag first.
			boolean click = !((Boolean) view.getTag(de.torrera.R.id.htmlIsLoadingTagId));
			// When the main activity handles the URL, the WebView does not load it.
			if (getMainActivity().handleUrl(url, click))
				return true;
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each new page drops the cached header height, so the margin script is sent again
			// once the page finishes.
			mInlineHeaderHeight = -1;
			mWebViewLoaded = false;
			view.setTag(de.torrera.R.id.htmlIsLoadingTagId, true);
			view.post(new Runnable() {
				@Override
				public void run() {
					try {
						mWebViewProgressView.setVisibility(View.VISIBLE);
						mWebViewErrorView.setVisibility(View.GONE);
					} catch (Throwable e) {
					}
				}
			});
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			view.setTag(de.torrera.R.id.htmlIsLoadingTagId, false);
			view.post(new Runnable() {
				@Override
				public void run() {
					try {
						mWebViewProgressView.setVisibility(View.GONE);
						mWebViewErrorView.setVisibility(View.GONE);
					} catch (Throwable e) {
					}
				}
			});
			// Only after this flag is set does onGlobalLayout store the height, so a margin
			// injected before the page body exists is retried on the next layout pass.
			mWebViewLoaded = true;
			onGlobalLayout();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Marks the WebView with the issue whose preview failed; loadWebViewContent clears the
			// mark on its next successful load.
			view.setTag(de.torrera.R.id.htmlWasNotReadyToLoadTagId, mPreviewIssue);
		}

	}

	@Override
	public void onGlobalLayout() {
		// Runs on each layout pass while registered, and also from page callbacks and a delayed
		// task, so it acts only while the fragment is added, resumed and visible.
		if (mWebView != null && mInlineHeader != null && isAdded() && isResumed() && isVisible()) {
			// Converts the header's pixel height to CSS pixels; for example, 336 px at density 2.0
			// gives 168, applied as margin-top 168px.
			int h = (int) (mInlineHeader.getMeasuredHeight() / getResources().getDisplayMetrics().density);
			if (h != mInlineHeaderHeight) {
				// Before the page finishes the height is not stored, so later calls with the same
				// height still resend the script.
				if (mWebViewLoaded)
					mInlineHeaderHeight = h;

				// Javascript, das den Body nach unten schiebt, so dass die native Daten im HTML scrollbar werden.
				String javascriptMarginTop = "javascript:" +
						"(function(){ document.body.style.marginTop = '" + h + "px'})();";
				mWebView.loadUrl(javascriptMarginTop);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregisters the listener that onResume added; older devices use the deprecated method
		// name.
		if (mInlineHeader != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
			} else {
				getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mPreviewIssue == null)
			loadContent();

		mPreviewDocumentHolder.setDocumentItem(mPreviewIssue);

		// download package

		DownloadPackage previewPackage = App.get().getPreviewIssuePackage(mPreviewIssue);
		// Registered before any download is started, so a ready or error event raised by it
		// reaches uiEvent.
		EV.register("evZipDirDlError", this);
		EV.register("evZipDirReady", this);

		// A package that is already READY loads at once; otherwise the spinner shows and
		// download(false) may return null, in which case nothing is started here.
		if (previewPackage.getStatus() == DownloadPackage.PackageStatus.READY && previewPackage instanceof PreviewPackage) {
			loadWebViewContent((PreviewPackage) previewPackage);
		} else {
			mWebViewErrorView.setVisibility(View.GONE);
			mWebViewProgressView.setVisibility(View.VISIBLE);
			DownloadTask task = previewPackage.download(false);
			if (task != null) {
				task.startDownload();
			}
		}
		// The margin is applied now, on each layout change, and once more after one second to
		// catch a header that is measured late.
		if (mInlineHeader != null) {
			getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
			onGlobalLayout();
			getMainActivity().runOnUIThreadDelayed(new UITask() {
				@Override
				protected void doTask() {
					onGlobalLayout();
				}
			}, 1000);
		}

		// The buy button is hidden when no payment library or the no-op one is configured.
		if (BasePayLib.get() == null || BasePayLib.get() instanceof NoPayLib) {
			mBuyBtn.setVisibility(View.GONE);
		} else {
			mBuyBtn.setVisibility(View.VISIBLE);
		}
		SZApp.get().getGA().trackScreen(getActivity(), "einzelkauf_vorschau", getClass().getName());
		C1.get().trackEvent("kiosk");

		// Sets the subscription button's visibility now; evAppInitDone runs this again once
		// initialization finishes.
		reloadExtenalAboButtons();

		EV.register("evAppInitDone", this);
	}

	private void loadContent() {
		PdfDocument doc = null;
		// The issue comes from the "argIssue" parcelable, or else from the first group of main
		// issues. The chosen document is swapped for the archive's stored copy; if neither source
		// yields a document, mPreviewIssue keeps its previous value.
		if (getArguments() != null) {
			doc = getArguments().getParcelable("argIssue");
			getArguments().getString("argProduct", null);
		}
		if (doc == null) {
			List<KioskModel.KioskPdfGroup> groups = App.get().getState().getKioskModel().getMainIssues(1);
			if (groups != null && groups.size() > 0) {
				doc = groups.get(0).getDocument();
			}
		}

		if (doc != null) {
			mPreviewIssue = App.get().archive().getStoredDocument(doc, null);
		}
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Arguments set after the view exists reload the issue; before that, onCreateView does it.
		if (getView() != null) {
			loadContent();
		}
	}

	@Override
	public boolean uiEvent(String s, Object item) {
		// Events for a detached fragment are not consumed.
		if (!isAdded())
			return false;

		if (s == null)
			return false;

		if (s.equals("evAppInitDone")) {
			reloadExtenalAboButtons();
			return true;
		} else if (s.equals("evZipDirReady") && item instanceof PreviewPackage) {

			// A package for a different issue is consumed but ignored.
			if (mPreviewIssue == null || !mPreviewIssue.getIssueId().equals(((PreviewPackage) item).getIssueId()))
				return true;

			loadWebViewContent((PreviewPackage) item);

			return true;
		} else if (s.equals("evZipDirDlError") && item instanceof PreviewPackage) {

			if (mPreviewIssue == null || !mPreviewIssue.getIssueId().equals(((PreviewPackage) item).getIssueId()))
				return true;

			// A download error shows the error view through the null-package path.
			loadWebViewContent(null);
			return true;
		}

		// Other events count as handled only while the fragment is resumed and visible.
		if (isResumed() && isVisible())
			return true;

		return false;
	}

	@Override
	protected boolean isPopupStyle() {
		return false;
	}

	private void reloadExtenalAboButtons() {
		// When external subscriptions are disabled the subscription button is hidden; the buy
		// button's visibility is set in onResume instead.
		boolean hideBuy = SZApp.get().externalAboDisabled();
		mAboBtn.setVisibility(hideBuy ? View.GONE : View.VISIBLE);
	}
}
