/*
 * Shows a web page or an HTML string taken from the fragment arguments in a full-screen dialog
 * with a title, a close button and optional back and forward buttons. onCreateView binds the
 * views, configures the WebView and then calls loadContent. loadContent picks the restored URL
 * first, then argUrl, then argContent. The WebViewClient keeps the progress indicator and
 * navigation buttons in step with each load and replaces failed main-frame loads with a bundled
 * error page. It also diverts close, mailto, PDF and open: links away from the WebView and, once a
 * page has finished, may hand further links to Custom Tabs.
 */
package de.torrera;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PWebViewClient;

import java.util.Locale;

/**
 * A fullscreen popup webview.
 */
public class WebViewDialogFragment extends SZDialogFragment implements View.OnClickListener {


    /**
     * Views bound in onCreateView; mBackBtn and mForwardBtn stay null when argSupportsNavButtons
     * is false, which is why the client checks them before use.
     */
    protected WebView mWebView;
    protected TextView mTitleTextView;
    protected View mCloseBtn;
    protected View mBackBtn;
    protected View mForwardBtn;
    protected View mNavigationBar;
    protected View mProgress;

    // Currently loaded url. saved and restored in onSaveInstanceState / onCreate
    protected String mCurrentlyLoadedUrl = null;

    /**
     * Filled by loadContent from argUrl and argContent; processUrl compares clicked links against
     * these to decide whether to leave the WebView.
     */
    protected String mUrl;
    protected String mContent;

