/*
 * Shows a web page or an HTML string in a WebView, with a title bar and a progress bar, inside an
 * activity that static helpers start through intent extras. openUrl and openData build the intent
 * for subClass, which setSubClass can point at a subclass. onCreate reads the extras back and
 * prefers a URL over data. BrowserWebClient tracks navigated URLs and page titles, and reports
 * back-stack changes to goBackStateChanged on the UI thread. WebViewLinkHandlerWebClient can be
 * attached to another WebView so that its http links open in this activity, and onStart and onStop
 * report to GlobalAppMonitor.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.util.ActivityUtils;

import java.util.HashMap;
import java.util.Stack;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends Activity {

    public final static String EXTRA_TITLE = "EXTRA_TITLE";
    public final static String EXTRA_URL = "EXTRA_URL";
    public final static String EXTRA_DATA = "EXTRA_DATA";
    public final static String EXTRA_ZOOM = "EXTRA_ZOOM_ALLOWED";
    /**
     * The static target class for openUrl, openData and checkManifest; it defaults to this class.
     */
    private static Class<?> subClass= InappBrowserActivity.class;

    private String currentUrl = null;
    private String pageTitle = null;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;
    private BrowserWebClient browserClient = new BrowserWebClient();

    // override this to receive callbacks
    protected void goBackStateChanged(boolean canGoBack) {
    }

    /**
     * Replaces whatever client the WebView had; the returned client lets the caller add an
     * ExtraUrlHandler.
     */
    public static WebViewLinkHandlerWebClient attachAsLinkHandler(WebView webView, String extraTitle, boolean extraZoomAllowed) {
        WebViewLinkHandlerWebClient client = new WebViewLinkHandlerWebClient(extraTitle,extraZoomAllowed);
        webView.setWebViewClient(client);
        return client;
    }

    public static void setSubClass(Class<? extends InappBrowserActivity> subClass) {
        InappBrowserActivity.subClass = subClass;
    }


    /**
     * Checks whichever class setSubClass last set, and throws IllegalStateException when
     * ActivityUtils reports that class as not declared in the manifest.
     */
    public static void checkManifest(Context context) {
        if(!ActivityUtils.activityDeclaredInManifest(context,subClass)) throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
    }

    /**
     * The intent is built from the application context, and FLAG_ACTIVITY_NEW_TASK is added when
     * ctx is not an Activity, because Android needs it to start an activity from a non-activity
     * context. A null title adds no extra, so the page's own title is shown instead. The slide-in
     * transition applies only when ctx is an Activity.
     */
    public static void openUrl(Context ctx, String url, String title, boolean extraZoomAllowed) {
        Intent browserActivityIntent = new Intent(ctx.getApplicationContext(), subClass);
        browserActivityIntent.putExtra(EXTRA_URL, url);
        if (!(ctx instanceof Activity)) {
            browserActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (title != null) {
            browserActivityIntent.putExtra(EXTRA_TITLE, title);
        }
        browserActivityIntent.putExtra(EXTRA_ZOOM, extraZoomAllowed);
        ctx.startActivity(browserActivityIntent);
        if (ctx instanceof Activity) {
            ((Activity) ctx).overridePendingTransition(R.anim.slide_in, 0);
        }
    }

    /**
     * Takes the same steps as openUrl but passes HTML in EXTRA_DATA; onCreate uses it only when no
     * EXTRA_URL is present.
     */
    public static void openData(Context ctx, String data, String title, boolean extraZoomAllowed) {
        Intent browserActivityIntent = new Intent(ctx.getApplicationContext(), subClass);
        browserActivityIntent.putExtra(EXTRA_DATA, data);
        if (!(ctx instanceof Activity)) {
            browserActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (title != null) {
            browserActivityIntent.putExtra(EXTRA_TITLE, title);
        }
        browserActivityIntent.putExtra(EXTRA_ZOOM, extraZoomAllowed);
        ctx.startActivity(browserActivityIntent);
        if (ctx instanceof Activity) {
            ((Activity) ctx).overridePendingTransition(R.anim.slide_in, 0);
        }
    }

    /**
     * onBackPressed calls this with null. Loading stops before finish, and the slide-out exit
     * animation is set after it.
     */
    public void closeActivity(View v) {
        webView.stopLoading();
        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    public void onBackPressed() {
        closeActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_inapp_browser);


        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(browserClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Built-in pinch to zoom, allowed unless the caller disables it.
        webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra(EXTRA_ZOOM, true));
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            // Where available, hide the on-screen zoom controls
            webView.getSettings().setDisplayZoomControls(false);
        }

        progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
        titleView = (TextView) findViewById(R.id.webViewTitleTextView);
        // Without EXTRA_TITLE, pageTitle stays null and the title view starts empty;
        // onPageFinished then fills it from each loaded page.
        if (getIntent().hasExtra(EXTRA_TITLE)) {
            pageTitle = getIntent().getStringExtra(EXTRA_TITLE);
        }
        titleView.setText(pageTitle);


        currentUrl = getIntent().getStringExtra(EXTRA_URL);

        if (currentUrl != null) {
            webView.loadUrl(currentUrl);
        } else {
            String hData = getIntent().getStringExtra(EXTRA_DATA);
            // data is always loaded as UTF-8 HTML
            webView.loadDataWithBaseURL(null, hData, "text/html; charset=UTF-8", null, null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each componentStart here is paired with the componentStop in onStop, which keeps
        // GlobalAppMonitor's count balanced.
        GlobalAppMonitor.componentStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.componentStop(this);
    }

    /**
     * This class only pushes to urlStack, so hasBackStack becomes true after the first overridden
     * navigation and stays true. pageTitles maps each finished URL to its title, but only when no
     * fixed title was given.
     */
    class BrowserWebClient extends P4PWebViewClient {

        private Stack<String> urlStack = new Stack<String>();
        private HashMap<String, String> pageTitles = new HashMap<String, String>();


        public synchronized boolean hasBackStack() {
            return !urlStack.isEmpty();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
            if (pageTitle == null) {
                titleView.setText(view.getTitle());
                pageTitles.put(url, view.getTitle());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Shows a non-cancelable dialog whose single OK button only dismisses it; a null
            // description is replaced by the unknown_browser_error string.
            AlertDialog.Builder builder = new AlertDialog.Builder(InappBrowserActivity.this);
            description = description == null ? getString(R.string.unknown_browser_error) : description;
            builder.setMessage(getString(R.string.browser_error, description))
                    .setCancelable(false)
                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // NOP
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            synchronized (urlStack) {
                if (urlStack.empty() || !urlStack.peek().equals(url)) {
                    urlStack.push(url);
                } else {
                    // if its already last url, do not change state.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
            runOnUiThread(new GoBackStateRunnable());
            return super.shouldOverrideUrlLoading(view, url);
        }

    }

    class GoBackStateRunnable implements Runnable {
        public void run() {
            goBackStateChanged(browserClient != null && browserClient.hasBackStack());
        }
    }


    /**
     * Returning true consumes the URL and skips the client's own handling of it.
     */
    public interface ExtraUrlHandler {
        public boolean handleUrlLoading( final WebView view, final String url);
    }

    public static class WebViewLinkHandlerWebClient extends P4PWebViewClient {
        protected String mTitle;
        protected boolean mZoomAllowed;
        protected ExtraUrlHandler mExtraUrlHandler;

        public WebViewLinkHandlerWebClient(String title, boolean extraZoomAllowed) {
            mTitle = title;
            mZoomAllowed = extraZoomAllowed;
        }

        public void setExtraUrlHandler(ExtraUrlHandler handler) {
            mExtraUrlHandler = handler;
        }

        /**
         * Checks in order: the ExtraUrlHandler, then P4PWebViewClient. After that, any URL
         * starting with http, which also matches https, is opened in the in-app browser with the
         * stored title and zoom setting, and is consumed. Other schemes return false, so the
         * WebView loads them itself. The current activity is preferred as the context, so openUrl
         * can use the slide-in transition without NEW_TASK; the WebView's own context is the
         * fallback.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            if (mExtraUrlHandler != null && mExtraUrlHandler.handleUrlLoading(view, url)) {
                return true;
            }

            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            } else if (url.startsWith("http")) {
                Context ctx = App.get().getCurrActivity();
                if (ctx == null) {
                    ctx = view.getContext();
                }
                openUrl(ctx, url, mTitle, mZoomAllowed);

                return true;
            } else {
                return false;
            }

        }

    }

    
    
}
