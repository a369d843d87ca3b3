/*
 * Shows the pages of an issue as a swipeable row of WebViews and rewrites each page's main HTML
 * before display. loadContentToView asks each page's holder to load its item, and the inner
 * SZHtmlWebViewClient then takes over. It fetches the document (sending a token header when one
 * exists, and retrying authentication on a 403), inserts scripts before "</head>", and shows the
 * bundled error.html when offline or when the main frame fails. The holder is stored as both the
 * page view's tag and its WebView's tag, which is how the client callbacks find the item.
 * mFontSizeLvl (levels clamped to 1..3 per structure) and mNetwork are shared by the constructor,
 * the HTML rewrite and the event handlers.
 */
package de.torrera.reader;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.BookmarkableItem;
import com.obnomex.uilib.RatePopup;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;

import de.torrera.HtmlActivity;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.gui.SZWebView;
import de.torrera.model.bookmarks.SZBookmarkItem;
import de.torrera.model.bookmarks.SZBookmarkableItem;
import de.torrera.model.reader.SZHtmlAd;
import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlBaseItem;
import de.torrera.model.reader.SZHtmlItem;
import de.torrera.model.reader.SZHtmlPage;
import de.torrera.model.tracking.c1sdk.C1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself in the constructor for "EV_FONT_SIZE_CHANGED" and
 * "evNetworkMonitorStatusUpdate". Per-page bookmark, share and font queries are answered from
 * mPages.
 */
public class SZHtmlPagerAdapter extends WebViewBasePagerAdapter implements EvReceiver {

    /**
     * When a container item is given, it sits at index 0 and again at the last index. For example,
     * three articles give [C, a1, a2, a3, C], size 5.
     */
    private List<SZHtmlItem> mPages;
    private SZHtmlItem mContainerItem;
    /**
     * The last item sent to screen tracking. setPrimaryItem stops early when the same item becomes
     * primary again, so repeated primary calls track it only once.
     */
    private SZHtmlItem lastGAitem = null;
    /**
     * One client instance is shared by every WebView that createAndConfigureView builds for this
     * adapter.
     */
    protected SZHtmlWebViewClient mWebViewClient;
    /**
     * Maps a structure string to a font level in 1..3. modifyHtmlResponse reads it from WebView
     * request threads, so later reads and writes lock on the map itself.
     */
    protected HashMap<String, Integer> mFontSizeLvl = new HashMap<String, Integer>();
    /**
     * Snapshot of the active network kind. NONE makes the adapter inject offline placeholders
     * after page load and on status updates.
     */
    protected NetworkMonitor.NETWORK mNetwork;

    /**
     * A non-static inner class, so it reaches the adapter's activity, font cache and network
     * state. It registers for SSO state changes so the token cookie follows logins and logouts.
     */
    public class SZHtmlWebViewClient extends WebViewClient implements EvReceiver {

