/*
 * Sets up and runs the app process: it builds the network and tracking configuration, creates the
 * analytics, push, and search helpers, and serves as a shared access point for per-user
 * preferences such as debug URLs and text size. Issue download packages are cached per document in
 * a weak map, and every path that changes storage, content, or documents clears that cache.
 * Download, purchase, restore, and outbound-link events are forwarded to the tracking helpers
 * created in onCreate. A network check decides whether offline content can still be opened and, if
 * not, shows a no-network popup. After each content update, old downloaded issues can be pruned by
 * a background cleanup task.
 */
package de.torrera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.adjust.sdk.Adjust;
import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.OldIssuesAutoDeleteTask;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.BookmarkModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.pdf.PdfReader;
import com.obnomex.uilib.RatePopup;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.packages.IssuePackage;
import com.obnomex.util.download.zip.tasks.DownloadTask;
import com.obnomex.util.migration.MigrationManager;
import com.obnomex.util.thumbs.ThumbsManager;

import de.torrera.messages.info.NoNetworkMessagePopupFragment;
import de.torrera.messages.info.RatePopupFragment;
import de.torrera.model.bookmarks.SZBookmarkItem;
import de.torrera.model.bookmarks.SZBookmarkModel;
import de.torrera.model.tracking.AdjustManager;
import de.torrera.model.tracking.AppCenterTracking;
import de.torrera.model.tracking.ExternalContentTrackingManager;
import de.torrera.model.tracking.FirebaseAnalyticsManager;
import de.torrera.model.tracking.GoogleAnalyticsManager;
import de.torrera.model.tracking.P4PAnalyticsTrackingManager;
import de.torrera.model.tracking.c1sdk.C1;
import de.torrera.search.SearchManager;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class SZApp  extends App implements RatePopup.RatePopupCustomInterface, EvReceiver {

	public final static int ANIMATION_API_THRESHOLD = 23;
	public final static String EV_FONT_SIZE_CHANGED = "EV_FONT_SIZE_CHANGED";
	private FirebaseAnalyticsManager mFirebase;
	private GoogleAnalyticsManager mGA;
	private AdjustManager mAdjust;
	private P4PAnalyticsTrackingManager mP4PAnalytics;
	private AppCenterTracking mAppCenter;
	private ExternalContentTrackingManager mExternalTracking;
	private PushActionPolicy mPushPolicy;
	private SearchManager mSearchManager;
	private File mOnlinePdfsCacheDir;
	/**
	 * Cache of issue packages keyed by document, filled by getIssuePackage; weak keys let
	 * documents that are no longer referenced drop out of the cache without explicit removal.
	 */
	private WeakHashMap<PdfDocument, DownloadPackage> mCachedPackages = new WeakHashMap<PdfDocument, DownloadPackage>();
	/**
	 * Flags read through skipPopupInArchive; setSkipPopupInArchive can only set them to true, and
	 * fireAppDeactivated resets both to false, so a skip choice lasts only while the app stays
	 * active.
	 */
	private boolean mSkipAddPopupInArchive = false;
	private boolean mSkipRemovePopupInArchive = false;

	/**
	 * Returns null in release builds, so setupConfig then falls back to the built-in base URL;
	 * otherwise returns the stored override, which is null when none is set.
	 */
	public String getCustomBaseUrl(){
		if (App.appIsReleaseBuild()) {
			return null;
		}
		return App.getPreferences().getString("prefBaseUrl", null);
	}
	public void setCustomBaseUrl(String a_Url){
		if (App.appIsReleaseBuild()) {
			return;
		}
		// An empty or null URL deletes the key instead of storing "", so the getter returns null
		// again and setupConfig uses the default.
		if (a_Url == null || a_Url.length() == 0)
			App.editPreferences().remove("prefBaseUrl").commit();
		else
			App.editPreferences().putString("prefBaseUrl", a_Url).commit();
	}

	public String getCustomBaseSSOUrl(){
		if (App.appIsReleaseBuild()) {
			return null;
		}
		return App.getPreferences().getString("prefBaseSSOUrl", null);
	}
	public void setCustomBaseSSOUrl(String a_Url){
		if (App.appIsReleaseBuild()) {
			return;
		}
		if (a_Url == null || a_Url.length() == 0)
			App.editPreferences().remove("prefBaseSSOUrl").commit();
		else
			App.editPreferences().putString("prefBaseSSOUrl", a_Url).commit();
	}

	public boolean isWebViewDebugEnabled() {
		// When the preference has never been written, debugging defaults to on for every setting
		// except LIVE.
		return App.getPreferences().getBoolean("prefDebugWebViews", C.HOCKEY_APPID_SETTING != C.HOCKEY_APPID.LIVE);
	}

	public void setWebViewDebugEnabled(boolean a_Set){
		// Turns WebView debugging on or off immediately for the running process; the stored flag
		// is applied again at startup in initOnMainActivityCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			WebView.setWebContentsDebuggingEnabled(a_Set);
		App.editPreferences().putBoolean("prefDebugWebViews", a_Set).commit();
	}

	/**
	 * A null brand or "SZ" maps to FS_NEWS, and any other brand, including "SZM", maps to FS_MAG,
	 * so the two groups keep separate sizes.
	 */
	private String fontSizeKey(String a_Brand){
		return a_Brand == null || a_Brand.equals("SZ") ? "FS_NEWS" : "FS_MAG";
	}

	public int getSettingTextSize(String a_Brand){
		SharedPreferences prefs = getSharedPreferences("SESSION_PREFS", Context.MODE_PRIVATE);
		// The value is stored zero-based and returned one-based; with no stored value this gives 0
		// + 1 = 1.
		return prefs.getInt(fontSizeKey(a_Brand), 0) + 1;
	}

	public void setSettingTextSize(String a_Brand, int a_Size){
		SharedPreferences prefs = getSharedPreferences("SESSION_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		// Stores the one-based size as zero-based, mirroring getSettingTextSize; for example, size
		// 3 is stored as 2 and read back as 3.
		ed.putInt(fontSizeKey(a_Brand), a_Size - 1);
		ed.commit();
		// Posted after the commit so that listeners reading getSettingTextSize already see the new
		// value; the brand is passed as the event argument.
		EV.post(EV_FONT_SIZE_CHANGED, a_Brand);
	}

	public static SZApp get() {
		return (SZApp) App.get();
	}

	private static final int getUpdatePeriodicInterval() {
		return 300;
	}

	@Override
	protected void fireAppActivated() {
		super.fireAppActivated();
		// The same 300 value is used for both arguments of the cyclic update check, which runs
		// only while the app is active and is stopped in fireAppDeactivated.
		App.get().startCyclicP4PUpdateCheck(getUpdatePeriodicInterval(), getUpdatePeriodicInterval());
	}

	@Override
	protected void fireAppDeactivated() {
		super.fireAppDeactivated();
		App.get().stopCyclicP4PUpdateCheck();
		mSkipAddPopupInArchive = false;
		mSkipRemovePopupInArchive = false;
	}

	@Override
	public void storageChanged(P4PStorageManager.Storage a_New) {
		// A storage switch makes every cached package stale, so the whole cache is dropped and
		// rebuilt on demand.
		mCachedPackages.clear();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Installs the font interceptor before any view is inflated, so layouts can name their
		// font through the fontPath attribute.
		ViewPump.init(ViewPump.builder()
				.addInterceptor(new CalligraphyInterceptor(
						new CalligraphyConfig.Builder()
								.setFontAttrId(R.attr.fontPath)
								.build()))
				.build());
		// The helpers are created once per process, after super.onCreate, and the getters below
		// return them; before onCreate runs, those getters return null.
		mGA = new GoogleAnalyticsManager(this);
		mFirebase = new FirebaseAnalyticsManager(this);
		mAdjust = new AdjustManager(this);
		mP4PAnalytics = new P4PAnalyticsTrackingManager(this);
		mAppCenter = new AppCenterTracking(this);
		mExternalTracking = new ExternalContentTrackingManager(this);
		mPushPolicy = new PushActionPolicy(this);
		mSearchManager = new SearchManager(this);
	}

	public GoogleAnalyticsManager getGA(){
		return mGA;
	}

	public FirebaseAnalyticsManager getFirebase(){
		return mFirebase;
	}

	public AdjustManager getAdjust(){
		return mAdjust;
	}

	public P4PAnalyticsTrackingManager getP4PAnalytics(){
		return mP4PAnalytics;
	}

	public AppCenterTracking getAppCenter(){
		return mAppCenter;
	}

	public ExternalContentTrackingManager getExternalContentTracking(){
		return mExternalTracking;
	}

	public PushActionPolicy getPushPolicy() {
		return mPushPolicy;
	}

	public SearchManager getSearchManager(){
		return mSearchManager;
	}

	/**
	 * Maps the build setting to the matching id and returns null for any setting other than the
	 * four listed.
	 */
	public String getAppCenterId(){
		if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.STA)
			return Consts.get.HOCKEY_APP_ID_STA;
		else if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.PREPROD)
			return Consts.get.HOCKEY_APP_ID_PREPROD;
		else if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.PROD)
			return Consts.get.HOCKEY_APP_ID_PROD;
		else if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE)
			return Consts.get.HOCKEY_APP_ID_LIVE;
		return null;
	}

	@Override
	public void fireRatePopup(Activity a_From){
		// A rate popup is shown only from an AppCompatActivity, and only when no fragment tagged
		// "ratePopup" is already present, so repeated calls never stack dialogs.
		if (a_From instanceof AppCompatActivity){
			if (((AppCompatActivity) a_From).getSupportFragmentManager().findFragmentByTag("ratePopup") != null)
				return;
			new RatePopupFragment().show(((AppCompatActivity) a_From).getSupportFragmentManager(), "ratePopup");
		}
	}

	@Override
	protected void initOnMainActivityCreate(){
		// Payments are initialized when the main activity is created, not in onCreate.
		PayLib.initPayments(getApplicationContext(), false, Consts.get.GOOGLE_PUBLIC_KEY, null);
		if (isWebViewDebugEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	/**
	 * Returns false for a null activity or a null or empty URL; otherwise tries a themed custom
	 * tab and falls back to a plain ACTION_VIEW intent.
	 */
	public static boolean openChromeCustomTabs(Activity a_From, String a_Url){
		if (a_From == null || a_Url == null || a_Url.length() == 0)
			return false;
		// The tab uses the app's primary colors, push/pop animations, a share item, and the app's
		// close icon; the outbound link is tracked only after the launch call returns.
		try{
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			builder.setToolbarColor(ResourcesCompat.getColor(a_From.getResources(), R.color.colorPrimary, a_From.getTheme()));
			builder.setSecondaryToolbarColor(ResourcesCompat.getColor(a_From.getResources(), R.color.colorPrimaryDark, a_From.getTheme()));
			builder.setStartAnimations(a_From, R.anim.frag_push_in, R.anim.frag_push_out);
			builder.setExitAnimations(a_From, R.anim.frag_pop_in, R.anim.frag_pop_out);
			builder.addDefaultShareMenuItem();
			builder.setCloseButtonIcon(BitmapFactory.decodeResource(a_From.getResources(), R.drawable.close_btn));
			CustomTabsIntent customTabsIntent = builder.build();
			customTabsIntent.launchUrl(a_From, Uri.parse(a_Url));
			SZApp.get().getGA().trackEvent("outbound_link", a_Url);
			return true;
		}catch(Throwable t){
			// not available for whatever reason, fallback to browser
			try{
				// Fallback path, taken when building or launching the custom tab throws anything;
				// it returns false only when no activity can handle the view intent.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(a_Url));
				a_From.startActivity(i);
				SZApp.get().getGA().trackEvent("outbound_link", a_Url);
				return true;
			}catch(ActivityNotFoundException e){
				return false;
			}
		}
	}

	/**
	 * With a current activity, the check compares the longer screen side in pixels with the
	 * floating index width; for example, a 1920 px side against a 400 px index width returns true.
	 */
	public boolean isStickyIndexSupported(){
		int type = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// a display wider than the floating index always supports it
		if (getCurrActivity() != null){
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getCurrActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int cutOffSpace = getResources().getDimensionPixelSize(R.dimen.readerFloatingIndexWidth);
			if (Math.max(displaymetrics.heightPixels, displaymetrics.widthPixels) > cutOffSpace)
				return true;
		}
		// Without a current activity, or when the display is not long enough, only the extra-large
		// screen size class qualifies, because SIZE_LARGE itself is excluded by the strict
		// comparison.
		return type > Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Builds the configuration object and registers readers and global settings; Consts.create
	 * must run first, because every later value is read from Consts.get.
	 */
	@Override
	protected C setupConfig(){
		Consts.create();

		boolean isSta = C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.STA;
		// STA builds use the STA base, SSO, and push values, and every other setting uses the PROD
		// values; a non-empty custom URL, available only outside release builds, overrides the
		// chosen one.
		String baseUrl = (isSta ? Consts.get.BASE_URL_STA : Consts.get.BASE_URL_PROD);
		String customUrl = getCustomBaseUrl();
		if (customUrl != null && customUrl.length() > 0)
			baseUrl = customUrl;

		String baseSSOUrl = (isSta ? Consts.get.BASE_SSO_URL_STA : Consts.get.BASE_SSO_URL_PROD);
		customUrl = getCustomBaseSSOUrl();
		if (customUrl != null && customUrl.length() > 0)
			baseSSOUrl = customUrl;

		String pushSenderId = (isSta ? Consts.get.GOOGLE_PUSH_SENDER_ID_STA : Consts.get.GOOGLE_PUSH_SENDER_ID_PROD);
		C config = new C(Consts.get.BUNDLE_ID, Consts.get.APP_VERSION, Consts.get.APP_NAME, isSta, baseUrl, baseSSOUrl,
				Consts.get.LOGOUT_URL_PATH, Consts.get.RE_INIT_INTERVAL_SEC, Consts.get.SETTINGS_SK, Consts.get.ABO_STORE_SK,
				Consts.get.ARCHIVE_STORE_SK, Consts.get.P4PLIFE_APPLICATION_ID, pushSenderId, false, false);
		C.USES_LOCAL_LAST_READ_PAGE = true;
		setStartActivityClass(MainActivity.class);
		new PdfReader.Initializer(this, PdfActivity.class).init();
		new HtmlReader.Initializer(this, HtmlActivity.class).init();

		// Times are interpreted in Europe/Berlin whatever the device time zone is.
		overrideTimeZoneWith("Europe/Berlin");

		// 32*1024 KB, that is 32768 KB, caps bitmap memory for thumbnails.
		ThumbsManager.DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 32*1024;
		// Custom certificate pins are added only in builds that are not live.
		if (!C.IS_LIVE_BUILD) {
			C.addCustomCertPins(new String[]{Consts.get.CUSTOM_CERT_1, Consts.get.CUSTOM_CERT_2});
		}
		String c1key = Consts.get.C1_CLIENT_KEY_PROD;
		String c1sec = Consts.get.C1_CLIENT_SECRET_PROD;
		C1.init(this, Consts.get.C1_URL_PROD, c1key, c1sec, Consts.get.C1_APP_ID_PROD);
		return config;
	}

	@Override
	protected String getAppMainProcessName() {
		return "de.torrera";
	}

	@Override
	protected String getTrackingApplicationId() {
		return Consts.get.P4PLIFE_APPLICATION_ID;
	}

	@Override
	protected String getTrackingApplicationBundle() {
		return Consts.get.P4PLIFE_APPLICATION_ID;
	}

	/**
	 * Case-insensitive brand match; a null or unknown brand gives null.
	 */
	public String getTutorialUrl(String a_Brand){
		if (a_Brand == null)
			return null;
		if (a_Brand.equalsIgnoreCase("SZM"))
			return Consts.get.TUTORIAL_SZM_URL_PROD;
		if (a_Brand.equalsIgnoreCase("SZ"))
			return Consts.get.TUTORIAL_SZ_URL_PROD;
		return null;
	}

	/**
	 * Fails while Settings is not yet available, so callers must handle the IllegalStateException.
	 */
	@Override
	public String getUDID() throws IllegalStateException {
		if(Settings.get() == null)
			throw new IllegalStateException();

		return Settings.get().getUDID();
	}

	/**
	 * Every content update clears the package cache and posts evContentUpdated, but cleanup runs
	 * only for a freshly loaded state (not a restored one), with a current activity, and only when
	 * auto-delete is enabled.
	 */
	@Override
	public AppState processIssues(AppState a_State) {
		mCachedPackages.clear();
		EV.post("evContentUpdated", a_State);
		if (a_State != null && !a_State.isRestoredState() && getCurrActivity() != null)
		{
			if (oldIssuesAutoDeleteEnabled()) {
				// cleanup in archive
				new OldIssuesCleanupTask().executeOnP4PExecutor((Void)null);
			}
		}
		return a_State;
	}

	/**
	 * Synchronized on the app so that two purges cannot delete packages at the same time, and run
	 * only after both migration flags are set, so packages are not removed before migration has
	 * mapped them.
	 */
	@Override
	public void purgeInaccesiblePdfsFromDisc(DocAccessFilter a_Filter) {
		synchronized (this) {
			if (App.getPreferences().getBoolean("prefMigrationFinished", false) && App.getPreferences().getBoolean("prefLoginMigrationFinished", false)) {
				boolean log = MigrationManager.DBG;
				List<DownloadPackage> packages;

				packages = DownloadManager.get().getAllPackages();
				// An exception on one package is swallowed, so the remaining packages are still
				// checked.
				for (DownloadPackage p : packages) {
					try {
						if (p instanceof IssuePackage) {
							IssuePackage ip = (IssuePackage)p;
							String issueId = ip.getIssueId();
							PdfDocument doc = findDocument(issueId);
							// A package is deleted only when no known document has its issue id
							// and that id is not archived.
							if (doc == null && !App.get().archive().isDocumentArchived(issueId)) {
								if (MigrationManager.DBG) {
									String msg = "purgeInaccesiblePdfsFromDisc issueId " + issueId + " no doc found!";
								}
								ip.delete();
								// Here doc is always null, so the override below clears the whole
								// package cache rather than one entry.
								App.get().onDocumentDeleted(doc);
							}
						}
					} catch (Throwable t) {
					}
				}
			}
		}
	}

	/**
	 * Mirrors the server parameter into the "disableExternalAbo" preference, so a failure while
	 * reading the state falls back to the last value seen.
	 */
	public boolean externalAboDisabled(){
		try{
			final String key = Consts.get.KEY_DISABLE_ABO;
			String disNow = getState().getAppRepository().getCustomParameter(key);
			// Any value other than "1", compared case-insensitively, including a missing one,
			// enables external subscriptions and resets the stored flag.
			if (disNow == null || !disNow.equalsIgnoreCase("1")){
				if (App.getPreferences().getBoolean("disableExternalAbo", false)) {
					App.getPreferences().edit().putBoolean("disableExternalAbo", false).commit();
				}
				return false;
			}
			if (!App.getPreferences().getBoolean("disableExternalAbo", false)) {
				App.getPreferences().edit().putBoolean("disableExternalAbo", true).commit();
			}

		}catch(Throwable t){
			// For example, if the state is not available yet, the result is whatever was stored
			// during the last successful read.
			return App.getPreferences().getBoolean("disableExternalAbo", false);
		}
		return true;
	}

	@Override
	public int getPushNotificationIcon() {
		return R.drawable.ic_stat_name;
	}

	@Override
	public void onPushTokenReceived(String a_Token) {
		super.onPushTokenReceived(a_Token);
		Adjust.setPushToken(a_Token);
	}

	/**
	 * Lazily created under the external cache directory and memoized, so mkdirs runs only on the
	 * first call in the process.
	 */
	public File getOnlinePdfsCacheDir(){
		if (mOnlinePdfsCacheDir != null)
			return mOnlinePdfsCacheDir;
		mOnlinePdfsCacheDir = new File(getExternalCacheDir(), "pdfs");
		if (!mOnlinePdfsCacheDir.exists())
			mOnlinePdfsCacheDir.mkdirs();
		return mOnlinePdfsCacheDir;
	}

	public String getOnboardingUrl(){
		return Consts.get.ONBOARDING_URL_PROD;
	}

	/**
	 * Serves packages from the weak cache and asks the superclass only on a miss; a null result is
	 * stored too, but it reads back as a miss, so the lookup is repeated next time.
	 */
	@Override
	public DownloadPackage getIssuePackage(PdfDocument a_Doc) {
		if (a_Doc == null)
			return null;
		DownloadPackage p = mCachedPackages.get(a_Doc);
		if (p != null)
			return p;
		p = super.getIssuePackage(a_Doc);
		mCachedPackages.put(a_Doc, p);
		return p;
	}

	@Override
	public void onZipDownloadCompleted(DownloadTask a_Task) {
		super.onZipDownloadCompleted(a_Task);
		if (a_Task.getPackage() instanceof IssuePackage){
			PdfDocument d = a_Task.getPackage().getNotificationDocument();
			if (d != null){
				String brand = d.getProduct();
				String num = d.getIssueId();
				if (num != null && brand != null) {
					// Label format is product/issue/name, for example "SZ/123/Name"; the event is
					// skipped when the product or the issue id is null.
					String label = brand + "/" + num + "/" + d.getName();
					mGA.trackEvent("download_complete", label);
				}
			}
		}

	}

	/**
	 * Tracking happens only when the superclass accepted the download and the document has both a
	 * product and an issue id.
	 */
	@Override
	public boolean downloadDoc(PdfDocument a_Doc, boolean a_UpdateTag, boolean a_SkipOnProgress) {
		boolean ok = super.downloadDoc(a_Doc, a_UpdateTag, a_SkipOnProgress);
		if (ok && a_Doc != null){
			String brand = a_Doc.getProduct();
			String num = a_Doc.getIssueId();
			if (num != null && brand != null) {
				P4PLifeTracker.get().trackEvent("download", brand, num);
				String label = brand + "/" + num + "/" + a_Doc.getName();
				mGA.trackEvent("download_start", label);
			}
		}
		return ok;
	}

	/**
	 * The superclass always handles the result first; the extra tracking here runs only on
	 * success.
	 */
	@Override
	public void payLibPurchaseResult(String source, SkuItem item,
									 boolean success,
									 int responseCode, String errorMessage,
									 String purchaseReceipt, String purchaseSignature,
									 Object a_AdditionalSuccessData) {
		super.payLibPurchaseResult(source, item, success, responseCode, errorMessage, purchaseReceipt, purchaseSignature, a_AdditionalSuccessData);
		if (success) {
			String token_id = null;
			String productToken = null;
			// The purchase event needs the issue id and product, which are available only when the
			// extra data is the purchased document.
			if (a_AdditionalSuccessData != null && a_AdditionalSuccessData instanceof PdfDocument){
				PdfDocument d = (PdfDocument)a_AdditionalSuccessData;
				token_id = d.getIssueId();
				productToken = d.getProduct();
			}

			if (token_id != null && productToken != null) {
				P4PLifeTracker.get().trackEvent("purchase", productToken, token_id, purchaseReceipt, "google_play");
			}
			try{
				if (a_AdditionalSuccessData instanceof PdfDocument){
					PdfDocument doc = (PdfDocument)a_AdditionalSuccessData;
					// The receipt is parsed as JSON only to read orderId, which is null when
					// absent; parsing or tracking errors are ignored after the purchase has
					// already been handled.
					JSONObject orderDetails = new JSONObject(purchaseReceipt);
					String orderId = orderDetails.optString("orderId", null);
					getAdjust().trackRevenue(
							AdjustManager.getTokenIdForProduct(doc.getProduct()),
							(float)item.getPriceVal(), item.getCurrencyCode(), orderId
					);
				}
			}catch(Throwable t){}

		}

	}

	@Override
	protected BookmarkModel createBookmarksModel(String a_FileName, byte[] a_Bytes) {
		return new SZBookmarkModel(a_FileName, a_Bytes);
	}

	/**
	 * Listeners are registered before the restore starts, so result events posted while it runs
	 * reach uiEvent; EV.register is called again on every restore.
	 */
	@Override
	public void restoreManagedItemsFromStore() {
		EV.register("evPayLibRestoreSuccess", this);
		EV.register("evPayLibRestoreSuccessNoPayments", this);
		EV.register("evPayLibRestoreFailedNoAccount", this);
		EV.register("evPayLibRestoreFailed", this);
		super.restoreManagedItemsFromStore();
		SZApp.get().getGA().trackEvent("wiederherstellen_start", null);
	}

	/**
	 * Does not restore directly; it waits for evSSOTokenRefreshed, and uiEvent starts the restore
	 * once a non-empty token arrives.
	 */
	@Override
	public void retryRestoreFromGooglePlay(){
		EV.register("evSSOTokenRefreshed", this);
	}

	public Set<String> getHtmlExternalBrowseeUrlPreffixes() {
		return null;
	}

	/**
	 * True means the add popup is skipped, and false means the remove popup is skipped.
	 */
	public boolean skipPopupInArchive(boolean a_Added) {
		return a_Added ? mSkipAddPopupInArchive : mSkipRemovePopupInArchive;
	}

	public void setSkipPopupInArchive(boolean a_Added){
		if(a_Added)
			mSkipAddPopupInArchive = true;
		else
			mSkipRemovePopupInArchive = true;
	}

	@Override
	public void setupP4PLifeTrackingCustomParams(Map<String, Object> a_CustomParams)
			throws IllegalStateException {
	}

	/**
	 * A null context falls back to the application; smartphones report their actual orientation.
	 */
	@Override
	public boolean isPortrait(Context a_Cnt){
		if (a_Cnt == null)
			a_Cnt = this;
		if (isSmartphone(a_Cnt))
			return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Tablets narrower than min_land_tablet_wdp count as portrait whatever their orientation;
		// for example, with a threshold of 800, a width of 600 dp gives true.
		if (a_Cnt.getResources().getConfiguration().screenWidthDp < a_Cnt.getResources().getInteger(R.integer.min_land_tablet_wdp))
			return true;
		return false;

	}

	/**
	 * Returns true when the network is up or the requested content is available offline; otherwise
	 * shows the no-network popup and returns false.
	 */
	public boolean checkNetworkMonitor(FragmentManager a_Fm, Fragment a_TargetFrag, String a_Message, boolean a_AllowDownload, Object a_Extra){
		if(! NetworkMonitor.get().isNetworkActive()){
			PdfDocument issueDoc = null;
			if (a_Extra != null && a_Extra instanceof PdfDocument)
				issueDoc = (PdfDocument) a_Extra;
			// An issue whose package is READY can be opened offline, so no popup is shown.
			if (issueDoc != null){
				DownloadPackage issuePkg = App.get().getIssuePackage(issueDoc);
				if (issuePkg != null && issuePkg.getStatus() == DownloadPackage.PackageStatus.READY)
					return true;
			}
			SZBookmarkItem bItem = null;
			if (a_Extra != null && a_Extra instanceof SZBookmarkItem)
				bItem = (SZBookmarkItem) a_Extra;
			// A bookmark can be opened offline when its saved HTML file exists on disk.
			if (bItem != null){
				File f = bItem.getHtmlFile();
				if (f != null && f.exists()){
					return true;
				}
			}
			String url = null;
			if (a_Extra != null && a_Extra instanceof String)
				url = (String) a_Extra;

			// Popup arguments are chosen by priority: issue first, then bookmark, then URL, then
			// the generic case.
			NoNetworkMessagePopupFragment popup = new NoNetworkMessagePopupFragment();
			Bundle argus = new Bundle();
			argus.putString("ARG_MESSAGE", getString(R.string.noNetworkTitle));
			if (a_Message != null && a_Message.length() > 0)
				argus.putString("ARG_SUB_MESSAGE", a_Message);
			else
				argus.putString("ARG_SUB_MESSAGE", getString(R.string.noNetworkMessage));
			argus.putBoolean("argCancellable", true);
			if (issueDoc != null){
				argus.putParcelable("argIssue", issueDoc);
				argus.putString("argAction", getString(R.string.noNetworkActionButton));
				argus.putString("argSkipButton", getString(R.string.noNetworkCancelButton));
				// extraDownloadOnly is the inverse of a_AllowDownload.
				argus.putBoolean("extraDownloadOnly", !a_AllowDownload);
			}
			else if (bItem != null){
				argus.putString("argBookmarkId", bItem.getId());
				argus.putString("argAction", getString(R.string.noNetworkActionButton));
				argus.putString("argSkipButton", getString(R.string.noNetworkCancelButton));
			}
			else if (url != null){
				argus.putString("argUrl", url);
				argus.putString("argAction", getString(R.string.noNetworkActionButton));
				argus.putString("argSkipButton", getString(R.string.noNetworkCancelButton));
			}
			else {
				// In the generic case, action and skip buttons appear only when a download is
				// allowed; otherwise a single button is shown.
				if ( a_AllowDownload) {
					argus.putString("argAction", getString(R.string.noNetworkActionButton));
					argus.putString("argSkipButton", getString(R.string.noNetworkCancelButton));
				}
				else
					argus.putString("argAction", getString(R.string.noNetworkButton));
			}

			popup.setArguments(argus);
			// Request code 1000 identifies this popup's result to the target fragment.
			if (a_TargetFrag != null){
				popup.setTargetFragment(a_TargetFrag, 1000);
			}
			popup.show(a_Fm, "networkError");
			return false;
		}
		return true;
	}

	public boolean isInitTaskActive() {
		return mInitTask != null;
	}

	/**
	 * Removes only this document's entry, leaving the other cached packages in place.
	 */
	public void clearAllCachedIssuePackage(PdfDocument a_Doc) {
		if (a_Doc == null)
			return;
		mCachedPackages.remove(a_Doc);
	}

	@Override
	public boolean uiEvent(String event, Object arg) {
		if (event == null)
			return false;
		// A non-empty token string starts the restore again, which re-registers the restore
		// listeners.
		if (event.equals("evSSOTokenRefreshed")){
			if (arg instanceof String && ((String)arg).length() > 0){
				restoreManagedItemsFromStore();
				return false;
			}
			return true;
		}
		// Both success variants, with or without payments, are tracked as the same successful
		// restore.
		if (event.equals("evPayLibRestoreSuccess") || event.equals("evPayLibRestoreSuccessNoPayments")){
			SZApp.get().getGA().trackEvent("wiederherstellen_erfolgreich", null);
			return true;
		}
		if (event.equals("evPayLibRestoreFailed") || event.equals("evPayLibRestoreFailedNoAccount")){
			SZApp.get().getGA().trackEvent("wiederherstellen_fehlgeschlagen", null);
			return true;
		}
		return false;
	}

	@Override
	public void onDocumentDeleted(PdfDocument a_Doc){
		super.onDocumentDeleted(a_Doc);
		// A null document means the deleted item is unknown, so the whole cache is cleared.
		if (a_Doc == null)
			mCachedPackages.clear();
		else{
			mCachedPackages.remove(a_Doc);
		}
	}

	/**
	 * Chooses which downloaded issues the auto-delete task removes, keeping the a_KeepCount
	 * entries at the end of the stored-document list.
	 */
	private class OldIssuesCleanupTask extends OldIssuesAutoDeleteTask {

		@SuppressWarnings("ConstantConditions")
		@Override
		protected List<PdfDocument> getDocsToRemove(int a_KeepCount) {
			// Works on a copy, so removing entries here leaves the archive's own list untouched.
			List<PdfDocument> docs = new ArrayList<PdfDocument>(App.get().archive().getStoredDocuments());
			Iterator<PdfDocument> it = docs.iterator();
			while (it.hasNext()){
				PdfDocument doc = it.next();
				// Archived documents and documents without a READY package are never chosen for
				// removal.
				if (App.get().archive().isDocumentArchived(doc)){
					it.remove();
				}
				else if (App.get().getIssuePackage(doc) == null || App.get().getIssuePackage(doc).getStatus() != DownloadPackage.PackageStatus.READY){
					it.remove();
				}
			}
			// For example, with 7 eligible documents and a keep count of 5, the first 2 are
			// returned; with 5 or fewer, null means nothing is removed.
			if (docs.size() > a_KeepCount){
				return docs.subList(0, docs.size() - a_KeepCount);
			}
			return null;
		}
	}


}
