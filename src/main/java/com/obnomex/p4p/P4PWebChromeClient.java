/*
 * Configures a WebView for JavaScript, pop-up windows, DOM and database storage and file access,
 * and installs itself as that WebView's chrome client. It hands fullscreen video views to an
 * ActivityCallback, and it arranges for onHideCustomView to fire when playback ends. For a
 * VideoView child it does this through MediaPlayer listeners; for a SurfaceView child it injects
 * JavaScript that calls the registered VideoEndBridge. Pop-up requests get a throwaway WebView.
 * That WebView's first navigation goes to App for a decision, or else to the activity's external
 * browser.
 */
package com.obnomex.p4p;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class P4PWebChromeClient extends WebChromeClient {

    /**
     * Implemented by the host screen, which is given the fullscreen view to show and is told when
     * to remove it.
     */
    public static interface ActivityCallback {

        void onHideCustomView();

        void onShowCustomView(final View view, final CustomViewCallback callback);

    }

    private final ActivityCallback activityCallback;
    private final WebView webView;

    /**
     * Goes through onHideCustomView rather than calling the activity directly, so there is one
     * path for leaving fullscreen.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mp) {
            onHideCustomView();
        }
    };
    /**
     * Returning false does not mark the error as handled here, so the player's default error
     * handling still applies.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            return false;
        }
    };

    @SuppressWarnings("deprecation")
    public P4PWebChromeClient(final ActivityCallback activityCallback, final WebView webView) {
        super();

        this.activityCallback = activityCallback;
        this.webView = webView;

        final WebSettings webSettings = webView.getSettings();

        // JavaScript must be on for the injected 'ended' listener: onShowCustomView checks this
        // setting before it injects.
        webSettings.setJavaScriptEnabled(true);

        // Both pop-up settings are needed for window.open in the page to reach onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(this);
        // This name must match the object the injected script calls in onShowCustomView.
        webView.addJavascriptInterface(new VideoEndBridge(), "_VideoEnabledWebView");

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Before KitKat the database location has to be set explicitly, here under the app's data
        // directory for its package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String databasePath = webView.getContext().getPackageName() + "/databases/";
            webSettings.setDatabasePath("/data/data/" + databasePath);
        }
        webSettings.setAllowFileAccess(true);

        // Only API 17 and above pass this check; the calls inside require that level.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
    }

    @Override
    public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {
        // This WebView is never added to a layout; it only receives the pop-up's first navigation
        // through the transport.
        final WebView newWindow = new WebView(view.getContext());
        newWindow.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // Dropping the client once a page starts means later loads in this view fall back
                // to default handling.
                view.setWebViewClient(null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // App gets the first say; when it returns true, nothing else happens to this URL.
                if (App.get().webViewShouldOverrideUrlLoadingForNewWindow(view, url)) {
                    return true;
                }

                // Only when the callback is a P4PActivity is the URL opened in the browser and the
                // temporary view torn down; otherwise the load is just swallowed.
                if (activityCallback instanceof P4PActivity) {
                    view.setWebViewClient(null);

                    // Tearing down is delayed 1000 ms and any error is ignored, so it does not run
                    // inside this callback.
                    newWindow.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                newWindow.stopLoading();
                                newWindow.destroy();
                            } catch (Throwable x) {
                            }
                        }
                    }, 1000);

                    ((P4PActivity) activityCallback).openUrlInBrowser(url);
                }

                // Always true, so the pop-up WebView itself never loads the URL.
                return true;
            }
        });
        // The message carries a WebViewTransport; setting the view and sending the message
        // completes the pop-up creation.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWindow);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onHideCustomView() {
        activityCallback.onHideCustomView();
    }

    /**
     * The orientation argument is ignored and the two-argument version does the work.
     */
    @Override
    public void onShowCustomView(final View view, final int requestedOrientation, final CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(final View view, final CustomViewCallback callback) {
        // Views that are not a FrameLayout are ignored, and the activity is not told about them.
        if (view instanceof FrameLayout) {
            activityCallback.onShowCustomView(view, callback);

            final FrameLayout frame = (FrameLayout) view;
            final View focusedChild = frame.getFocusedChild();

            // Opaque black behind the video.
            frame.setBackgroundColor(0xFF000000);

            if (focusedChild instanceof VideoView) {
                ((VideoView) focusedChild).setOnCompletionListener(completionListener);
                ((VideoView) focusedChild).setOnErrorListener(errorListener);
            } else if (webView != null && webView.getSettings().getJavaScriptEnabled() == true) {
                if (focusedChild instanceof SurfaceView) {
                    String js = "javascript:";

                    // The script keeps the last video element it hooked in a page global, which a
                    // bare var redeclaration does not reset. Injecting it again for the same first
                    // <video> element therefore adds no second 'ended' listener.
                    js += "var _ytrp_html5_video_last;";
                    js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                    js += "function _ytrp_html5_video_ended() {";
                    js += "_VideoEnabledWebView.notifyVideoEnd();"; // Must match the JavaScript interface name registered in the constructor
                    js += "}";
                    js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    js += "}";

                    // A javascript: URL runs the script in the page that is currently loaded.
                    webView.loadUrl(js);
                }
            }
        }
    }

    /**
     * Exposed to page script under the name registered in the constructor.
     */
    final class VideoEndBridge {
        @JavascriptInterface
        public void notifyVideoEnd() {
            // Bridge calls arrive off the main thread, so hiding the view is posted to the main
            // looper.
            final Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    P4PWebChromeClient.this.onHideCustomView();
                }
            });
        }
    }


}