        public SZHtmlWebViewClient(Context context) {
            // The cookie is set before any page can load, so the first requests already carry the
            // current token.
            updateTokenCookie(context);

            EV.register("evSSOStateChanged", this);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
            // This flag is read by the spinner runnable below and by shouldOverrideUrlLoading.
            // onPageFinished clears it.
            view.setTag(R.id.htmlIsLoadingTagId, true);

            // Only WebViews made by createAndConfigureView carry a holder as their plain tag.
            // Other views skip the holder work but still get the loading event posted.
            if (view.getTag() instanceof SZPageViewHolder) {
                final SZPageViewHolder holder = (SZPageViewHolder) view.getTag();
                holder.onPageStarted(view.getOriginalUrl(), url);
                getHtmlActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The spinner appears only while the view is still loading and no
                            // error marker is set. onReceivedError sets that marker, so loading
                            // error.html shows no spinner. If the loading tag is missing, the
                            // unboxing throws and the catch ignores it.
                            if ((Boolean) holder.mWebView.getTag(R.id.htmlIsLoadingTagId) && holder.mWebView.getTag(R.id.htmlWasNotReadyToLoadTagId) == null) {
                                holder.mLoading.setVisibility(View.VISIBLE);
                            }
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            EV.post("eventWebViewLoadingStarted", view);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Cleared first, so the runnables posted below and any later link click see the page
            // as finished.
            view.setTag(R.id.htmlIsLoadingTagId, false);

            if (view.getTag() instanceof SZPageViewHolder) {
                final SZPageViewHolder holder = (SZPageViewHolder) view.getTag();
                holder.onPageFinished(view.getOriginalUrl(), url);

                getHtmlActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A nonzero stored offset wins only while the spinner is still visible.
                        // That visibility is checked here, before the spinner is hidden a few
                        // lines below. Otherwise a forced offset is applied, where -1 means none.
                        long position = getHtmlActivity().offsetForPage(holder.mItem);
                        if (position != 0 && holder.mLoading.getVisibility() == View.VISIBLE) {
                            jumpToY(holder.mWebView, (int) position);
                        } else if (holder.mForcedOffsetY != -1) {
                            jumpToY(holder.mWebView, holder.mForcedOffsetY);
                        }

                        try {
                            // The show script runs only for the holder marked visible. Off-screen
                            // pages stay as loaded.
                            holder.mLoading.setVisibility(View.INVISIBLE);
                            if (holder.visible) {
                                holder.mWebView.loadUrl(SZWebView.getShowScript());
                            }
                        } catch (Throwable t) {
                        }
                    }
                });
                // A second forced jump runs 500 ms later, on top of jumpToY's own 300 ms delay, so
                // it lands about 800 ms after finish. It checks mForcedOffsetY again in case it
                // was reset to -1 in the meantime.
                if (holder.mForcedOffsetY != -1) {
                    holder.mWebView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (holder.mForcedOffsetY != -1) {
                                jumpToY(holder.mWebView, holder.mForcedOffsetY);
                            }
                        }
                    }, 500L);
                }
                EV.post("eventWebViewLoadingFinished", view);
                // The offline placeholders change the DOM, so they can only be injected once the
                // document has loaded.
                setupPageOnLoaded(view, holder.mItem);
            }
            // The superclass is called for every view, with or without a holder.
            super.onPageFinished(view, url);
        }

        /**
         * When a section page links to one of its own articles, a new adapter is pushed with the
         * page as container. For example, page P with articles [a, b, c] and a URL ending in b's
         * path gives [P, a, b, c, P], and the pager opens at index 2.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (view.getTag() instanceof SZPageViewHolder) {
                SZHtmlItem item = ((SZPageViewHolder) view.getTag()).mItem;
                if (item instanceof SZHtmlPage) {
                    SZHtmlPage page = (SZHtmlPage) item;
                    for (int i = 0; i < page.getArticles().size(); i++) {
                        SZHtmlItem article = page.getArticles().get(i);
                        // Custom-view articles are skipped. The suffix match lets both absolute
                        // and relative forms of a content path hit.
                        if (!article.isCustomView() && url.endsWith(article.getContentPath())) {
                            SZHtmlPagerAdapter adapter = new SZHtmlPagerAdapter(getHtmlInterface(), page, page.getArticles());
                            getHtmlActivity().pushPagerAdapter(adapter, adapter.getPageIdx(article));
                            return true;
                        }
                    }
                }

                // Reads the flag set by onPageStarted or loadContentToView. handleUrl gets true
                // only once the page has finished loading.
                final boolean loading = (boolean) view.getTag(R.id.htmlIsLoadingTagId);
                if (getHtmlActivity().handleUrl(url, item, !loading)) {
                    return true;
                }
            }

            // otherwise allow the webview to load the resource
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Main-frame errors are forwarded to the older overload. Subresource failures, such as a
         * missing image, leave the page as it is.
         */
        @TargetApi(23)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription()
                    .toString(), request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int code, final String description, final String failingUrl) {
            super.onReceivedError(view, code, description, failingUrl);

            if (view.getTag() instanceof SZPageViewHolder) {
                final SZPageViewHolder holder = (SZPageViewHolder) view.getTag();
                // Records the item on the WebView as an error marker. loadContentToView clears it
                // before the next real load, and onPageStarted checks it to keep the spinner
                // hidden.
                view.setTag(R.id.htmlWasNotReadyToLoadTagId, holder.mItem);
                getHtmlActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Done on the UI thread, because loadUrl and view changes are not allowed
                        // from callback threads.
                        view.loadUrl("file:///android_asset/error.html");
                        holder.mLoading.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

        /**
         * When there is no response, the status passed on is 0. A non-HTML error, such as a failed
         * stylesheet, only reaches the superclass.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // The bundled error page replaces a main-frame document only for HTML responses, or
            // when there is no response at all.
            if (errorResponse == null || (errorResponse.getMimeType() != null && errorResponse.getMimeType().contains("html"))) {
                String message = "onReceivedHttpError " + request.getUrl().toString();
                if (request.isForMainFrame()) {
                    onReceivedError(view, errorResponse != null ? errorResponse.getStatusCode() : 0, message, request.getUrl().toString());
                }
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * Older entry point, kept for platforms below API 21. The request overload below does the
         * same work, and both can run off the UI thread.
         */
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            try {
                if (url != null && view.getTag() instanceof SZPageViewHolder) {
                    Uri requestUri = Uri.parse(url);
                    Uri.parse(C.get.BASE_URL);
                    // Only the document whose URL ends with the holder item's content path is
                    // rewritten. Scripts, images and other resources pass through.
                    if (url.endsWith(((SZPageViewHolder) view.getTag()).mItem.getContentPath())) {
                        WebResourceResponse modifiedHtml = modifyHtmlResponse(view, requestUri);
                        if (modifiedHtml != null) {
                            return modifiedHtml;
                        }
                    }

                    // While offline, every http or https request, including subresources, is
                    // answered with the bundled error.html.
                    if (url.startsWith("http")) {
                        if (!NetworkMonitor.get().isNetworkActive()) {
                            return new WebResourceResponse("text/html", "utf-8", getHtmlActivity().getAssets().open("error.html"));
                        }
                    }
                }
            } catch(Throwable t) {
            }
            // Any exception here, including a missing asset or a failed rewrite, falls back to the
            // WebView's default loading.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(21)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
            try {
                // On API 21 and above, WebView calls this overload. It mirrors the string version,
                // using the Uri from the request.
                if (Build.VERSION.SDK_INT >= 21 && request != null && request.getUrl() != null && view.getTag() instanceof SZPageViewHolder) {
                    Uri requestUri = request.getUrl();
                    Uri.parse(C.get.BASE_URL);
                    if (request.getUrl().toString().endsWith(((SZPageViewHolder) view.getTag()).mItem.getContentPath())) {
                        WebResourceResponse modifiedHtml = modifyHtmlResponse(view, requestUri);
                        if (modifiedHtml != null) {
                            return modifiedHtml;
                        }
                    }

                    // A scheme starting with "http" covers both http and https. Other schemes are
                    // never replaced while offline.
                    if (request.getUrl().getScheme() != null && request.getUrl().getScheme().startsWith("http")) {
                        if (!NetworkMonitor.get().isNetworkActive()) {
                            return new WebResourceResponse("text/html", "utf-8", getHtmlActivity().getAssets().open("error.html"));
                        }
                    }
                }
            } catch (Throwable t) {
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Returns null when no content could be obtained, and the caller then lets the WebView
         * load the URL itself. The MIME type comes from the file extension: a path ending in
         * ".html" gives "text/html", and an unknown extension gives null.
         */
        private WebResourceResponse modifyHtmlResponse(WebView view, Uri request) throws IOException {
            String extension = MimeTypeMap.getFileExtensionFromUrl(request.toString());
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            InputStream is = null;
            String output = null;

            try {
                // Local documents are read straight from disk, with no network or token handling.
                if (request.getScheme() != null && request.getScheme().equalsIgnoreCase("file")) {
                    is = new FileInputStream(request.getPath());
                } else {
                    String url = request.toString();

                    // The token path runs only when an SSO object exists and its token is
                    // non-empty.
                    if (App.get().sso() != null) {
                        String token = App.get().sso().getToken();
                        if (token != null && token.length() > 0) {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("token", token);

                            // An invalid token is refreshed before the first request.
                            // retryAuthenticate receives the same headers map that is sent
                            // afterwards, so any "token" entry it writes goes out with the
                            // request.
                            if (!App.get().sso().isTokenValid()) {
                                try {
                                    Platform.retryAuthenticate(headers);
                                    if (headers.containsKey("token")) {
                                        token = headers.get("token");
                                    }
                                } catch (Throwable t) {
                                }
                            }

                            HttpHelper.Response<String> response = HttpHelper.RequestGetWithHeaders(url, headers);
                            if (response.httpOK()) {
                                output = response.getContent();
                            } else if (response.getHttpCode() == 403) {
                                try {
                                    Platform.retryAuthenticate(headers);
                                    if (headers.containsKey("token")) {
                                        token = headers.get("token");
                                    }
                                    response = HttpHelper.RequestGetWithHeaders(url, headers);
                                    if (response.httpOK()) {
                                        output = response.getContent();
                                    }
                                } catch (Throwable t) {
                                    return null;
                                }
                            }
                        }
                    }

                    // Falls back to a plain GET without headers when the token path produced
                    // nothing: no SSO, an empty token, or a non-OK reply.
                    if (output == null) {
                        HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
                        if (response.httpOK()) {
                            output = response.getContent();
                        }
                    }

                    // Last resort: the raw stream from java.net.URL, which is read and decoded
                    // below.
                    if (output == null) {
                        is = new URL(url).openStream();
                    }
                }
            } catch (Throwable t) {
            }

            // The stream is read fully through a 1 KiB buffer and decoded as UTF-8. The finally
            // block closes it even when reading throws, and that IOException reaches the caller's
            // catch.
            if (is != null) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    output = new String(baos.toString("UTF-8"));
                } finally {
                    is.close();
                }
            }
            // Scripts are added in this order: swipe, font (only when the item has a structure),
            // network, tracking, AV tracking. String.replace puts them before every literal
            // "</head>". A document without one passes through unchanged, with no scripts.
            if (output != null) {
                String script = SZWebView.getSwipableScript();
                if (view.getTag() instanceof SZPageViewHolder) {
                    final SZPageViewHolder holder = (SZPageViewHolder) view.getTag();
                    if (holder.mItem != null && holder.mItem.getStructure() != null) {
                        String structure = holder.mItem.getStructure();
                        int fontSizeZoomLevel;
                        // The first time a structure is seen, its level is read from settings,
                        // clamped and cached. A setting of 5 becomes 3, and 0 becomes 1.
                        synchronized (mFontSizeLvl) {
                            if (mFontSizeLvl.containsKey(structure)) {
                                fontSizeZoomLevel = mFontSizeLvl.get(structure);
                            } else {
                                fontSizeZoomLevel = SZApp.get().getSettingTextSize(structure);
                                if (fontSizeZoomLevel < 1) {
                                    fontSizeZoomLevel = 1;
                                }
                                if (fontSizeZoomLevel > 3) {
                                    fontSizeZoomLevel = 3;
                                }
                                mFontSizeLvl.put(structure, fontSizeZoomLevel);
                            }
                        }
                        script += SZWebView.getFontScript(fontSizeZoomLevel);
                    }
                }
                script += SZWebView.getNetworkScript();
                script += SZWebView.getTrackingScript();
                script += SZWebView.getAVTrackingScript();
                output = output.replace("</head>", script + "</head>");
                // The text is always re-encoded as UTF-8 and labelled "utf-8", whatever charset
                // the source used.
                return new WebResourceResponse(mime, "utf-8", new ByteArrayInputStream(output.getBytes("utf-8")));
            }

            return null;
        }

        /**
         * Consumes only the SSO event, so that the cookie is rewritten with the new token.
         */
        @Override
        public boolean uiEvent(String id, Object arg) {
            if (id.equals("evSSOStateChanged")) {
                updateTokenCookie(getHtmlActivity());
                return true;
            }
            return false;
        }

        /**
         * Acts only when the token is non-empty. All session cookies are dropped first, then
         * "szdigitalToken" is set for the host of BASE_URL and synced. An empty token leaves
         * existing cookies as they are.
         */
        private void updateTokenCookie(Context context) {
            String token = App.get().sso().getToken();
            // createInstance must run before CookieSyncManager.getInstance() below, which needs an
            // existing instance on older platforms.
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();

            if (token != null && token.length() > 0) {
                cookieManager.removeSessionCookie();
                Uri uri = Uri.parse(C.get.BASE_URL);
                String cookieString = "szdigitalToken=" + token + "; domain=" + uri.getHost();
                cookieManager.setCookie(uri.getHost(), cookieString);
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    /**
     * Every UI-thread post, offset lookup and navigation call in this adapter goes through this
     * cast activity.
     */
    private HtmlActivity getHtmlActivity() {
        return (HtmlActivity)getHtmlInterface().getHtmlReaderActivity();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the pager. A null
     * list with a container gives [C, C].
     */
    public SZHtmlPagerAdapter(HtmlInterface controller, SZHtmlItem containerItem, List<SZHtmlItem> pages) {
        super(controller, false);
        mContainerItem = containerItem;
        mPages = new ArrayList<SZHtmlItem>();
        if (pages != null) {
            mPages.addAll(pages);
        }
        if (mContainerItem != null) {
            // The container is added at index 0 and then at the end, so both edges of the pager
            // hold it.
            mPages.add(0, mContainerItem);
            mPages.add(mContainerItem);
        }

        // The activity must already be reachable through the controller, because the client's
        // constructor sets the cookie with it.
        mWebViewClient = new SZHtmlWebViewClient(getHtmlActivity());

        // The container's own structure overrides the issue structure. The level is seeded here,
        // so getFontSizeAdjustCurrLvl has a value before any page has loaded.
        String structure = getHtmlActivity().getIssueStructure();
        if (mContainerItem != null && mContainerItem.getStructure() != null) {
            structure = mContainerItem.getStructure();
        }

        if (structure != null) {
            int fontSizeZoomLevel = SZApp.get().getSettingTextSize(structure);
            if (fontSizeZoomLevel < 1) {
                fontSizeZoomLevel = 1;
            }
            if (fontSizeZoomLevel > 3) {
                fontSizeZoomLevel = 3;
            }
            mFontSizeLvl.put(structure, fontSizeZoomLevel);
        }

        // Registration comes after the fields are set, so the event handlers never see a
        // half-built adapter.
        EV.register("EV_FONT_SIZE_CHANGED", this);
        EV.register("evNetworkMonitorStatusUpdate", this);
        mNetwork = NetworkMonitor.get().getActiveNetwork();
    }

    @Override
    public BaseHtmlInterface getHtmlInterface() {
        return (BaseHtmlInterface)super.getHtmlInterface();
    }

    /**
     * Prepares the holder, then loads. It clears the error marker, marks the view as loading,
     * shows the spinner on the UI thread, resumes the WebView in case it was paused, stops any
     * earlier load, and resets back history.
     */
    @Override
    protected void loadContentToView(View view, int pageIdx) {
        final SZHtmlItem item = mPages.get(pageIdx);
        final SZPageViewHolder holder = (SZPageViewHolder) view.getTag();
        holder.mWebView.setTag(R.id.htmlWasNotReadyToLoadTagId, null);
        holder.mWebView.setTag(R.id.htmlIsLoadingTagId, true);
        getHtmlActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    holder.mLoading.setVisibility(View.VISIBLE);
                } catch (Throwable t) {
                }
            }
        });
        holder.mWebView.onResume();
        holder.mWebView.stopLoading();
        holder.resetGoBack();

        // Runs last, so the loading flag and cleared marker are already in place when
        // onPageStarted fires.
        holder.loadContent(item);
    }

    /**
     * ViewPager calls this often, with the same object again and again. Tracking is therefore
     * guarded by lastGAitem, while the hand-over to the activity happens on every call.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, final int position, final Object object) {
        super.setPrimaryItem(container, position, object);

        if (object != null && object instanceof View) {
            View view = (View)object;

            if (view.getTag() != null && view.getTag() instanceof SZPageViewHolder) {
                final SZPageViewHolder holder = (SZPageViewHolder) view.getTag();

                // hand over the webview to the activity
                final WebView wv = holder.mWebView;
                // The current item is read before postWebViewChanged is called, and the scroll
                // check compares against this value.
                SZHtmlItem oldItem = ((HtmlActivity)getHtmlInterface().getHtmlReaderActivity()).getCurrentItem();
                ((HtmlActivity)getHtmlInterface().getHtmlReaderActivity()).postWebViewChanged(wv, holder.mItem);
                if (HtmlActivity.FIX_FOR_SCROLLING_TO_LAST_POSTION) {
                    if (oldItem == null || !oldItem.equals(holder.mItem)) {
                        final long offset = getHtmlActivity().offsetForPage(holder.mItem);
                        // Jumps only when the stored offset differs from the present scroll
                        // position, so an unchanged page does not flicker.
                        if (offset != wv.getScrollY()) {
                            jumpToY(wv, (int) offset);
                        }
                    }
                }

                if (holder.mItem != null) {
                    // The same item as last time returns here, which skips both the screen
                    // tracking and the C1 event.
                    if (lastGAitem != null && lastGAitem.equals(holder.mItem)) {
                        return;
                    }
                    if (holder.mItem instanceof SZHtmlArticle) {
                        // Each item kind has its own screen name. A title page is checked before
                        // the general page case. Other types are not screen-tracked, but they
                        // still become lastGAitem.
                        SZApp.get().getGA().trackScreen(getHtmlInterface().getHtmlReaderActivity(), "ausgabe_artikel", getClass()
                                .getName());
                    } else if (holder.mItem instanceof SZHtmlAd) {
                        SZApp.get().getGA().trackScreen(getHtmlInterface().getHtmlReaderActivity(), "ausgabe_werbung", getClass()
                                .getName());
                    } else if (holder.mItem instanceof SZHtmlPage && holder.mItem.isTitlePage()) {
                        SZApp.get().getGA().trackScreen(getHtmlInterface().getHtmlReaderActivity(), "ausgabe_titelseite", getClass()
                                .getName());
                    } else if (holder.mItem instanceof SZHtmlPage) {
                        SZApp.get().getGA().trackScreen(getHtmlInterface().getHtmlReaderActivity(), "ausgabe_ressortseite", getClass()
                                .getName());
                    }
                    lastGAitem = holder.mItem;
                    if (holder.mItem instanceof SZHtmlBaseItem) {
                        C1.get().trackEvent((SZHtmlBaseItem) holder.mItem);
                    }
                }
                // Skips the fallback below, which is only for objects without a holder.
                return;

            }
        }

        // allow the activity to become webviewless
        WebView wv = findWebView(getCurrentView());
        ((HtmlActivity)getHtmlInterface().getHtmlReaderActivity()).postWebViewChanged(wv, null);
    }

    /**
     * In-page WebView history is used first. A false result leaves the back press to the caller.
     */
    public boolean onBackPressed() {
        View currentView = getCurrentView();
        if (currentView != null && currentView.getTag() != null && currentView.getTag() instanceof SZPageViewHolder) {
            SZPageViewHolder holder = (SZPageViewHolder)currentView.getTag();
            if (holder.canGoBack()) {
                holder.goBack();
                return true;
            }
        }
        return false;
    }

    /**
     * Every page view gets a fresh holder that wraps the shared client.
     */
    @Override
    protected View createAndConfigureView(ViewGroup container) {
        View result;

        LayoutInflater vi = LayoutInflater.from(container.getContext());
        result = vi.inflate(R.layout.html_reader_page, container, false);

        SZPageViewHolder holder = new SZPageViewHolder(getHtmlActivity(), result, mWebViewClient);
        result.setTag(holder);
        // The WebView carries the holder as its plain tag. Each client callback relies on this to
        // find the item.
        holder.mWebView.setTag(holder);

        return result;
    }

    @Override
    public int getPageCount() {
        return mPages.size();
    }

    /**
     * indexOf returns the first match, so the container item always gives 0, never the last index.
     */
    public int getPageIdx(SZHtmlItem item) {
        return item != null ? mPages.indexOf(item) : -1;
    }

    /*
     * Returns the index of the page whose content path equals the given path, or -1.
     */
    public int findPageByPath(String path) {
        for (int i = 0; i < getPageCount(); i++) {
            SZHtmlItem item = getItem(i);
            // Uses an exact match, unlike the suffix match in shouldOverrideUrlLoading. Items with
            // a null path never match, and neither does a null path argument.
            if (item.getContentPath() != null && item.getContentPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An index out of range gives null instead of an exception. The bookmark and share checks rely
     * on this.
     */
    public SZHtmlItem getItem(int idx) {
        try {
            return mPages.get(idx);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Gives null when no page is current or the index is out of range.
     */
    public SZHtmlItem getCurrentItem() {
        try {
            return mPages.get(getCurrPageIdx());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Non-view objects, and views whose item is no longer in mPages, get POSITION_NONE so
     * ViewPager drops them. Other views keep the index of their item.
     */
    @Override
    public int getItemPosition(Object object) {
        int pos = POSITION_NONE;
        if (!(object instanceof View)) {
            return pos;
        }

        View view = (View) object;
        if (view.getTag() instanceof SZPageViewHolder) {
            SZPageViewHolder holder = (SZPageViewHolder)view.getTag();
            pos = mPages.indexOf(holder.mItem);
            return pos >= 0 ? pos : POSITION_NONE;
        }
        return pos;
    }

    public boolean isParentItem(SZHtmlItem item) {
        return item != null && mContainerItem != null && item.equals(mContainerItem);
    }

    @Override
    public boolean isCustomItem(View view, int pageIdx) {
        // With no view, the item itself decides. With a view, any view without a holder tag counts
        // as custom.
        return view == null ? mPages.get(pageIdx).isCustomView() : !(view.getTag() instanceof SZPageViewHolder);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);

        // When scrolling comes to rest on either copy of the container item, the activity
        // navigates to it. Each idle state also counts as an interaction for the rating popup.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            SZHtmlItem item = getCurrentItem();
            if (isParentItem(item)) {
                getHtmlActivity().gotoItem(item);
            }
            RatePopup.onUserInteraction(getHtmlActivity());
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Posts the newly selected item. The position comes from ViewPager and must be inside
        // mPages.
        EV.post("htmlReaderItemSelected", mPages.get(position));
    }


    /*
     * UI event handling
     */
    @Override
    public boolean uiEvent(String id, Object arg) {
        if (mPager == null) {
            return false;
        }

        // Updates mNetwork first, because setupPageOnLoaded reads it for pages that load later.
        // Going back online restores nothing here. Only a reload removes the placeholders.
        if (id.equals("evNetworkMonitorStatusUpdate")) {
            mNetwork = NetworkMonitor.get().getActiveNetwork();
            requestOpForVisibleViews(new ViewOp() {
                @Override
                public void doFor(VisibleView visibleView, boolean previouslyVisible) {
                    try {
                        SZPageViewHolder holder = (SZPageViewHolder)visibleView.getView().getTag();

                        if (mNetwork == NetworkMonitor.NETWORK.NONE) {
                            // Builds the same jQuery script as setupPageOnLoaded. It fills http
                            // iframes with an offline box, overlays http videos, and replaces http
                            // audio with a static box. Script errors inside the page never reach
                            // Java.
                            StringBuilder builder = new StringBuilder();
                            builder.append("javascript:");
                            builder.append("$('iframe[src*=http]').contents().find('html').html('");
                            builder.append("<html><head>\n");
                            builder.append("<style type=\"text/css\">\n");
                            builder.append("\t@font-face { font-family: HeaderFont; src: url(\"file:///android_asset/fonts/SZoSerif-BoldItal.otf\") }\n");
                            builder.append("\t@font-face { font-family: TextFont; src: url(\"file:///android_asset/fonts/SZSansDigital-Regular.otf\") }\n");
                            builder.append("\tbody,html {width:100%; height:100%; background-color:#ffffff; }\n");
                            builder.append("\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; width:100%; height:100%; -webkit-box-sizing: border-box; -moz-box-sizing: border-box; box-sizing: border-box; background: #fff; border: 1px solid #666; text-align: center; }\n");
                            builder.append("\t.offline-box__title { margin: 0 0 .5em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; font-family: HeaderFont, serif; }\n");
                            builder.append("\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; font-family: TextFont, sans; }\n");
                            builder.append("</style>");
                            builder.append("</head><body>\n");
                            builder.append("<div class=\"offline-box\">\n");
                            builder.append("\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n");
                            builder.append("\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n");
                            builder.append("</div>");
                            builder.append("</body></html>');\n");
                            builder.append("$('video').parent().css('position', 'relative');\n");
                            builder.append("$('video source[src*=http]').parent().after('\n");
                            builder.append("<style type=\"text/css\">\n");
                            builder.append("\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n");
                            builder.append("\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n");
                            builder.append("\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n");
                            builder.append("</style>\n");
                            builder.append("<div class=\"offline-box\">\n");
                            builder.append("\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n");
                            builder.append("\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n");
                            builder.append("</div>');\n");
                            builder.append("$('video [src*=http]').after('\n");
                            builder.append("<style type=\"text/css\">\n");
                            builder.append("\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n");
                            builder.append("\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n");
                            builder.append("\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n");
                            builder.append("</style>\n");
                            builder.append("<div class=\"offline-box\">\n");
                            builder.append("\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n");
                            builder.append("\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n");
                            builder.append("</div>');\n");
                            builder.append("$('audio source[src*=http]').parent().replaceWith('\n");
                            builder.append("<style type=\"text/css\">\n");
                            builder.append("\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; padding: 20px 10px; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n");
                            builder.append("\t.offline-box--static { position: static; }\n");
                            builder.append("\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n");
                            builder.append("\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n");
                            builder.append("</style>\n");
                            builder.append("<div class=\"offline-box offline-box--static\">\n");
                            builder.append("\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n");
                            builder.append("\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n");
                            builder.append("</div>');\n");
                            builder.append("$('audio[src*=http]').replaceWith('\n");
                            builder.append("<style type=\"text/css\">\n");
                            builder.append("\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; padding: 20px 10px; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n");
                            builder.append("\t.offline-box--static { position: static; }\n");
                            builder.append("\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n");
                            builder.append("\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n");
                            builder.append("</style>\n");
                            builder.append("<div class=\"offline-box offline-box--static\">\n");
                            builder.append("\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n");
                            builder.append("\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n");
                            builder.append("</div>');");

                            // A javascript: URL runs in the page already loaded, without
                            // navigating away.
                            holder.mWebView.loadUrl(builder.toString());
                        }
                    } catch (Throwable t) {
                    }
                }
            });
            return true;
        } else if (id.equals("EV_FONT_SIZE_CHANGED")) {
            if (arg != null && arg instanceof String) {
                final String structure = (String)arg;
                int fontSizeZoomLevel = SZApp.get().getSettingTextSize(structure);
                int oldLvl;
                synchronized (mFontSizeLvl) {
                    // A structure that was never cached gives -1, so its first change always goes
                    // through.
                    oldLvl = mFontSizeLvl.containsKey(structure) ? mFontSizeLvl.get(structure) : -1;
                }
                if (fontSizeZoomLevel != oldLvl) {
                    if (fontSizeZoomLevel < 1) {
                        fontSizeZoomLevel = 1;
                    }
                    if (fontSizeZoomLevel > 3) {
                        fontSizeZoomLevel = 3;
                    }
                    synchronized (mFontSizeLvl) {
                        mFontSizeLvl.put(structure, fontSizeZoomLevel);
                    }
                    final int fontSizeZoomLevelFinal = fontSizeZoomLevel;
                    requestOpForVisibleViews(new ViewOp() {
                        @Override
                        public void doFor(VisibleView visibleView, boolean previouslyVisible) {
                            try {
                                SZPageViewHolder holder = (SZPageViewHolder)visibleView.getView().getTag();
                                // Only visible pages of the same structure get setFontSize, with
                                // the comparison ignoring case. Pages loaded later pick up the
                                // level from the cache in modifyHtmlResponse.
                                if (holder.mItem != null && holder.mItem.getStructure() != null && holder.mItem.getStructure().equalsIgnoreCase(structure)) {
                                    holder.mWebView.loadUrl("javascript:" + String.format("setFontSize(%1$d);\n", fontSizeZoomLevelFinal));
                                }
                            } catch (Throwable t) {
                            }
                        }
                    });
                }
                // Consumed only when the argument is a String. Any other argument falls through to
                // false.
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls 300 ms after posting, giving layout time to settle after load. invalidate and
     * requestLayout then force a redraw at the new offset.
     */
    private void jumpToY(@NonNull final WebView webView, final int y) {
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.scrollTo(0, y);
                webView.invalidate();
                webView.requestLayout();
            }
        }, 300L);
    }

    private void setupPageOnLoaded(WebView view, SZHtmlItem holderItem) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");

        // Does nothing while a network is active. When offline, it injects the same placeholder
        // markup as the network event handler.
        if (mNetwork == NetworkMonitor.NETWORK.NONE) {
            builder.append("$('iframe[src*=http]').contents().find('html').html('<html><head>\n");
            builder.append("<style type=\"text/css\">\n");
            builder.append("\t@font-face { font-family: HeaderFont; src: url(\"file:///android_asset/fonts/SZoSerif-BoldItal.otf\") }\n");
            builder.append("\t@font-face { font-family: TextFont; src: url(\"file:///android_asset/fonts/SZSansDigital-Regular.otf\") }\n");
            builder.append("\tbody,html {width:100%; height:100%; background-color:#ffffff; }\n");
            builder.append("\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; width:100%; height:100%; -webkit-box-sizing: border-box; -moz-box-sizing: border-box; box-sizing: border-box; background: #fff; border: 1px solid #666; text-align: center; }\n");
            builder.append("\t.offline-box__title { margin: 0 0 .5em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; font-family: HeaderFont, serif; }\n");
            builder.append("\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; font-family: TextFont, sans; }\n");
            builder.append("</style>");
            builder.append("</head><body>\n");
            builder.append("<div class=\"offline-box\">\n");
            builder.append("\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n");
            builder.append("\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n");
            builder.append("</div></body></html>');\n");
            builder.append("$('video').parent().css('position', 'relative');\n");
            builder.append("$('video source[src*=http]').parent().after('\n");
            builder.append("<style type=\"text/css\">\n");
            builder.append("\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n");
            builder.append("\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n");
            builder.append("\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n");
            builder.append("</style>\n");
            builder.append("<div class=\"offline-box\">\n");
            builder.append("\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n");
            builder.append("\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n");
            builder.append("</div>');\n");
            builder.append("$('video [src*=http]').after('\n");
            builder.append("<style type=\"text/css\">\n");
            builder.append("\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n");
            builder.append("\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n");
            builder.append("\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n");
            builder.append("</style>\n");
            builder.append("<div class=\"offline-box\">\n");
            builder.append("\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n");
            builder.append("\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n");
            builder.append("</div>');\n");
            builder.append("$('audio source[src*=http]').parent().replaceWith('\n");
            builder.append("<style type=\"text/css\">\n");
            builder.append("\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; padding: 20px 10px; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n");
            builder.append("\t.offline-box--static { position: static; }\n");
            builder.append("\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n");
            builder.append("\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n");
            builder.append("</style>\n");
            builder.append("<div class=\"offline-box offline-box--static\">\n");
            builder.append("\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n");
            builder.append("\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n");
            builder.append("</div>');\n");
            builder.append("$('audio[src*=http]').replaceWith('\n");
            builder.append("<style type=\"text/css\">\n");
            builder.append("\t.offline-box { display: flex; flex-direction: column; justify-content: center; align-items: center; position: absolute; left:0; top: 0; width: 100%; height: 100%; padding: 20px 10px; z-index: 3; background: #fff; border: 1px solid #666; text-align: center; }\n");
            builder.append("\t.offline-box--static { position: static; }\n");
            builder.append("\t.offline-box__title { margin: 0 0 .667em 0; font-size:1.45em; font-weight: 500; line-height:1.1; color: #2D3145; }\n");
            builder.append("\t.offline-box__text { margin: 0 !important; font-size: 1.05em; line-height: 1.20; color: #71737F; }\n");
            builder.append("</style>\n");
            builder.append("<div class=\"offline-box offline-box--static\">\n");
            builder.append("\t<h1 class=\"offline-box__title\">Verbindungsprobleme</h1>\n");
            builder.append("\t<p class=\"offline-box__text\">Die App benötigt Verbindung zum Internet, um Inhalte zu laden. Bitte aktivieren Sie WLAN oder die mobile Datennutzung.</p>\n");
            builder.append("</div>');");

            // Runs in the just-loaded page, so no new navigation starts.
            view.loadUrl(builder.toString());
        }
    }

    /**
     * Articles are wrapped with the issue date before lookup, so the stored identity includes that
     * date. Other bookmarkable items are looked up as they are.
     */
    @Override
    public boolean isBookmarked(int pageIdx) {
        SZHtmlItem item = getItem(pageIdx);
        if (item instanceof SZHtmlArticle) {
            SZBookmarkableItem bookmarkableItem = new SZBookmarkableItem((SZHtmlArticle)item, getHtmlInterface().getIssueDate());
            return App.get().bookmarks().containsItem(bookmarkableItem);
        }
        if (item instanceof BookmarkableItem) {
            return App.get().bookmarks().containsItem((BookmarkableItem)item);
        }
        return false;
    }

    @Override
    public boolean bookmarksEnabled(int pageIdx) {
        // Articles qualify only when they have a content path. Other items qualify when they are
        // bookmarkable.
        SZHtmlItem item = getCurrentItem();
        if (item != null && item instanceof SZHtmlArticle) {
            return item.getContentPath() != null;
        }
        return item != null && item instanceof BookmarkableItem;
    }

    /**
     * Returns true only when the requested state differs from the stored one and the store reports
     * success. A request that matches the current state returns false.
     */
    @Override
    public boolean setBookmark(int pageIdx, boolean isBookmark) {
        SZHtmlItem item = getItem(pageIdx);
        BookmarkableItem bookmarkableItem = null;
        if (item instanceof SZHtmlArticle) {
            bookmarkableItem = new SZBookmarkableItem((SZHtmlArticle)item, getHtmlInterface().getIssueDate());
        } else if (item instanceof BookmarkableItem) {
            bookmarkableItem = (BookmarkableItem)item;
        }

        if (bookmarkableItem != null) {
            if (App.get().bookmarks().containsItem(bookmarkableItem)) {
                if (!isBookmark) {
                    return App.get().bookmarks().removeItem(bookmarkableItem);
                }
            } else {
                if (isBookmark) {
                    return App.get().bookmarks().addItem(bookmarkableItem);
                }
            }
        }

        return false;
    }

    @Override
    public boolean sharePageEnabled(int pageIdx) {
        // Articles can be shared when they have an article id or a content path. Otherwise only
        // SZBookmarkItem pages qualify.
        SZHtmlItem item = getItem(pageIdx);
        if (item != null && item instanceof SZHtmlArticle) {
            SZHtmlArticle article = (SZHtmlArticle) item;
            return (getHtmlInterface().getArticleId(article) != null || item.getContentPath() != null);
        }
        return item != null && item instanceof SZBookmarkItem;
    }

    @Override
    public boolean sharePage(int pageIdx) {
        return false;
    }

    @Override
    public boolean fontSizeAdjustEnabled(int pageIdx) {
        return true;
    }

    /**
     * Three levels, matching the 1..3 clamp used everywhere mFontSizeLvl is written.
     */
    @Override
    public int getFontSizeAdjustLvlCount() {
        return 3;
    }

    @Override
    public int getFontSizeAdjustCurrLvl() {
        // The current item's document structure overrides the issue structure. A structure that is
        // not cached reports level 1.
        String structure = getHtmlActivity().getIssueStructure();
        if (getCurrentItem() != null && getCurrentItem().getDocument() != null && getCurrentItem().getDocument().getStructure() != null) {
            structure = getCurrentItem().getDocument().getStructure();
        }

        synchronized (mFontSizeLvl) {
            if (mFontSizeLvl.containsKey(structure)) {
                return mFontSizeLvl.get(structure);
            }
        }

        return 1;
    }

    @Override
    public void ppdPagePdfReady(final int issueId, final int pageIdx, boolean[] values) {
        // Reloads only when the index that became ready is the current page. Other pages pick up
        // the change on their next load.
        if (pageIdx == getCurrPageIdx()) {
            loadContentToView(getCurrentView(), getCurrPageIdx());
        }
    }
}