    /**
     * Receives every navigation and load event of mWebView and drives the progress indicator, the
     * navigation buttons, error handling and link routing from them.
     */
    protected WebViewClient mWebViewClient = new P4PWebViewClient() {

        // False from onPageStarted until onPageFinished, so a navigation requested while a page is
        // still loading never reaches processUrl and stays in the WebView.
        boolean pageFinished = false;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // When the bundled error page finishes, its history is cleared again so the back
            // button and back key cannot return to the failed page.
            if (url != null && url.equalsIgnoreCase("file:///android_asset/error.html")) {
                view.clearHistory();
            }

            mProgress.setVisibility(View.INVISIBLE);


            // Back stays visible without WebView history when a navigation fragment exists,
            // because onClick can then pop that fragment instead.
            if (mBackBtn != null) {
                if (view.canGoBack() || getNavigationFragment() != null) {
                    mBackBtn.setVisibility(View.VISIBLE);
                } else {
                    mBackBtn.setVisibility(View.INVISIBLE);
                }
            }
            if (mForwardBtn != null) {
                if (view.canGoForward()) {
                    mForwardBtn.setVisibility(View.VISIBLE);
                } else {
                    mForwardBtn.setVisibility(View.INVISIBLE);
                }
            }

            pageFinished = true;

            // Only with argDynamicTitle set and an empty title view, so a given argTitle always
            // wins and the first finished page's title is kept for later pages.
            if (getArguments() != null && getArguments().getBoolean("argDynamicTitle", false)) {
                if (mTitleTextView != null) {
                    if (mTitleTextView.getText() == null || mTitleTextView.getText().length() == 0) {
                        mTitleTextView.setText(view.getTitle());
                    }
                }
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Resets the flag for this load so shouldOverrideUrlLoading treats redirects during it
            // as part of the load.
            pageFinished = false;

            mProgress.setVisibility(View.VISIBLE);

            if (mBackBtn != null) {
                if (view.canGoBack() || getNavigationFragment() != null) {
                    mBackBtn.setVisibility(View.VISIBLE);
                } else {
                    mBackBtn.setVisibility(View.INVISIBLE);
                }
            }

            if (mForwardBtn != null) {
                if (view.canGoForward()) {
                    mForwardBtn.setVisibility(View.VISIBLE);
                } else {
                    mForwardBtn.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (mProgress != null) {
                mProgress.setVisibility(View.INVISIBLE);
            }

            // Unlike the load callbacks, only WebView history counts here, and the button is
            // removed from layout (GONE) rather than just hidden.
            if (mBackBtn != null) {
                if (view.canGoBack()) {
                    mBackBtn.setVisibility(View.VISIBLE);
                } else {
                    mBackBtn.setVisibility(View.GONE);
                }
            }


            // Show the local error page for every error except -15
            if (errorCode != -15) {
                // History is cleared before the error page is loaded; onPageFinished clears it
                // once more when that page is done.
                view.clearHistory();
                view.loadUrl("file:///android_asset/error.html");
            }

            // Shown even if onCreateView hid it because argSupportsNavButtons was false.
            if (mNavigationBar != null) {
                mNavigationBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // A missing response or an HTML response for the main page shows the bundled error page.
            if ((response == null || (response.getMimeType() != null && response.getMimeType().contains("html"))) && request.isForMainFrame()) {
                // Reuses the error path with the HTTP status, e.g. a 404 HTML page for the main
                // frame becomes errorCode 404 and loads the error page; a null response passes 0.
                onReceivedError(view, response != null ? response.getStatusCode() : 0, "onReceivedHttpError", request.getUrl().toString());
            }
            super.onReceivedHttpError(view, request, response);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The base client gets the first chance; if it handles the URL, none of the checks
            // below run.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;

            }

            // Both close schemes dismiss the dialog instead of loading anything.
            if (url.startsWith("close://") || url.startsWith("obnomex://close")) {
                dismiss();
                return true;
            }

            // mailto-Links in einer E-Mail-App öffnen
            if (url.startsWith("mailto:")) {
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                mailIntent.setType("message/rfc822");
                mailIntent.setData(Uri.parse(url));

                try {
                    startActivity(mailIntent);
                } catch (ActivityNotFoundException ex) {
                    // Without an app that can take ACTION_SENDTO, a message dialog is shown; the
                    // link is consumed either way.
                    getMainActivity().showMsgOkDialog(0, R.string.noEmailAppFound, R.string.OK, null);
                }
                return true;
            }

            // PDF Laden und in einem PDF viewer öffnen
            final Uri uri = Uri.parse(url);
            if (uri != null) {
                final String file = uri.getLastPathSegment();
                if (file != null && file.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
                    try {
                        return PdfActivity.downloadAndOpenPdf(
                                getActivity(), url, SZApp.get().getOnlinePdfsCacheDir());
                    } catch (final Throwable t) {
                        // Any failure while opening the PDF still consumes the URL, so the WebView
                        // does not try to show the PDF itself.
                        return true;
                    }
                }
            }

            if (url.startsWith("open:") && uri != null) {
                if (uri.getHost() != null && uri.getHost().startsWith("tutorial")) {

                    String structure = uri.getQueryParameter("issueStructure");

                    if (structure == null || !structure.equalsIgnoreCase("SZM")) {
                        structure = "SZ";
                    } else {
                        structure = "SZM";
                    }

                    String tutUrl = SZApp.get().getTutorialUrl(structure);
                    // With no tutorial URL for the structure, nothing returns here and the link
                    // falls through to processUrl and the WebView.
                    if (tutUrl != null && tutUrl.length() > 0) {

                        WebViewDialogFragment bigPopup = new WebViewDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("argUrl", tutUrl);
                        args.putBoolean("argSupportsNavButtons", false);
                        args.putString("argTitle", getString(R.string.tutorialTitle));

                        bigPopup.setArguments(args);
                        bigPopup.show(getActivity().getSupportFragmentManager(), "bigPopup");

                        return true;
                    }

                } else if (uri.getHost() != null && uri.getHost().startsWith("onboarding")) {

                    // Opens the onboarding page in a second dialog of this class without
                    // navigation buttons; onboarding links are always consumed.
                    WebViewDialogFragment bigPopup = new WebViewDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("argUrl", SZApp.get().getOnboardingUrl());
                    args.putBoolean("argSupportsNavButtons", false);
                    args.putString("argTitle", getString(R.string.splashOnboardingTitle));

                    bigPopup.setArguments(args);
                    bigPopup.show(getActivity().getSupportFragmentManager(), "bigPopup");

                    return true;
                }
            }

            // Links from a finished page go to processUrl only when navigation buttons are
            // enabled; otherwise they load in this WebView.
            if (supportsNavButtons() && pageFinished && processUrl(url)) {
                return true;
            }
            // Only a URL this WebView loads itself is recorded, so a restore reloads the page
            // that was shown, not a mail, PDF, open: or external link.
            mCurrentlyLoadedUrl = url;
            return false;
        }

        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // API 23+ callback; only main-frame failures are forwarded to the older overload, so
            // failing subresources such as images do not replace the page.
            if (request.isForMainFrame()) // for main frame
            {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }
    };

    /**
     * True when there are no arguments, no argSupportsNavButtons key, or the key is true; only an
     * explicit false disables the buttons.
     */
    private boolean supportsNavButtons() {
        return getArguments() == null || getArguments().get("argSupportsNavButtons") == null || getArguments().getBoolean("argSupportsNavButtons");
    }

    /**
     * The hardware back key first walks back through WebView history and only then falls to the
     * base handling.
     */
    @Override
    public boolean handleBackPressed() {
        // back real button pressed
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;

        } else {
            return super.handleBackPressed();
        }
    }

    /**
     * Requires arguments to be set; a URL restored from saved state takes priority over argUrl,
     * and argUrl over argContent.
     */
    protected void loadContent() {
        mUrl = getArguments().getString("argUrl");
        mContent = getArguments().getString("argContent");

        if (mCurrentlyLoadedUrl != null) {
            loadUrl(mCurrentlyLoadedUrl);

        } else if (mUrl != null) {
            loadUrl(mUrl);

        } else if (mContent != null) {
            loadData(mContent);
        }
        // Replacing hyphen-newline first joins split words, e.g. "Tutorial-\nSeite\nEins" becomes
        // "Tutorial-Seite Eins"; reversing the order would leave "Tutorial- Seite".
        if (getArguments().getString("argTitle") != null) {
            if (mTitleTextView != null)
                mTitleTextView.setText(getArguments().getString("argTitle").replace("-\n", "-").replace("\n", " "));
        }

    }

    /**
     * Content is loaded with a null base URL and does not touch mCurrentlyLoadedUrl, so a restore
     * rebuilds it from argContent.
     */
    protected void loadData(String contentString) {
        if (mWebView != null && contentString != null) {
            mWebView.loadDataWithBaseURL(null, contentString, "text/html; charset=UTF-8", null, null);

        } else {
            mProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The URL is recorded before loading so onSaveInstanceState can store it even while the load
     * is still running.
     */
    protected void loadUrl(String urlString) {
        mCurrentlyLoadedUrl = urlString;

        if (mWebView != null && urlString != null) {
            mWebView.loadUrl(urlString);

        } else {
            mProgress.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Back tries WebView history, then pops the navigation fragment, and otherwise hides itself;
     * forward hides itself once there is no forward history.
     */
    @Override
    public void onClick(View view) {

        if (view == mCloseBtn) {
            dismiss();

        } else if (view == mBackBtn) {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();

            } else if (getNavigationFragment() != null) {
                getNavigationFragment().popFragment();
            } else {
                mBackBtn.setVisibility(View.INVISIBLE);
            }

        } else if (view == mForwardBtn) {
            if (mWebView != null && mWebView.canGoForward()) {
                mWebView.goForward();

            } else {
                mForwardBtn.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Restores the URL stored by onSaveInstanceState before onCreateView runs loadContent, which
     * then prefers it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentlyLoadedUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.webview_fragment, container, false);

        mNavigationBar = mainView.findViewById(R.id.navigationBar);
        // With navigation disabled the buttons are never bound and the whole bar is hidden; the
        // buttons start invisible until the first page event shows them.
        if (supportsNavButtons()) {
            mBackBtn = mainView.findViewById(R.id.navigationBackBtn);
            if (mBackBtn != null) {
                mBackBtn.setOnClickListener(this);
                mBackBtn.setVisibility(View.INVISIBLE);
            }
            mForwardBtn = mainView.findViewById(R.id.navigationForwardBtn);
            if (mForwardBtn != null) {
                mForwardBtn.setOnClickListener(this);
                mForwardBtn.setVisibility(View.INVISIBLE);
            }

        } else if (mNavigationBar != null) {
            mNavigationBar.setVisibility(View.GONE);
        }

        mCloseBtn = mainView.findViewById(R.id.webViewCloseBtn);
        if (mCloseBtn != null) {
            mCloseBtn.setOnClickListener(this);
        }

        // Clients are set before any load so that the very first navigation already runs through
        // mWebViewClient.
        mWebView = (WebView) mainView.findViewById(R.id.webView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.resumeTimers();

        // File and content access are on, while access from file URLs is turned off on API 16+;
        // pages are always fetched without the HTTP cache.
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setUserAgentString(C.get.getHttpUserAgent());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


        // Bound before loadContent, which must come last because loadUrl and loadData use
        // mProgress and mTitleTextView.
        mProgress = mainView.findViewById(R.id.webViewProgressBar);

        mTitleTextView = (TextView) mainView.findViewById(R.id.webViewTitle);
        loadContent();


        return mainView;
    }

    @Override
    protected boolean isPopupStyle() {
        return false;
    }

    protected WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The indicator is hidden once a load passes half its progress, earlier than
            // onPageFinished, and the change is posted to the UI thread.
            if (newProgress > 50) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mProgress.setVisibility(View.INVISIBLE);
                        } catch (Throwable t) {
                        }
                    }
                });
            }
        }
    };

    /**
     * The WebView is only stopped in onDestroyView and is released here when the fragment itself
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
        super.onDestroyView();
    }


    /**
     * Returns true when the link was handed to Custom Tabs and must not load here;
     * argNoChromeCustomTabs keeps every link in the WebView.
     */
    protected boolean processUrl(String urlString) {
        if (getArguments() != null && getArguments().getBoolean("argNoChromeCustomTabs", false)) {
            return false;
        }
        if (mUrl != null && !mUrl.equalsIgnoreCase(urlString)) {
            return SZApp.openChromeCustomTabs(getActivity(), urlString);
        } else if (mContent != null) {
            return SZApp.openChromeCustomTabs(getActivity(), urlString);
        } else {
            return false;
        }
    }

    /**
     * When shown from the splash screen, closing the dialog reports the end of onboarding to that
     * activity.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getActivity() != null && getActivity() instanceof SplashActivity) {
            ((SplashActivity) getActivity()).onOnboardingFinished();
        }
        super.onDismiss(dialog);
    }

    /**
     * Stored under the key that onCreate reads, so a recreated dialog reloads the last URL loaded
     * in the WebView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mCurrentlyLoadedUrl", mCurrentlyLoadedUrl);
    }
}
