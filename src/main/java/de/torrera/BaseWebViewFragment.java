/*
 * Hosts a WebView that shows either a URL or an HTML string taken from the fragment arguments, and
 * keeps a progress view and optional back, forward and close buttons in step with the page
 * history. loadContent reads the arguments and hands off to loadUrl or loadData. The shared
 * WebViewClient then refreshes the buttons on each page start and finish, swaps in a bundled error
 * page on main-frame failures, and routes mailto, PDF and "open:" links before falling back to the
 * processUrl hook. The last requested URL is kept in mCurrentlyLoadedUrl and survives recreation
 * through the saved-instance bundle. mWebView and mProgress are used without null checks, so they
 * must be assigned, and the two client fields attached, before loadContent runs.
 */
package de.torrera;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.obnomex.p4p.P4PWebViewClient;

import java.util.Locale;

public abstract class BaseWebViewFragment extends SZFragment implements View.OnClickListener {

    public static final String TAG = BaseWebViewFragment.class.getSimpleName();
    /**
     * Argument keys read through getArguments(); when both ARG_URL and ARG_CONTENT are set, the
     * URL wins.
     */
    public static final String ARG_URL = "argUrl";
    public static final String ARG_CONTENT = "argContent";
    public static final String ARG_SUPPORTS_NAV_BUTTONS = "argSupportsNavButtons";
    public static final String ARG_NO_CHROME_CUSTOM_TABS = "argNoChromeCustomTabs";
    public static final String ARG_TITLE = "argTitle";
    /**
     * When true, onPageFinished fills an empty title view with the page's own title.
     */
    public static final String ARG_DYNAMIC_TITLE = "argDynamicTitle";
    protected WebView mWebView;
    
    protected View mCloseBtn;
    protected View mForwardBtn;
    protected View mBackBtn;

    protected View mProgress;

    protected String mUrl;
    protected String mContent;
    /**
     * Last URL passed to loadUrl or seen in shouldOverrideUrlLoading; written to the saved state
     * and restored in onCreate, and left untouched by loadData.
     */
    protected String mCurrentlyLoadedUrl = null;

    protected String mAction;

    protected TextView mTitleTextView;

