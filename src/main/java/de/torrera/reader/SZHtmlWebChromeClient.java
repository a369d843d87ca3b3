/*
 * Lets web page videos go fullscreen through the hosting HtmlActivity and restores the page view
 * when they stop. The client holds the activity weakly and the WebView strongly. onShowCustomView
 * hands the video container to the activity and routes the end of playback to onHideCustomView,
 * either through VideoView listeners or through an injected JavaScript "ended" handler.
 * onProgressChanged also hides page loading indicators and restores scroll positions once a page
 * is more than half loaded.
 */
package de.torrera.reader;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import de.torrera.HtmlActivity;

import java.lang.ref.WeakReference;

/**
 * A special [[WebChromeClient]] implementation for WebView that detects and manages videos. <br>
 * When the video starts, [[WebChromeClient.onShowCustomView(View, CustomViewCallback)]] is called
 * and the video is visible. <br>
 * When the video ends (or when the user dismiss the video), [[WebChromeClient.onHideCustomView]]
 * is called and the video is hidden away again.
 */
public class SZHtmlWebChromeClient extends WebChromeClient {

    /**
     * A weak reference keeps this client from holding a finished activity in memory; every
     * callback tolerates the activity being gone.
     */
    private WeakReference<HtmlActivity> activityRef;
    private WebView webView;

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onHideCustomView();
        }
    };
    /**
     * Returning false tells MediaPlayer the error was not handled, so it then calls the completion
     * listener. That hides the fullscreen view just as a normal end would.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }
    };

    SZHtmlWebChromeClient(@NonNull HtmlActivity activity, @NonNull WebView webView) {
        super();

        activityRef = new WeakReference<>(activity);
        this.webView = webView;
    }

    /**
     * Returns null when the reference is missing or the activity has been collected.
     */
    private HtmlActivity getActivity() {
        if ((activityRef == null) || (activityRef.get() == null)) {
            return null;
        }
        return activityRef.get();
    }

    /**
     * The 300 ms delay gives the WebView time to lay out its content before scrolling. The
     * invalidate and layout requests make the new position visible.
     */
    private void scrollWebViewDelayed(@NonNull final WebView view, final int offY) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.scrollTo(0, offY);
                view.invalidate();
                view.requestLayout();
            }
        }, 300);
    }

    @Override
    public void onHideCustomView() {
        HtmlActivity activity = getActivity();
        if (activity != null) {
            activity.onHideCustomView();
        }
    }

    /**
     * Ignores progress of 50 or less and WebViews not tagged with a page view holder. While the
     * holder's loading indicator is visible, the page's stored offset is applied and the indicator
     * is hidden, so this branch runs once per load. Later calls reapply mForcedOffsetY unless it
     * is -1. Example: at 60% with an offset of 800, the view scrolls to y 800 after 300 ms.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        final HtmlActivity activity = getActivity();

        if ((newProgress <= 50) || (!(view.getTag() instanceof SZPageViewHolder))) {
            return;
        }

        if (activity != null) {
            final SZPageViewHolder viewHolder = (SZPageViewHolder) view.getTag();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (viewHolder.mLoading.getVisibility() == View.VISIBLE) {
                            // The long offset is cast to int, and an offset of zero means no
                            // scroll.
                            long offY = activity.offsetForPage(viewHolder.mItem);

                            if (offY != 0) {
                                scrollWebViewDelayed(viewHolder.mWebView, (int) offY);
                            }

                            viewHolder.mLoading.setVisibility(View.INVISIBLE);
                        } else {
                            if (viewHolder.mForcedOffsetY != -1) {
                                scrollWebViewDelayed(viewHolder.mWebView, viewHolder.mForcedOffsetY);
                            }
                        }
                    }
                    catch (Throwable t) {}
                }
            });
        }
    }

    /**
     * The orientation request is dropped, and the call is handled like the two-argument form.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        final HtmlActivity activity = getActivity();

        // Only FrameLayout containers are handled, and only while the activity is still alive.
        if (!(view instanceof FrameLayout) || activity == null) {
            return;
        }

        activity.onShowCustomView(view, callback);

        FrameLayout contentView = (FrameLayout) view;
        View focusedChild = contentView.getFocusedChild();

        view.setBackgroundColor(Color.BLACK);

        // HTML5 video ContentEnabledVideoView is contained in a FrameLayout.
        // So go down one node.
        if (focusedChild instanceof VideoView) {
            VideoView videoView = (VideoView)focusedChild;
            videoView.setOnCompletionListener(completionListener);
            videoView.setOnErrorListener(errorListener);

        } else {
            // A SurfaceView child cannot take VideoView listeners, so, with JavaScript on, a
            // script adds an "ended" listener to the page's first video element. That listener
            // calls notifyVideoEnd on a _VideoEnabledWebView object. The _last variable keeps the
            // same element from getting a second listener.
            if ((webView != null) && (webView.getSettings().getJavaScriptEnabled()) && (focusedChild instanceof SurfaceView)) {
                String js = "javascript:" + "var _ytrp_html5_video_last;";
                js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                {
                    js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                    js += "function _ytrp_html5_video_ended() {";
                    {
                        js += "_VideoEnabledWebView.notifyVideoEnd();";
                    }
                    js += "}";
                    js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                }
                js += "}";

                webView.loadUrl(js);
            }
        }
    }
}
