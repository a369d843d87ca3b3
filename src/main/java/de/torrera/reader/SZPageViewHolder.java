/*
 * Drives one reader page: it sets up a WebView, loads a reader item into it, and reloads the item
 * when its issue or bookmark package reports ready while no media is playing. The owning
 * HtmlActivity is held weakly and gets bottom-menu visibility changes from double taps, flings and
 * reaching the scroll bottom. Five JavaScript bridges let page scripts read the platform name,
 * send tracking events, report audio and video progress, open images in ImageActivity and close a
 * custom video view. The paths share the WebView's loaded flag, the isPlayingMedia flag set by the
 * media bridge and the scroll listener that onPageFinished attaches.
 */
package de.torrera.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.util.download.zip.packages.BookmarkPackage;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.packages.IssuePackage;
import com.obnomex.util.download.zip.tasks.DownloadTask;

import de.torrera.HtmlActivity;
import de.torrera.ImageActivity;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.gui.SZWebView;
import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlItem;
import de.torrera.model.reader.SZImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SZPageViewHolder implements EvReceiver, SZWebView.OnScrollPositionChanged{

	public static final boolean DBG = false;
	public static final String DBG_TAG = "SZPageViewHolder";
	private static final String AV_ARTICLE = "article";
	private static final String AV_MEDIA = "media";
	private static final String AV_MEDIA_TYPE = "type";
	private static final String AV_AUDIO = "audio";
	private static final String AV_VIDEO = "video";
	private static final String AV_ARTICLE_TITLE = "title";
	private static final String AV_EVENT_NAME = "event";
	private static final String AV_PLAY_EVENT = "play";
	private static final String AV_PAUSE_EVENT = "pause";
	private static final String AV_STOP_EVENT = "ended";
	private static final String AV_SEEK_EVENT = "seeking";
	private static final String AV_MEDIA_DURATION = "duration";
	private static final String AV_MEDIA_CURRENT_TIME = "currentTime";
	private static final String AV_AUDIO_START = "audio_start";
	private static final String AV_AUDIO_PAUSE = "audio_pause";
	private static final String AV_AUDIO_SEEK = "audio_anhoeren";
	private static final String AV_VIDEO_START = "video_start";
	private static final String AV_VIDEO_PAUSE = "video_pause";
	private static final String AV_VIDEO_SEEK = "video_watch";
	/**
	 * Must stay in ascending order, because findReportedPercentage keeps the last match and so
	 * relies on it being the largest threshold crossed.
	 */
	private static final double[] AV_REPORTED_PERCENTAGES = new double[]{0.25, 0.5, 0.75, 1.0};

	/**
	 * Static, so it is read once from the first WebView before any suffix is appended. Later
	 * holders reuse that unmodified string, which keeps the suffix from being appended twice.
	 */
	private static String defaultUserAgent;

    /**
     * Set by resetGoBack so that the next onPageFinished clears history even when the finished URL
     * is not the item's own.
     */
    private boolean mClearHistory = false;

	SZWebView mWebView;
	View mLoading;
	SZHtmlItem mItem;
	/**
	 * The URL last passed to loadContent. uiEvent compares it with the item's current URI to
	 * decide whether a reload is needed.
	 */
	private String mUrl;
	/**
	 * Tracks whether this holder's WebView is the displayed one, so the show and hide scripts run
	 * only when that state flips.
	 */
	boolean visible = false;
	/**
	 * Scroll offset saved before a package-triggered reload. -1 means none is pending, and the
	 * first scroll callback resets it to -1.
	 */
	int mForcedOffsetY = -1;

	/**
	 * True between a media "play" and "ended" message from MediaEventBridge. While it is set,
	 * package-ready events do not reload the page.
	 */
	private boolean isPlayingMedia = false;

	/**
	 * Held weakly so this holder does not keep the activity alive. Every use goes through
	 * getHtmlActivity and checks for null.
	 */
	private WeakReference<HtmlActivity> mActivity;

	private GestureDetector tapGesture;

	//
	// Ctor
	//

	@SuppressLint("ClickableViewAccessibility")
	SZPageViewHolder(@NonNull HtmlActivity activity, @NonNull View rootView, @NonNull WebViewClient pageClient){
		// The constructor must run before any page loads, because it registers the two event ids
		// that uiEvent handles and installs the bridges that page scripts call by name.
		mActivity = new WeakReference<>(activity);

		EV.register("evZipDirReady", this);
		EV.register("eventDisplayedWebViewChanged", this);

		//
		// Web
		//

		mWebView = rootView.findViewById(R.id.htmlPageWebView);
		mWebView.setWebViewClient(pageClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAllowContentAccess(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		if (defaultUserAgent == null){
			defaultUserAgent = mWebView.getSettings().getUserAgentString();
		}

		// The WebView's own user agent with the getHttpUserAgent() value appended after a space.
		mWebView.getSettings().setUserAgentString(defaultUserAgent + " " + C.get.getHttpUserAgent());

		// The second argument of each call is the global name under which page scripts reach that
		// bridge object.
		mWebView.addJavascriptInterface(new PlatformInterface(), "_JavaScriptGetVersionApi");
		mWebView.addJavascriptInterface(new TrackingBridge(), "_TrackingBridge");
		mWebView.addJavascriptInterface(new MediaEventBridge(), "appInterface");
		mWebView.addJavascriptInterface(new ImageZoomInterface(), "_SZNativeInterface");
		mWebView.addJavascriptInterface(new VideoEndBridge(),"_VideoEnabledWebView");

		// pages loaded from file URIs may not access other files or origins from script
		mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.setWebChromeClient(new SZHtmlWebChromeClient(activity, mWebView));

		// Loading
		mLoading = rootView.findViewById(R.id.htmlPageLoading);
		mLoading.setVisibility(View.VISIBLE);

		// The detector sees every touch on the WebView through the listener set below.
		tapGesture=  new GestureDetector(rootView.getContext(), new GestureDetector.SimpleOnGestureListener(){
			public boolean onDoubleTap(MotionEvent e) {
				HtmlActivity ha = getHtmlActivity();
				// Only articles toggle the bottom menu. A double tap on any other item is still
				// consumed without effect.
				if ( ha != null && mItem instanceof SZHtmlArticle){
					boolean wasHidden=ha.isBottomBarHidden();
					ha.toggleBottomMenu();
					if(wasHidden){
						// Tracked only when the toggle opens the bar, that is when it was hidden
						// before the tap.
						SZApp.get().getGA().trackEvent("open_navigation_bar","tap");
					}
				}
				return true;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if ( mItem instanceof SZHtmlArticle){
					// Needs a drag of more than 120 px with the finger moving up, a speed over
					// 200, and the view reporting that it cannot scroll in the direction given by
					// the sign of velocityY.
					if(!mWebView.canScrollVertically((int)velocityY) && e1.getY() - e2.getY() > 120 && Math.abs(velocityY) > 200){//hide the menu on an upward swipe
						// At the scroll bottom the menu stays visible, which matches
						// scrollPositionChanged showing it there.
						if(!mWebView.reachedScrollBottom()){
							final HtmlActivity a = getHtmlActivity();
							if (a != null) a.setBottomMenuVisible(false);
						}
						return false;
					}
					// The downward case is checked separately, with the same 120 px and 200 speed
					// limits.
					if(e2.getY() - e1.getY() > 120 && Math.abs(velocityY)>200){//show on a downward swipe
						final HtmlActivity a = getHtmlActivity();
						if (a != null) a.setBottomMenuVisible(true);
					}
				}
				return false;
			}
		});
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result means that touches it reports as handled are not
				// passed on to the WebView's own touch handling.
				return tapGesture.onTouchEvent(event);
			}
		});
	}

	private HtmlActivity getHtmlActivity(){
		// Returns null once the activity has been collected.
		return mActivity != null && mActivity.get() != null ? mActivity.get() : null;
	}

	private synchronized void unloadContent(){

		// Each of the two blocks swallows its own errors, so a failure while blanking the page
		// still lets setLoaded(false) and onPause run.
		try{
			mWebView.stopLoading();
			mWebView.loadUrl("about:blank");
			mWebView.postInvalidate();
			mWebView.clearHistory();
		}catch (Throwable tr){
			// ignored
		}
		try{
			mWebView.setLoaded(false);
			mWebView.onPause();
		}catch (Throwable tr){
			// ignored
		}


	}

	boolean canGoBack(){
		return mWebView.canGoBack();
	}

	void goBack(){
		if (canGoBack()){
			mWebView.stopLoading();
			mWebView.goBack();
		}
	}
    @SuppressWarnings("deprecation")
	public synchronized void loadContent(SZHtmlItem item){
		// loadContent is synchronized with unloadContent, so a reload from uiEvent and a direct
		// load cannot interleave their steps.
		mItem = item;
		if (mItem instanceof SZHtmlArticle) {
			mWebView.setNestedScrollingEnabled(true);
		}else{
			mWebView.setNestedScrollingEnabled(false);
		}

		mUrl = item.getUri();
		try{
			// Resumes timers and the view to undo any earlier onPause from unloadContent before
			// the new URL loads.
			mWebView.resumeTimers();
			mWebView.onResume();
		}catch (Throwable tr){
			//ignored
		}
		// Scroll callbacks stay detached until onPageFinished attaches them again for the new
		// page.
		mWebView.setOnScrollPostionChanged(null);
		try{
			//load only if item is ready .
			if(item.isReadyToLoad()) mWebView.loadUrl(mUrl);
			else {
				mWebView.stopLoading();
				mWebView.loadUrl("about:blank");
				mWebView.setLoaded(false);
			}
		}catch (Throwable tr){
			// Any failure while loading leaves the view blank, paused and marked not loaded.
			unloadContent();
		}
        if(item instanceof BookmarkItem){
            BookmarkItem bke = (BookmarkItem) item;
            if(bke.isValid()){
                BookmarkPackage pack = App.get().getBookmarkPackage(bke);
                // A bookmark whose package is NOT_PRESENT starts a download here. Its completion
                // comes back as an evZipDirReady event carrying a BookmarkPackage.
                if(pack!=null && pack.getStatus()== DownloadPackage.PackageStatus.NOT_PRESENT){
                    DownloadTask dlt = pack.download(true);
                    if(dlt !=null) dlt.startDownload();
                }
            }
        }
	}

	void onPageFinished(String view, String url){
		// Clearing history once the item's own URL finishes makes that page the start of back
		// navigation, so goBack only walks links followed inside the item.
		if(mClearHistory||url.equals(mUrl)){//clear history so clearing webview is not needed
			mClearHistory=false;
            mWebView.clearHistory();
		}
		mWebView.setLoaded(true);
		// Attached only here, after the load completes, so scrolling during a load never shows the
		// menu.
		mWebView.setOnScrollPostionChanged(this);
	}
	void onPageStarted(String view, String url){
		mWebView.setOnScrollPostionChanged(null);
		mWebView.setLoaded(false);
	}
    void resetGoBack(){
        mClearHistory = true;
        mWebView.clearHistory();
    }

	//
	// Interface compliance
	//

	@Override
	public void scrollPositionChanged() {
		// Any scroll ends the pending forced offset.
		if (mForcedOffsetY != -1)
		{
			mForcedOffsetY = -1;
		}
		if (mItem instanceof SZHtmlArticle){
			// Reaching the bottom of an article always shows the bottom menu.
			if (mWebView.reachedScrollBottom()) {
				final HtmlActivity a = getHtmlActivity();
				if (a != null) a.setBottomMenuVisible(true);
			}
		}
	}

	@Override
	public boolean uiEvent(String evId, Object data) {
		if (evId.equals("evZipDirReady") && data instanceof IssuePackage) {

			IssuePackage zdp = (IssuePackage) data;
			// Only packages for the issue of the current item's document are handled. Events for
			// other issues still return true below.
			if (mItem != null && mItem.getDocument() != null && mItem.getDocument().getIssueId().equals(zdp.getIssueId())) {
                String s1 = "ZIPDIR_READY " + mItem.getUri()+" isPlayingMedia "+isPlayingMedia;
                if (DBG) Log.e(DBG_TAG, s1);
				// Skipped while media plays, so playback is not cut off by a reload.
				if(!isPlayingMedia && mItem.isReadyToLoad()){//on issuepackage reload if not already reloaded
					// Reloads only when the page never finished loading or the stored URL differs
					// from the item's current URI, ignoring case.
					if( !mWebView.isLoaded() || (mUrl!=null && !mUrl.equalsIgnoreCase(mItem.getUri())) ){
					    String s2 = "ZIPDIR_READY " + mItem.getUri()+" reload";
                        if (DBG) Log.e(DBG_TAG, s2);
						// The current scroll offset is kept in mForcedOffsetY and handed to the
						// activity before loadContent replaces the page.
						mForcedOffsetY = mWebView.getScrollY();
						final HtmlActivity a = getHtmlActivity();
						if (a != null){
							a.cacheOffset(mWebView.getScrollY(),mItem);
						}
						loadContent(mItem);

					}
				}
			}
			return true;
		} else if (evId.equals("evZipDirReady") && data instanceof BookmarkPackage) {
            if(mItem!=null&&mItem instanceof BookmarkItem){
                final String s1 = "ZIPDIR_READY " + isPlayingMedia;
                if (DBG) Log.e(DBG_TAG, s1);
                BookmarkPackage zdp = (BookmarkPackage) data;
                if(zdp.getBookmarkId()!=null && zdp.getBookmarkId().equalsIgnoreCase(((BookmarkItem)mItem).getId())){
                    if(!isPlayingMedia&&mItem.isReadyToLoad()){
                        if(!mWebView.isLoaded() || (mUrl!=null && !mUrl.equalsIgnoreCase(mItem.getUri())) ){
                            loadContent(mItem);
                        }
                    }
                }
                // Returns true only when the current item is a bookmark. Otherwise control falls
                // through to return false.
                return true;
            }
        } else if (evId.equals("eventDisplayedWebViewChanged") && data instanceof WebView) {
			if (data == mWebView) { //active webview
				if (!visible) {
					visible = true;
					// The show script runs only if the loading view is not visible.
					if(mLoading.getVisibility() != View.VISIBLE) mWebView.loadUrl(SZWebView.getShowScript());
				}
			} else {//inactive webview
				if (visible) {
					visible = false;
					mWebView.loadUrl(SZWebView.getHideScript());
				}
			}
			return true;
		}
		return false;
	}

	//
	// JavaScript interfaces
	//

	final class PlatformInterface
	{
		@JavascriptInterface
		public String getPlatform() {
			return "Android";
		}
	}

	final class TrackingBridge {
		@JavascriptInterface
		public void sendEvent(String category, String action, String label, String value) {
			// A null category or value drops the event entirely.
			if (category == null || value == null)
				return;

			try {
				try {
					// A numeric value such as "3" is sent as 3. A non-numeric one such as "abc" is
					// sent without a value.
					long intVal = Long.parseLong(value);
					SZApp.get().getGA().trackEvent(category, action, label, intVal);
				} catch (NumberFormatException ex) {
					SZApp.get().getGA().trackEvent(category, action, label);
				}
			} catch (Throwable tr){
				//Ignored
			}
		}

		@JavascriptInterface
		public void sendView(String scn) {
			try{
				SZApp.get().getGA().trackView(scn);
			}catch (Throwable tr){
				//Ignored
			}
		}

		@JavascriptInterface
		public void setCustomDimension(String idx, String val) {
			if (idx == null)
				return;

			try{
				SZApp.get().getGA().setCustomDimension(Integer.parseInt(idx), val);
			}catch (Throwable tr){
				//Ignored
			}
		}

		@JavascriptInterface
		public void setCustomMetric(String idx, String val) {
			if (idx == null)
				return;

			try{
				// A null or unparsable index or value throws, and the metric is silently not set.
				SZApp.get().getGA().setCustomMetric(Integer.parseInt(idx), Float.parseFloat(val));
			}catch (Throwable tr){
				//Ignored
			}
		}
	}

	final class MediaEventBridge{
		/**
		 * Highest threshold already reported for the current playback. 0.0 means none yet.
		 */
		private double lastReportedPercentage = 0.0;

		/**
		 * Returns the largest threshold above lastPct and at or below currentPct, or NaN if none
		 * is crossed. Example: lastPct 0.25 and currentPct 0.8 cross 0.5 and 0.75, so it returns
		 * 0.75.
		 */
		private double findReportedPercentage(double currentPct, double lastPct){
			double result = Double.NaN;
			for (double pct : AV_REPORTED_PERCENTAGES){
				if (lastPct < pct && pct <= currentPct)
					result = pct;
			}
			return result;
		}

		@JavascriptInterface
		public void postMessage (String message) {
			if ( message == null || message.length() == 0) return;

			try {
				JSONObject jo = new JSONObject(message);
				String eventName = jo.optString(AV_EVENT_NAME);
				// A message without a media or article object throws on the next access and is
				// dropped by the catch below.
				JSONObject mediaObject = jo.optJSONObject(AV_MEDIA);
				String mediaType = mediaObject.optString(AV_MEDIA_TYPE); // 'video' or 'audio'
				JSONObject articleObject = jo.optJSONObject(AV_ARTICLE);
				String articleTitle = articleObject.optString(AV_ARTICLE_TITLE);
				if (AV_PLAY_EVENT.equalsIgnoreCase(eventName)){
					isPlayingMedia = true;
					String gaEventName = null;
					if (AV_AUDIO.equalsIgnoreCase(mediaType)){
						gaEventName = AV_AUDIO_START;}
					else if (AV_VIDEO.equalsIgnoreCase(mediaType)){
						gaEventName = AV_VIDEO_START;}

					if (gaEventName != null)
						SZApp.get().getGA().trackEvent("useraction", gaEventName, articleTitle);
				}
				else if (AV_PAUSE_EVENT.equalsIgnoreCase(eventName)){
					String gaEventName = null;
					if (AV_AUDIO.equalsIgnoreCase(mediaType)){
						gaEventName = AV_AUDIO_PAUSE;}
					else if (AV_VIDEO.equalsIgnoreCase(mediaType)){
						gaEventName = AV_VIDEO_PAUSE;}

					if (gaEventName != null)
						SZApp.get().getGA().trackEvent("useraction", gaEventName, articleTitle);
				}
				else{
					if (AV_STOP_EVENT.equalsIgnoreCase(eventName)){
						isPlayingMedia = false;
					}

					// optDouble yields NaN for a missing field. NaN fails the duration > 0 test,
					// so such messages report nothing.
					double duration = mediaObject.optDouble(AV_MEDIA_DURATION);
					double current = mediaObject.optDouble(AV_MEDIA_CURRENT_TIME);
					if (duration > 0){
						double currentPercentage = current / duration;

						if (AV_SEEK_EVENT.equalsIgnoreCase(eventName)){
							// seeking into another range restarts the progress reporting
							if (findReportedPercentage(currentPercentage, 0.0) != lastReportedPercentage){
								lastReportedPercentage = 0.0;
							}
						}

						double reportedPercentage = findReportedPercentage(currentPercentage, lastReportedPercentage);
						if (!Double.isNaN(reportedPercentage)){
							String gaEventName = null;
							String labelStr = null;
							if (AV_AUDIO.equalsIgnoreCase(mediaType)){
								gaEventName = AV_AUDIO_SEEK;}
							else if (AV_VIDEO.equalsIgnoreCase(mediaType)){
								gaEventName = AV_VIDEO_SEEK;}

							// Example: 0.75 gives "75%".
							labelStr = String.format(Locale.getDefault(), "%.0f%%", reportedPercentage * 100);

							// Recorded even when the media type is neither audio nor video, so
							// such thresholds are not reported later.
							lastReportedPercentage = reportedPercentage;

							if (gaEventName != null)
								SZApp.get().getGA().trackEvent("useraction", gaEventName, labelStr);
						}
					}
				}
			}catch (Throwable tr){
				//Ignored
			}
		}
	}

	final class ImageZoomInterface
	{
		final private SZImage buildImage(String path, String caption, String attribution){

			String r1=null, r2=null;
			final String basePath = mItem.getUri();
			if (basePath != null && basePath.length() > 0){
				if (!path.startsWith("http")) {
					final int idx = basePath.lastIndexOf("/");
					if (idx != -1 && idx < basePath.length()){
						final String folder = basePath.substring(0, idx + 1);
						r1 = folder + path;
					}
					else
						r1 = basePath + path;
				}
			}
			// The same resolution is applied to the item's HTTP URI, giving the second image
			// location.
			final String basePathHttp = mItem.getHttpUri();
			if (basePathHttp != null && basePathHttp.length() > 0){
				if (!path.startsWith("http")) {
					final int idx = basePathHttp.lastIndexOf("/");
					if (idx != -1 && idx < basePathHttp.length()){
						final String folder = basePathHttp.substring(0, idx + 1);
						r2 = folder + path;
					}
					else
						r2 = basePathHttp + path;
				}
			}
			// Paths starting with "http" are used unchanged for both locations.
			if (path.startsWith("http")) r1 = r2 = path;
			return new SZImage(r1, r2, caption, attribution);
		}

		@JavascriptInterface
		public void openGalleryImageZoom(String payload, int startIdx){
			Activity a = getHtmlActivity();
			if (a != null && payload != null && payload.length() > 0){
				ArrayList<Parcelable> images = new ArrayList<>();
				try{
					JSONArray ja = new JSONArray(payload);
					// Entries that are not JSON objects are skipped, so startIdx counts only the
					// images that were kept.
					for (int i = 0; i < ja.length(); i++){
						JSONObject jo = ja.optJSONObject(i);
						if (jo != null){
							String path = jo.optString("path");
							String caption = jo.optString("caption");
							String attribution = jo.optString("attribution");
							SZImage szImage = buildImage(path, caption, attribution);
							images.add(szImage);
						}
					}
				}
				catch (JSONException ex){
					// Malformed JSON opens nothing and tracks nothing.
					return;
				}

				final Intent intent = new Intent(a, ImageActivity.class);
				final Bundle extras = new Bundle();
				extras.putParcelableArrayList("extraImages", images);
				// An out-of-range start index is left out of the extras rather than clamped.
				if (startIdx >= 0 && startIdx < images.size())
					extras.putInt("extraIndex", startIdx);
				intent.putExtras(extras);
				a.startActivity(intent);
				SZApp.get().getGA().trackEvent("image_zoomed", null);
			}
		}

		@JavascriptInterface
		public void openImageZoom(String path, String caption, String attribution) {
			Activity a = getHtmlActivity();
			if (a != null && path != null && path.length() > 0) {

				final Intent intent = new Intent(a, ImageActivity.class);
				final ArrayList<Parcelable> arr = new ArrayList<>();
				final SZImage image = buildImage(path, caption, attribution);
				arr.add(image);
				final Bundle extras = new Bundle();
				extras.putParcelableArrayList("extraImages", arr);
				extras.putInt("extraIndex", 0);
				intent.putExtras(extras);
				a.startActivity(intent);
				SZApp.get().getGA().trackEvent("image_zoomed", null);
			}
		}
	}

	final class VideoEndBridge
	{
		@JavascriptInterface
		public void notifyVideoEnd()
		{
			// Bridge methods are called off the main thread, so hiding the custom view is posted
			// to the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					HtmlActivity a = getHtmlActivity();
					if (a != null) a.onHideCustomView();
				}
			});
		}
	} // end class VideoEndBridge

}