    /**
     * While the WebView has history, back steps one page back and is consumed here; only with
     * empty history does the base fragment decide.
     */
    @Override public boolean handleBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return super.handleBackPressed();
        }
    }

    /**
     * Needs non-null arguments. If neither a URL nor content is given, nothing loads and the
     * progress view keeps whatever state it had.
     */
    protected void loadContent() {
        mUrl = getArguments().getString(ARG_URL);
        mContent = getArguments().getString(ARG_CONTENT);

        if (mUrl != null) {
            loadUrl(mUrl);
        } else if (mContent != null) {
            loadData(mContent);
        }

        // A title set here also blocks the dynamic title, because onPageFinished only fills an
        // empty title view.
        if (getArguments().getString(ARG_TITLE) != null && mTitleTextView != null) {
            mTitleTextView.setText(getArguments().getString(ARG_TITLE));
        }
    }

    /**
     * Null content only hides the progress view; otherwise the string is loaded as UTF-8 HTML with
     * null base and history URLs.
     */
    protected void loadData(String content) {
        if (content == null) {
            mProgress.setVisibility(View.INVISIBLE);
        } else {
            mWebView.loadDataWithBaseURL(null, content, "text/html; charset=UTF-8", null, null);
        }
    }

    protected void loadUrl(String url) {
        // Recorded before the null check, so calling with null clears the URL that would be saved.
        mCurrentlyLoadedUrl = url;

        if (url == null) {
            mProgress.setVisibility(View.INVISIBLE);
        } else {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            getActivity().onBackPressed();
        } else if (v == mBackBtn) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                if (getNavigationFragment() != null && getNavigationFragment().isNavigationEnabled()) {
                    getNavigationFragment().popFragment();
                } else {
                    mBackBtn.setVisibility(View.INVISIBLE);
                }
            }
        } else if (v == mForwardBtn) {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            } else {
                mForwardBtn.setVisibility(View.INVISIBLE);
            }
        } else if (v == mTitleTextView && supportsDebugDialog()){
            long now = System.currentTimeMillis();
            // The window runs 5000 ms from the first tap of a run, not from the previous tap. A
            // tap at 4900 ms still counts, but one at 5100 ms starts a new run at 1 and cancels
            // any status toast.
            if (debugOpenStartMillis != 0 && now - debugOpenStartMillis <= 5000){//5 sek
                debugOpenCounter++;
            } else {
                //NOTE - abstand zu gross oder noch anfang - daher lib logik neu starten
                debugOpenStartMillis = now;
                debugOpenCounter = 1;

                //toast vorhanden - durch neu setzen auch abbrechen
                if (debugLastToast != null){
                    debugLastToast.cancel();
                    debugLastToast = null;
                }
            }

            // The tenth tap in one window opens the dialog, and every later tap in the same window
            // (11, 12, …) calls performDebugDialog again. Taps five to nine show the remaining
            // count; for example, the seventh tap shows 10 - 7 = 3.
            if (debugOpenCounter >= 10){
                if (debugLastToast != null){
                    debugLastToast.cancel();
                    debugLastToast = null;
                }

                performDebugDialog();
            }else if (debugOpenCounter >= 5){
                //status toast
                final String txt = getString(R.string.debug_toast, 10 - debugOpenCounter);
                // One toast is reused, with only its text updated, so quick taps replace the
                // message instead of queueing several toasts.
                if (debugLastToast == null) {
                    //neu debug toast anzeigen
                    debugLastToast = Toast.makeText(getMainActivity(), txt, Toast.LENGTH_LONG);
                }else{
                    //bestehenden toast updaten
                    debugLastToast.setText(txt);
                }
                debugLastToast.show();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentlyLoadedUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
        }
    }

    /**
     * The WebView is destroyed only here, after onDestroyView has stopped any loading, so mWebView
     * stays set between the two calls.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        mWebView.stopLoading();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The listener is attached on every resume, but only when the subclass opts in;
        // mTitleTextView must then be non-null.
        if (supportsDebugDialog()){
            mTitleTextView.setOnClickListener(this);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentlyLoadedUrl", mCurrentlyLoadedUrl);
    }

    /**
     * State of the title tap counter: start of the current window (0 before the first tap), taps
     * counted in it, and the status toast on screen.
     */
    protected long debugOpenStartMillis = 0;
    protected int debugOpenCounter = 0;
    protected Toast debugLastToast = null;

    /**
     * Subclasses return true to turn on the title tap counter.
     */
    protected boolean supportsDebugDialog() {
        return false;
    }

    /**
     * Runs on the tenth and each later tap within one 5-second window.
     */
    protected void performDebugDialog(){
        //NOTE - override
    }

    /**
     * Hides the progress view once progress passes 50 percent, ahead of onPageFinished. The change
     * is posted to the view's queue, and any exception it throws is swallowed.
     */
    protected WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override public void onProgressChanged(WebView view, int newProgress) {

            if (newProgress > 50) {
                view.post(new Runnable() {
                    @Override public void run() {
                        try {
                            mProgress.setVisibility(View.INVISIBLE);
                        } catch (Throwable e) {
                            //ignore
                        }
                    }
                });
            }
        }
    };

    /**
     * Last step of shouldOverrideUrlLoading; return true to consume a URL that none of the
     * built-in cases took.
     */
    protected boolean processUrl(final String url) {
        return false;
    }

    protected WebViewClient mWebViewClient = new P4PWebViewClient() {
        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // When the bundled error page finishes loading, history is cleared so back navigation
            // cannot return to the failed page; the button checks below then see no history.
            if (url != null && url.equalsIgnoreCase("file:///android_asset/error.html")) {
                view.clearHistory();
            }

            mProgress.setVisibility(View.INVISIBLE);

            if (mBackBtn != null) {
                // With no WebView history, the back button still shows when a navigation fragment
                // can pop this screen, matching what onClick does.
                if (!view.canGoBack() && (getNavigationFragment() == null || !getNavigationFragment().isNavigationEnabled())) {
                    mBackBtn.setVisibility(View.INVISIBLE);
                } else {
                    mBackBtn.setVisibility(View.VISIBLE);
                }
            }
            if (mForwardBtn != null) {
                if (view.canGoForward()) {
                    mForwardBtn.setVisibility(View.VISIBLE);
                } else {
                    mForwardBtn.setVisibility(View.INVISIBLE);
                }
            }

            // Only an empty title view is filled, so a fixed ARG_TITLE applied in loadContent
            // wins.
            if (getArguments() != null && getArguments().getBoolean(ARG_DYNAMIC_TITLE, false)) {
                if (mTitleTextView != null) {
                    if (mTitleTextView.getText() == null || mTitleTextView.getText().length() == 0) {
                        mTitleTextView.setText(view.getTitle());//wenn kein benutzer titel gesetzt ist
                    }
                }
            }
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows progress and refreshes the buttons with the same rules as onPageFinished, so
            // they reflect the history as soon as a new page starts.
            mProgress.setVisibility(View.VISIBLE);

            if (mBackBtn != null) {
                if (!view.canGoBack() && (getNavigationFragment() == null || !getNavigationFragment().isNavigationEnabled())) {
                    mBackBtn.setVisibility(View.INVISIBLE);
                } else {
                    mBackBtn.setVisibility(View.VISIBLE);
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

        // Shared error path that the two newer callbacks funnel into. Here the back button becomes
        // GONE rather than INVISIBLE when there is no history, and navigation fragments are not
        // considered.
        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (mProgress != null) {
                mProgress.setVisibility(View.INVISIBLE);
            }

            if (mBackBtn != null) {
                if (view.canGoBack()) {
                    mBackBtn.setVisibility(View.VISIBLE);
                } else {
                    mBackBtn.setVisibility(View.GONE);
                }
            }

            // For any code other than ERROR_TOO_MANY_REQUESTS, history is wiped and the bundled
            // error page is loaded. That page's onPageFinished then clears the history once more.
            if (errorCode != WebViewClient.ERROR_TOO_MANY_REQUESTS) {
                view.clearHistory();
                view.loadUrl("file:///android_asset/error.html");
            }
        }

        @TargetApi(23) @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of subresources such as images or scripts are ignored; only main-frame
            // errors reach the shared handler.
            if (request.isForMainFrame()) {
                onReceivedError(view,
                                error.getErrorCode(), error.getDescription().toString(),
                                request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTML responses, or a missing response, for the main page show the bundled error page.
            if ((errorResponse == null || (errorResponse.getMimeType() != null && errorResponse.getMimeType().contains("html"))) && request.isForMainFrame()) {
                // A null response is passed as code 0. HTTP statuses such as 404 are positive
                // while WebViewClient error constants are negative, so a 404 never matches
                // ERROR_TOO_MANY_REQUESTS and always brings up the error page.
                onReceivedError(view, errorResponse != null ? errorResponse.getStatusCode() : 0, "onReceivedHttpError", request.getUrl().toString());
            }

            super.onReceivedHttpError(view, request, errorResponse);
        }

        // Returning true consumes the navigation, and false lets the WebView load the URL. The
        // checks run in this order: superclass, mailto, PDF, the "open:" scheme, then processUrl.
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            // Recorded before any decision, so URLs handed to another app or a dialog also become
            // the saved URL.
            mCurrentlyLoadedUrl = url;

            // Returns true whether or not a mail app was found, so the WebView never tries to load
            // the mailto URL itself; without a mail app, a dialog is shown instead.
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/rfc822");
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    getMainActivity().showMsgOkDialog(0, R.string.noEmailAppFound, R.string.OK, null);
                }
                return true;
            }

            final Uri uri = Uri.parse(url);
            if (uri != null) {
                final String lastPathSegment = uri.getLastPathSegment();
                if (lastPathSegment != null) {
                    // Matched on the last path segment, case-insensitively, so a query string does
                    // not hide the extension; for example, ".../Report.PDF?x=1" qualifies.
                    if (lastPathSegment.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
                        //PDF-Viewer starten
                        boolean r = false;
                        // The download call's result decides whether the WebView also loads the
                        // URL; if the call throws, the URL is consumed and not loaded.
                        try {
                            r = PdfActivity.downloadAndOpenPdf(getActivity(), url, SZApp.get().getOnlinePdfsCacheDir());
                        } catch (Throwable e) {
                            return true;
                        }
                        return r;
                    }
                }
            }

            if (url.startsWith("open:") && uri != null) {
                if (uri.getHost() != null) {
                    if (uri.getHost().startsWith("tutorial")) {
                        String structure = uri.getQueryParameter("issueStructure");
                        // Any issueStructure other than SZM, compared case-insensitively, and a
                        // missing one both fall back to SZ.
                        if (structure == null || !structure.equalsIgnoreCase("SZM")) {
                            structure = "SZ";
                        } else {
                            structure = "SZM";
                        }


                        //Popup mit dem Tutorial öffnen
                        String onboardingUrl = SZApp.get().getTutorialUrl(structure);
                        // With no tutorial URL configured, the link is not consumed and goes on to
                        // processUrl.
                        if (onboardingUrl != null && onboardingUrl.length() > 0) {
                            final WebViewDialogFragment dialog = new WebViewDialogFragment();
                            Bundle args = new Bundle();
                            args.putString(ARG_URL, onboardingUrl);
                            args.putBoolean(BaseWebViewFragment.ARG_SUPPORTS_NAV_BUTTONS, false);
                            args.putString(BaseWebViewFragment.ARG_TITLE, getString(R.string.tutorialTitle));
                            dialog.setArguments(args);
                            dialog.show(getActivity().getSupportFragmentManager(), "bigPopup");
                            return true;
                        }
                    } else if (uri.getHost().startsWith("onboarding")) {
                        //Popup mit dem Onboarding öffnen
                        final WebViewDialogFragment dialog = new WebViewDialogFragment();
                        Bundle args = new Bundle();
                        args.putString(ARG_URL, SZApp.get().getOnboardingUrl());
                        args.putBoolean(BaseWebViewFragment.ARG_SUPPORTS_NAV_BUTTONS, false);
                        args.putString(BaseWebViewFragment.ARG_TITLE, getString(R.string.splashOnboardingTitle));
                        dialog.setArguments(args);
                        dialog.show(getActivity().getSupportFragmentManager(), "bigPopup");
                        return true;
                    }
                }
            }

            if(processUrl(url)){
                return true;
            }

            return false;
        }
    };
}
