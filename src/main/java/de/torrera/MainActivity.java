/*
 * Hosts the main screen: four bottom-bar buttons swap kiosk, archive, pinboard and settings
 * fragments into one container, and the last chosen tab is saved across recreation. Deep links
 * come in through onCreate and onNewIntent, either as an issue extra that opens a popup or as URI
 * data parsed into a section and subsection. A section that cannot be shown yet is kept in two
 * pending fields and retried in onResume and on the app-init event. Opening an issue goes through
 * onDocumentClicked, which checks access and network, then performOpenDocument, which picks a
 * region popup, version update, update popup, the reader or a download. Events registered in
 * onResume drive first-page setup, storage popups and reopening a document once a purchase grants
 * access.
 */
package de.torrera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfDemoDocument;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.pushlib.PushService;
import com.obnomex.uilib.RatePopup;
import com.obnomex.util.FLog;
import com.obnomex.util.download.zip.packages.DemoPackage;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.packages.IssuePackage;

import de.torrera.abo.AboTestFragment;
import de.torrera.abo.DemoFragment;
import de.torrera.messages.info.InsufficientSpaceMessagePopupFragment;
import de.torrera.messages.issue.IssueMessagePopupFragment;
import de.torrera.messages.regions.RegionsSelectionMessagePopupFragment;
import de.torrera.model.DeeplinkHelper;
import de.torrera.model.ModelHelper;
import de.torrera.model.bookmarks.SZBookmarkItem;
import de.torrera.model.tracking.ConsentManager;
import de.torrera.model.tracking.c1sdk.C1;
import de.torrera.settings.SettingsContainerFragment;
import de.torrera.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MainActivity extends BaseActivity implements EvReceiver, View.OnClickListener {
	/**
	 * Key under which mLastUsedFragment is written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String LAST_FRAGMENT_BUNDLE_KEY = "bundle_last_fragment_key";
	public static final int HTML_READER_REQUEST_CODE =  101;
	/**
	 * Tag shared by the full-size popups shown from deep links, from performOpenDocument and from
	 * onCreate/onNewIntent; dismissPopups looks up and removes the fragment with this tag.
	 */
	public static final String BIG_POPUP_FRAGMENT_TAG = "bigPopup";
	/**
	 * In this class this tag is only looked up in dismissPopups; no popup here is shown with it.
	 */
	public static final String SIDE_POPUP_FRAGMENT_TAG = "sidePopup";
    public static final String INAPP_POPUP_FRAGMENT_TAG = "inappPopup";
    public static final String NETWORK_ERROR_FRAGMENT_TAG = "networkError";
	/**
	 * Used for the popup shown on the insufficient-space event; dismissPopups does not look up
	 * this tag.
	 */
	public static final String INSUFFICIENT_STORAGE_POPUP_FRAGMENT_TAG = "insufficientStoragePopup";

	/**
	 * Single-thread executor, so version updates from UpdateVersionTask run one after another.
	 * Being static, it is shared by every MainActivity instance.
	 */
	private static ScheduledExecutorService OPENER_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

	protected FrameLayout mFullScreenLayer;
	protected ViewGroup mMainContainer;

	/**
	 * Tabs of the bottom bar; as an enum it is Serializable, which lets onSaveInstanceState store
	 * it directly in the bundle.
	 */
	public enum NAV_FRAGMENT {KIOSK_FRAGMENT, ARCHIVE_FRAGMENT, PINNWAND_FRAGMENT, SETTINGS_FRAGMENT}

	/**
	 * Tab to restore; kiosk on a fresh start. Each goto method writes it last, after reading the
	 * old value to decide whether the settings sub-screens need a reset.
	 */
	protected NAV_FRAGMENT mLastUsedFragment = NAV_FRAGMENT.KIOSK_FRAGMENT;

	/*
	header
	 */
	protected View mNavKiosk;
	/**
	 * Any of these may be null if the layout lacks the id; onCreate only sets the click listener
	 * on views it found, and the activate/deactivate helpers ignore null.
	 */
	protected View mNavArchive;
	protected View mNavPinnwand;
	protected View mNavSettings;

	/*
	fragments
	 */
	private KioskFragment mKioskFragment;
	/**
	 * Created lazily by the getters and then reused, so switching tabs shows the same instance
	 * again and dismissPopups can recognise tab fragments by identity.
	 */
	private ArchiveFragment mLibraryFragment;
	private PinboardFragment mPinnwandFragment;
	private SettingsContainerFragment mSettingsFragment;

	/**
	 * Deep-link section that could not be handled yet because handleSectionOpen returned false;
	 * onResume and evAppInitDone retry it and clear both fields once it succeeds.
	 */
	private String mPendingSectionToOpen;
	private String mPendingSubSectionToOpen;

	/**
	 * Document a purchase event asked to open; evDocAccessUpdated opens it once access is granted.
	 * performOpenDocument clears it at its start, so a later access update does not reopen a
	 * document that was already handled.
	 */
	private PdfDocument mDocumentToDownload = null;

	/**
	 * Runs document.performUpdateVersion off the main thread behind a non-cancelable spinner, then
	 * calls onDocumentClicked again, so the document goes back through the access, network and
	 * package checks.
	 */
	private class UpdateVersionTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog progressDialog;
		private PdfDocument document;
		private boolean silent;
		private UpdateVersionTask(PdfDocument doc, boolean isSilent) {
			super();
			this.document = doc;
			this.silent = isSilent;
			// The dialog is built with the activity as context and shown in onPreExecute, which
			// runs on the main thread before doInBackground starts.
			this.progressDialog = new ProgressDialog(MainActivity.this);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setMessage(getString(R.string.archiveDeleteProgressMsg));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on the executor thread; a null result is treated the same as false in
			// onPostExecute.
			return document.performUpdateVersion();
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Null-safe unboxing: only an explicit true leads to processIssues(null) before the
			// retry.
			if (result != null && result) {
				App.get().processIssues(null);
			}
			progressDialog.dismiss();
			// The open is retried whatever the update returned, with the same silent flag the
			// caller passed.
			onDocumentClicked(document, silent);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog.show();
		}
	}

	/**
	 * Null-tolerant so a layout without a given button does not crash the nav selection.
	 */
	private void activateHeaderBtn(View btn) {
		if (btn == null) {
			return;
		}
		btn.setActivated(true);
	}

	private void deactivateHeaderBtn(View btn) {
		if (btn == null) {
			return;
		}
		btn.setActivated(false);
	}

	/**
	 * Activates btn and deactivates the other three. Passing null deactivates all four: each
	 * non-null button differs from null, and activateHeaderBtn(null) does nothing.
	 */
	private void selectNavBtn(View btn) {
		if (mNavKiosk != btn) {
			deactivateHeaderBtn(mNavKiosk);
		}
		if (mNavArchive != btn) {
			deactivateHeaderBtn(mNavArchive);
		}
		if (mNavPinnwand != btn) {
			deactivateHeaderBtn(mNavPinnwand);
		}
		if (mNavSettings != btn) {
			deactivateHeaderBtn(mNavSettings);
		}
		activateHeaderBtn(btn);
	}

	/**
	 * Lazy getter; the same instance is returned for the life of the activity.
	 */
	public ArchiveFragment getArchiveFragment() {
		if (mLibraryFragment == null) {
			mLibraryFragment = new ArchiveFragment();
		}
		return mLibraryFragment;
	}

	/**
	 * Returns null before any fragment has been committed to main_container; handleSectionOpen and
	 * uiEvent use that to tell that the main page is not up yet.
	 */
	public SZFragment getCurrentFragment() {
		return (SZFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	public KioskFragment getKioskFragment() {
		if (mKioskFragment == null) {
			mKioskFragment = new KioskFragment();
		}
		return mKioskFragment;
	}

	public PinboardFragment getPinnwandFragment() {
		if (mPinnwandFragment == null) {
			mPinnwandFragment = new PinboardFragment();
		}
		return mPinnwandFragment;
	}


	public SZFragment getSettingsFragment() {
		if (mSettingsFragment == null) {
			mSettingsFragment = new SettingsContainerFragment();
		}
		return mSettingsFragment;
	}

	/**
	 * Replaces only when another fragment is shown, so a repeated tap does not recreate the
	 * archive. commit() is asynchronous, so getCurrentFragment still returns the old fragment
	 * until the transaction runs.
	 */
	public void gotoArchiveFragment() {
		/*
		replace fragment
		 */
		if (!(getCurrentFragment() instanceof ArchiveFragment)) {
			getSupportFragmentManager().beginTransaction().replace(R.id.main_container, getArchiveFragment()).commit();
		}
		selectNavBtn(mNavArchive);
		/*
		reset settings sub screens when leaving settings
		 */
		if (mLastUsedFragment == NAV_FRAGMENT.SETTINGS_FRAGMENT && mSettingsFragment != null) {
			mSettingsFragment.resetFragments();
		}
		// Written after the settings check above, which needs the previous tab.
		mLastUsedFragment = NAV_FRAGMENT.ARCHIVE_FRAGMENT;
	}

	/**
	 * Same pattern as gotoArchiveFragment: replace only when needed, highlight the button, reset
	 * settings sub-screens when leaving settings, then record the tab.
	 */
	public void gotoKioskFragment() {

		if (!(getCurrentFragment() instanceof KioskFragment)) {
			getSupportFragmentManager().beginTransaction().replace(R.id.main_container, getKioskFragment()).commit();
		}
		selectNavBtn(mNavKiosk);
		/*
		reset settings sub screens when leaving settings
		 */
		if (mLastUsedFragment == NAV_FRAGMENT.SETTINGS_FRAGMENT && mSettingsFragment != null) {
			mSettingsFragment.resetFragments();
		}
		mLastUsedFragment = NAV_FRAGMENT.KIOSK_FRAGMENT;
	}

	/**
	 * Same pattern as the other tab methods, for the pinboard.
	 */
	public void gotoPinnwandFragment() {
		if (!(getCurrentFragment() instanceof PinboardFragment)) {
			getSupportFragmentManager().beginTransaction().replace(R.id.main_container, getPinnwandFragment()).commit();
		}
		selectNavBtn(mNavPinnwand);
		/*
		reset settings sub screens when leaving settings
		 */
		if (mLastUsedFragment == NAV_FRAGMENT.SETTINGS_FRAGMENT && mSettingsFragment != null) {
			mSettingsFragment.resetFragments();
		}
		mLastUsedFragment = NAV_FRAGMENT.PINNWAND_FRAGMENT;
	}

	/**
	 * Unlike the tab methods, this adds to the back stack with a shared element named
	 * search_input, so Back returns to the previous screen. It does not touch the nav buttons or
	 * mLastUsedFragment, and does nothing if a search fragment is already shown.
	 */
	public void gotoSearchFragment(View fromView) {
		Fragment searchFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
		if (searchFragment instanceof SearchFragment) {
			return;
		}
		/*
		replace fragment with shared element transition
		 */
		getSupportFragmentManager().beginTransaction()
			.addSharedElement(fromView, "search_input").replace(R.id.main_container, new SearchFragment())
			.addToBackStack(null).commit();
	}

	/**
	 * With a screen type, the container gets argShowScreen set before it is shown. A container
	 * that is already added is dropped and rebuilt, because the fragment library can refuse
	 * setArguments on an added fragment.
	 */
	public void gotoSettingsFragment(SettingsFragment.SettingsScreenType screenType) {
		if (screenType != null) {
			if (getSettingsFragment().isAdded()) {
				// Nulling the field makes the next getSettingsFragment call build a new instance;
				// the old one stays in the container until the replace below.
				mSettingsFragment = null;
			}
			Bundle args = new Bundle();
			args.putSerializable("argShowScreen", screenType);
			getSettingsFragment().setArguments(args);
		}
		// Example: settings is shown and a deep link asks for PUSH, so the old container is
		// dropped, a new one gets the argument, the current fragment differs from it, and a
		// replace runs. Tapping the settings tab again (null type) takes the else branch and
		// resets the shown container to its root.
		if (!(getCurrentFragment() instanceof SettingsContainerFragment)
				|| (screenType != null && getCurrentFragment() != getSettingsFragment())) {
			getSupportFragmentManager().beginTransaction().replace(R.id.main_container, getSettingsFragment()).commit();
		} else {
			((SettingsContainerFragment) getCurrentFragment()).resetFragments();
		}
		selectNavBtn(mNavSettings);
		mLastUsedFragment = NAV_FRAGMENT.SETTINGS_FRAGMENT;
	}

	/**
	 * Only results for the C1 request code are forwarded, and any exception from that call is
	 * swallowed so it cannot end the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == C1.C1_PURCHASE_CONTROLLER_REQUEST_CODE) {
			try {
				C1.get().c1ConnectorOnActivityResult(requestCode, resultCode, data);
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Back goes first to the consent view, then to the current SZFragment; the activity's default
	 * handling runs only if neither consumes it.
	 */
	@Override
	public void onBackPressed() {
		if (ConsentManager.get().onBackPressed()) {
			return;
		}
		final Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_container);
		if (f instanceof SZFragment) {
			if (((SZFragment) f).handleBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
	}

	/**
	 * A null item is ignored. The bookmark only opens if checkNetworkMonitor returns true; its
	 * last argument passes the bookmark along.
	 */
	@Override
	protected void onBookmarkClicked(SZBookmarkItem bookmarkItem) {
		if (bookmarkItem == null) {
			return;
		}

		if (!SZApp.get().checkNetworkMonitor(getSupportFragmentManager(), null, null, false, bookmarkItem)) {
			return;
		}

		performOpenBookmark(bookmarkItem);
	}

	/**
	 * The four nav views are matched by identity. Each tap switches tab, reports a user
	 * interaction to RatePopup and tracks an event; archive and pinboard add the login state as a
	 * label. Settings opens with a null type, so no sub-screen is preselected.
	 */
	@Override
	public void onClick(final View v) {
		if (v == mNavKiosk) {
			gotoKioskFragment();
			RatePopup.onUserInteraction(this);
			SZApp.get().getGA().trackEvent("kiosk", null);
		} else if (v == mNavArchive) {
			gotoArchiveFragment();
			RatePopup.onUserInteraction(this);
			SZApp.get().getGA().trackEvent("alle_ausgaben", ModelHelper.gaLoginState());
		} else if (v == mNavPinnwand) {
			gotoPinnwandFragment();
			RatePopup.onUserInteraction(this);
			SZApp.get().getGA().trackEvent("meine_artikel", ModelHelper.gaLoginState());
		} else if (v == mNavSettings) {
			gotoSettingsFragment(null);
			RatePopup.onUserInteraction(this);
			SZApp.get().getGA().trackEvent("einstellungen", null);
		}
	}

	/**
	 * Reapplies the same orientation rule as onCreate and onResume: portrait on smartphones,
	 * unrestricted otherwise. The platform calls this only for changes the activity declares it
	 * handles itself.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isSmartphone()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Orientation is requested before setContentView. No content fragment is committed here: the
	 * first tab is opened in uiEvent on evAppInitDone, when getCurrentFragment is still null.
	 */
	@SuppressWarnings("ResourceType")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// App is told about this activity before the layout and intents are handled.
		App.get().mainActivityOnCreate(this);
		App.get().setStartActivityClass(MainActivity.class);

		if (isSmartphone()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		setContentView(R.layout.activity_main);

		mMainContainer = (ViewGroup) findViewById(R.id.main_container);
		mFullScreenLayer = (FrameLayout) findViewById(R.id.main_full_screen_container);
		mNavKiosk = findViewById(R.id.mainBottomBarKioskBtn);
		if (mNavKiosk != null) {
			mNavKiosk.setOnClickListener(this);
		}
		mNavArchive = findViewById(R.id.mainBottomBarArchiveBtn);
		if (mNavArchive != null) {
			mNavArchive.setOnClickListener(this);
		}
		mNavPinnwand = findViewById(R.id.mainBottomBarPinnwandBtn);
		if (mNavPinnwand != null) {
			mNavPinnwand.setOnClickListener(this);
		}
		mNavSettings = findViewById(R.id.mainBottomBarSettingsBtn);
		if (mNavSettings != null) {
			mNavSettings.setOnClickListener(this);
		}
		/*
		read latest used content fragment
		 */
		if (savedInstanceState != null) {
			// Only sets which tab counts as current; the fragments themselves come back through
			// the FragmentManager.
			mLastUsedFragment = (NAV_FRAGMENT) savedInstanceState.getSerializable(LAST_FRAGMENT_BUNDLE_KEY);
		}

		if (PushActionPolicy.DBG_PUSH) {
			FLog.log("PUSH", "MainActivity onCreate " + getIntent());
		}
		// An issue extra counts only when openFromDeeplink is true, and it takes precedence over
		// URI data. The extra is removed after the popup is shown, so this intent object does not
		// trigger it again.
		if (getIntent() != null && getIntent().hasExtra("argIssue")
				&& getIntent().getBooleanExtra("openFromDeeplink",false)) {
			if (PushActionPolicy.DBG_PUSH) {
				if (getIntent().getExtras() != null) {
					FLog.log("PUSH", "MainActivity onCreate intent extras " + getIntent().getExtras().toString());
				}
			}
			PdfDocument issue = getIntent().getParcelableExtra("argIssue");
			IssueMessagePopupFragment fragment = new IssueMessagePopupFragment();
			Bundle args = new Bundle();
			args.putParcelable("argIssue", issue);
			fragment.setArguments(args);
			fragment.show(getSupportFragmentManager(), BIG_POPUP_FRAGMENT_TAG);
			getIntent().removeExtra("argIssue");
		} else if (getIntent().getData() != null) {
			if (PushActionPolicy.DBG_PUSH) {
				if (getIntent().getData() != null) {
					FLog.log("PUSH", "MainActivity onCreate intent data uri " + getIntent().getData().toString());
				}
			}

			// On success this clears the intent data; otherwise the section is parked in the
			// pending fields until a content fragment exists.
			parseDeeplinkUri(getIntent());
		}

		// c1 setup
		C1.get().c1ConnectorInit(this);
	}

	@Override
	protected void onDestroy() {
		// c1 teardown
		C1.get().c1ConnectorOnDestroy();
		super.onDestroy();
	}

	/**
	 * Outcome of an open attempt. UPDATE_POPUP_OPENED is also returned when only a background
	 * version update was started and no popup was shown.
	 */
	public enum DOCUMENT_OPEN_RESULT {
		OPENED, DOWNLOAD_STARTED, UPDATE_POPUP_OPENED, REGION_POPUP_OPENED, NO_NETWORK_POPUP_OPENED, ACCESS_CHECK_PENDING, ERROR};

	/**
	 * Gate in front of performOpenDocument. A missing document or abo gives ERROR. Missing access
	 * starts checkDocAccess and returns ACCESS_CHECK_PENDING; the purchase and access events in
	 * uiEvent can reopen the document later.
	 */
	@Override
	protected DOCUMENT_OPEN_RESULT onDocumentClicked(final PdfDocument document, boolean silent) {
		if (document == null || App.get().abo() == null) {
			return DOCUMENT_OPEN_RESULT.ERROR;
		}
		if (!App.get().abo().hasDocAccess(document)) {
			checkDocAccess(document);
			return DOCUMENT_OPEN_RESULT.ACCESS_CHECK_PENDING;
		}

		// Each non-demo document sends one tracking event chosen by its product: one for "SZ", one
		// for "SZM" and one for all others. Demo documents send none.
		if (!(document instanceof PdfDemoDocument) && "SZ".equals(document.getProduct())) {
			SZApp.get().getAdjust().trackEvent("nxo1cf");
		} else if (!(document instanceof PdfDemoDocument) && "SZM".equals(document.getProduct())) {
			SZApp.get().getAdjust().trackEvent("cl12pu");
		} else if (!(document instanceof PdfDemoDocument)) {
			SZApp.get().getAdjust().trackEvent("4knry3");
		}

		// A silent open passes false as the fourth argument; a false result stops the open before
		// any popup or download from performOpenDocument.
		if (!SZApp.get().checkNetworkMonitor(getSupportFragmentManager(), null, null, !silent, document)) {
			return DOCUMENT_OPEN_RESULT.NO_NETWORK_POPUP_OPENED;
		}
		return performOpenDocument(document, silent);
	}

	/**
	 * Same handling as onCreate for an activity that is already running. setIntent is not called,
	 * so getIntent() still returns the launching intent.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		if (PushActionPolicy.DBG_PUSH) {
			FLog.log("PUSH", "MainActivity onNewIntent " + intent);
		}
		if (intent.hasExtra("argIssue")
				&& intent.getBooleanExtra("openFromDeeplink",false)) {
			if (PushActionPolicy.DBG_PUSH) {
				if (getIntent().getExtras() != null) {
					FLog.log("PUSH", "MainActivity onNewIntent intent extras " + intent.getExtras().toString());
				}
			}

			PdfDocument issue = intent.getParcelableExtra("argIssue");
			IssueMessagePopupFragment fragment = new IssueMessagePopupFragment();
			Bundle args = new Bundle();
			args.putParcelable("argIssue", issue);
			fragment.setArguments(args);
			fragment.show(getSupportFragmentManager(), BIG_POPUP_FRAGMENT_TAG);

			intent.removeExtra("argIssue");
		} else if (intent.getData() != null) {
			if (PushActionPolicy.DBG_PUSH) {
				if (intent.getData() != null) {
					FLog.log("PUSH", "MainActivity onNewIntent intent data uri " + intent.getData().toString());
				}
			}
			parseDeeplinkUri(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		C1.get().c1ConnectorOnPause();
	}

	/**
	 * Events are registered on every resume. uiEvent returns false for any event that arrives
	 * while the activity is not resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (isSmartphone()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		PushService.cancelAllNotifications(this);

		EV.register("evAppInitDone", this);
		EV.register("evZipDirReady", this);
		EV.register("evZipDirDlErrorInsufficientSpace", this);
		EV.register("evPayLibPurchaseSuccess", this);
		EV.register("evPayLibPurchaseSuccessAfterRestore", this);
		EV.register("evPayLibPurchaseSuccessAfterLogin", this);
		EV.register("evDocAccessUpdated", this);

		/*
		not initialized yet - off to the splash screen for initialization
		 */
        if (App.get().initApp(false)) {
			startActivity(new Intent(this, SplashActivity.class));
		} else {
            // Already initialised: only the button highlight is restored here, and no fragment is
            // committed.
            hideBlockingProgressDialog();
            switch (mLastUsedFragment) {
                case KIOSK_FRAGMENT: {
                    selectNavBtn(mNavKiosk);
                	break;
				}
				case ARCHIVE_FRAGMENT: {
					selectNavBtn(mNavArchive);
                	break;
				}
				case PINNWAND_FRAGMENT: {
					selectNavBtn(mNavPinnwand);
                	break;
				}
				case SETTINGS_FRAGMENT: {
					selectNavBtn(mNavSettings);
                	break;
				}
            }
        }

		/*
		check privacy
		 */
		ConsentManager.get().loadConsentView(App.get());


		/*
		open pending item
		 */
		if (mPendingSectionToOpen != null) {
			// Runs queued commits first, so getCurrentFragment sees them before handleSectionOpen
			// checks for a main page.
			getSupportFragmentManager().executePendingTransactions();
			if (handleSectionOpen(mPendingSectionToOpen, mPendingSubSectionToOpen)) {
				mPendingSectionToOpen = null;
				mPendingSubSectionToOpen = null;
			}
		}

		// c1 resume
		C1.get().c1ConnectorOnResume();

		SZApp.get().getFirebase().triggerInAppMessagingEvent("app_loaded");
	}

	/**
	 * Only the tab enum is stored here; the rest of the state is saved by the base classes.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		/*
		save latest used content fragment
		 */
		outState.putSerializable(LAST_FRAGMENT_BUNDLE_KEY, mLastUsedFragment);
	}

	/**
	 * If App has no state, restored popups and non-tab content are removed before the activity
	 * resumes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (App.get().getState() == null) {
			dismissPopups();
		}
	}

	/**
	 * After a successful open, logs open_issue when product and issue id are both non-null, and
	 * dismisses every KioskMoreFragment among the manager's top-level fragments. A failed open
	 * changes nothing.
	 */
	@Override
	public boolean openReader(PdfDocument document, int page, boolean silent) {
		boolean ret = super.openReader(document, page, silent);
		if(ret){
			String product = document.getProduct();
			String issueId  = document.getIssueId();
			if(issueId != null && product != null){
				P4PLifeTracker.get().trackEvent("open_issue", product, issueId);
			}

			List<Fragment> fList = getSupportFragmentManager().getFragments();
			if(fList != null && fList.size()>0){
				for(Fragment f : fList){
					if(f instanceof KioskMoreFragment){
						KioskMoreFragment kf = (KioskMoreFragment) f;
						kf.dismiss();
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Returns true when an event is consumed. An event that matches a code but not the required
	 * object type falls through and returns false.
	 */
	@Override
	@SuppressWarnings("ResourceType")
	public boolean uiEvent(final String code, final Object obj) {
		if (!isResumedAux()) {
			return false;
		}
		/* app init */
		if (code != null && code.equals("evAppInitDone")) {
			/*
			open main page
			 */
			if (getCurrentFragment() == null) {
				// First start: there is no content fragment yet, so the remembered tab is opened.
				switch (mLastUsedFragment) {
					case KIOSK_FRAGMENT: {
						gotoKioskFragment();
						break;
					}
					case ARCHIVE_FRAGMENT: {
						gotoArchiveFragment();
						break;
					}
					case PINNWAND_FRAGMENT: {
						gotoPinnwandFragment();
						break;
					}
					case SETTINGS_FRAGMENT: {
						gotoSettingsFragment(null);
						break;
					}
				}
			}
			/*
			open pending item
			 */
			if (mPendingSectionToOpen != null) {
				// A deep link parked before init is retried now that a content fragment is being
				// committed; pending commits are run first so the check sees it.
				getSupportFragmentManager().executePendingTransactions();
				if (handleSectionOpen(mPendingSectionToOpen, mPendingSubSectionToOpen)) {
					mPendingSectionToOpen = null;
					mPendingSubSectionToOpen = null;
				}
			}

			// If the kiosk model reports a new issue, the push policy shows a popup for it.
			if(App.get().getState() != null
					&& App.get().getState().getKioskModel() != null){
				PdfDocument iss = App.get().getState().getKioskModel().getNewIssueOnKiosk();
				if(iss != null){
					SZApp.get().getPushPolicy().showNewIssuePopup(this,iss);
				}
			}

			hideBlockingProgressDialog();

			RatePopup.init(this, 1, 10, 5, 300 * 1000L, SZApp.get());
			/*
			push notifications
			 */
			PushService.startService();

			// Each of the five ids gets the same default, the saved push state.
			boolean isPushMsgEnabledByDefault = PushManager.get().getCurrentPushStateSaved();
			DirectPushManager.setDafaultSubscribeStatus("3000", isPushMsgEnabledByDefault);
			DirectPushManager.setDafaultSubscribeStatus("3001", isPushMsgEnabledByDefault);
			DirectPushManager.setDafaultSubscribeStatus("3002", isPushMsgEnabledByDefault);
			DirectPushManager.setDafaultSubscribeStatus("3003", isPushMsgEnabledByDefault);
			DirectPushManager.setDafaultSubscribeStatus("3004", isPushMsgEnabledByDefault);

			// DirectPushManager.init runs only when the event carries an AppState.
			if (obj instanceof AppState) {
				DirectPushManager.init((AppState) obj);
			}
			return true;
		}
		/* zip package */
		else if (code != null && code.equals("evZipDirReady") && obj instanceof IssuePackage) {
			// Reached only for issue packages; a ready demo package matches no branch and the
			// method returns false.
			RatePopup.onSuccessfulPurchase(this);
			return true;
		} /* not enough space for download  */
		else if (code != null && code.equals("evZipDirDlErrorInsufficientSpace") &&
				(obj instanceof IssuePackage || obj instanceof  DemoPackage)) {
			// Shown for both issue and demo packages. ARG_CLOSE_ON_SKIP is false, and all texts
			// come from string resources.
			InsufficientSpaceMessagePopupFragment fragment = new InsufficientSpaceMessagePopupFragment();
			Bundle args = new Bundle();
			args.putString("ARG_MESSAGE", getString(R.string.insufficient_message_title));
			args.putString("ARG_SUB_MESSAGE", getString(R.string.insufficient_message_text));
			args.putString("argAction", getString(R.string.insufficient_message_action_button));
			args.putString("argSkipButton", getString(R.string.insufficient_message_cancel_button));
			args.putBoolean("ARG_CLOSE_ON_SKIP",false);
			fragment.setArguments(args);
			fragment.show(getSupportFragmentManager(), INSUFFICIENT_STORAGE_POPUP_FRAGMENT_TAG);
			return true;
		} else if( code != null && (code.equals("evPayLibPurchaseSuccess") || code.equals("evPayLibPurchaseSuccessAfterLogin") || code.equals("evPayLibPurchaseSuccessAfterRestore"))){
			// Remembers the purchased document and opens it at once if access already shows.
			// Otherwise evDocAccessUpdated opens it once access arrives.
			if(obj instanceof PdfDocument){
				mDocumentToDownload = (PdfDocument) obj;
				if(App.get().abo().hasDocAccess(mDocumentToDownload)) {
					onDocumentClicked(mDocumentToDownload, false);
				}
			}
			return true;
		} else if ( code != null && code.equals("evDocAccessUpdated")) {
			// Only acts when a purchase left a document pending and access for it now holds.
			if(mDocumentToDownload != null && App.get().abo().hasDocAccess(mDocumentToDownload)){
				onDocumentClicked(mDocumentToDownload, false);
			}
			return true;
		}
		return false;
	}

	/*
	 search deeplink in intent data
 	*/
	private void parseDeeplinkUri(Intent intent) {
		if (intent == null) {
			return;
		}
		if (intent.getData() == null) {
			return;
		}
		Uri data = intent.getData();
		if (data.getScheme() != null && (data.getScheme().equalsIgnoreCase("zeitungsapp") || data.getScheme().equalsIgnoreCase("szdigital"))) {
			List<String> urlParts = new ArrayList<String>();
			if (data.getHost() != null && data.getHost().length() > 0) {
				urlParts.add(data.getHost());
			}
			if (data.getPathSegments() != null) {
				urlParts.addAll(data.getPathSegments());
			}

			Map<String, String> result = DeeplinkHelper.parseDeeplink(urlParts, ":section(/:subsection)");
			if (result != null) {
				String section = result.get("section");
				String subSection = result.get("subsection");
				if (handleSectionOpen(section, subSection)) {
					// getIntent() can differ from intent when this runs from onNewIntent, so both
					// are cleared on success.
					getIntent().setData(null);
					mPendingSectionToOpen = null;
					mPendingSubSectionToOpen = null;
				} else {
					mPendingSectionToOpen = section;
					mPendingSubSectionToOpen = subSection;
				}
			}
		}
		// Cleared on every path past the null checks, including other schemes, so this intent
		// object is not handled twice.
		intent.setData(null);
	}

	/**
	 * Handle deeplink to section/subsection
	 * @param section			section
	 * @param subSection	subsection in section
	 * @return false if the section has to be opened later
	 */
	private boolean handleSectionOpen(String section, String subSection) {
		// A null section counts as handled, so callers clear their pending fields.
		if (section == null) {
			/* nothing to open */
			return true;
		}

		// The popup sections (testen, demo, angebote) are accepted on their own or as
		// kiosk/<name>. They need an existing content fragment and return false without one, which
		// parks the link as pending.
		if (section.equalsIgnoreCase("testen") || (section.equalsIgnoreCase("kiosk") && subSection != null && subSection.equalsIgnoreCase("testen"))) {
			/* must be on main page */
			if (getCurrentFragment() == null) {
				return false;
			}
			/* show popup - abo test */
			final AboTestFragment f = new AboTestFragment();
			Bundle args = new Bundle();
			f.setArguments(args);
			f.show(getSupportFragmentManager(), BIG_POPUP_FRAGMENT_TAG);
		} else if (section.equalsIgnoreCase("demo") || (section.equalsIgnoreCase("kiosk") && subSection != null && subSection.equalsIgnoreCase("demo"))) {
			/* must be on main page */
			if (getCurrentFragment() == null) {
				return false;
			}
			/* show popup - demo product */
			final DemoFragment demoFragment = new DemoFragment();
			Bundle args = new Bundle();
			demoFragment.setArguments(args);
			demoFragment.show(getSupportFragmentManager(), BIG_POPUP_FRAGMENT_TAG);
		} else if (section.equalsIgnoreCase("angebote") || (section.equalsIgnoreCase("kiosk") && subSection != null && subSection.equalsIgnoreCase("angebote"))) {
			/* must be on main page */
			if (getCurrentFragment() == null) {
				return false;
			}
			showAboDialog(null,null);
		} else if (section.equalsIgnoreCase("kiosk")) {
			// Navigation sections switch tab first; dismissPopups then removes tagged popups and
			// non-tab content such as a search screen.
			gotoKioskFragment();
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("meineausgaben")) {
			gotoArchiveFragment();
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("meineartikel")) {
			gotoPinnwandFragment();
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("abo") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("abo"))) {
			// Settings sub-screens accept the short name or einstellungen/<name>; the enum value
			// reaches the container as argShowScreen.
			gotoSettingsFragment(SettingsFragment.SettingsScreenType.ABOS);
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("lokalteile") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("lokalteile"))) {
			gotoSettingsFragment(SettingsFragment.SettingsScreenType.REGION);
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("push") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("push"))) {
			gotoSettingsFragment(SettingsFragment.SettingsScreenType.PUSH);
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("inhaltsverzeichnis") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("inhaltsverzeichnis"))) {
			gotoSettingsFragment(SettingsFragment.SettingsScreenType.TOC);
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("wiederherstellen") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("wiederherstellen"))) {
			gotoSettingsFragment(SettingsFragment.SettingsScreenType.RESTORE);
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("speicherplatz") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("speicherplatz"))) {
			gotoSettingsFragment(SettingsFragment.SettingsScreenType.STORAGE);
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("kontakt") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("kontakt"))) {
			gotoSettingsFragment(SettingsFragment.SettingsScreenType.FEEDBACK);
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("datenschutz") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("datenschutz"))) {
			gotoSettingsFragment(SettingsFragment.SettingsScreenType.DATENSCHUTZ);
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("datenschutz-einstellungen") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("datenschutz-einstellungen"))) {
			// Opens the consent view instead of a settings screen.
			ConsentManager.get().showConsentView(this);
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("faq") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("faq"))) {
			gotoSettingsFragment(SettingsFragment.SettingsScreenType.HELP);
			/* dismiss all popups */
			dismissPopups();
		} else if (section.equalsIgnoreCase("impressum") || section.equalsIgnoreCase("mpressum") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("impressum"))) {
			// Also accepts "mpressum" as a section name.
			gotoSettingsFragment(SettingsFragment.SettingsScreenType.IMPRESSUM);
			/* dismiss all popups */
			dismissPopups();
        } else if (section.equalsIgnoreCase("archiv") || (section.equalsIgnoreCase("einstellungen") && subSection != null && subSection.equalsIgnoreCase("archiv"))) {
            gotoSettingsFragment(SettingsFragment.SettingsScreenType.ARCHIVE);
            /* dismiss all popups */
            dismissPopups();
        } else if (section.equalsIgnoreCase("einstellungen")) {
			// A bare einstellungen, or one with an unmatched subsection, opens the settings root.
			gotoSettingsFragment(null);
			/* dismiss all popups */
			dismissPopups();
		}
		// Unknown sections match no branch and still return true, so they are dropped rather than
		// kept pending.
		return true;
	}

	/**
	 * Removes the big popup, the side popup and the current content fragment unless it is the
	 * selected tab's own fragment. Each removal has its
	 * own try block, so a failure in one does not stop the others.
	 */
	private void dismissPopups() {
		try {
			final Fragment f = getSupportFragmentManager().findFragmentByTag(BIG_POPUP_FRAGMENT_TAG);
			if (f != null) {
				getSupportFragmentManager().beginTransaction().remove(f).commit();
			}
		} catch (Throwable ignore) {}
		try {
			final Fragment f = getSupportFragmentManager().findFragmentByTag(SIDE_POPUP_FRAGMENT_TAG);
			if (f != null) {
				getSupportFragmentManager().beginTransaction().remove(f).commit();
			}
		} catch (Throwable ignore) {}
		/* remove current content fragment if any, except the selected tab's own fragment */
		try {
			final Fragment f = getCurrentFragment();
			// A fragment is kept only if it is the cached instance of the current tab. For
			// example, a search screen on top of the kiosk tab is removed.
			if (f != null && !(f == mKioskFragment && mLastUsedFragment == NAV_FRAGMENT.KIOSK_FRAGMENT)
					&& !(f == mLibraryFragment && mLastUsedFragment == NAV_FRAGMENT.ARCHIVE_FRAGMENT)
					&& !(f == mPinnwandFragment && mLastUsedFragment == NAV_FRAGMENT.PINNWAND_FRAGMENT)
					&& !(f == mSettingsFragment && mLastUsedFragment == NAV_FRAGMENT.SETTINGS_FRAGMENT)) {
				getSupportFragmentManager().beginTransaction().remove(f).commit();
			}
		} catch (Throwable ignore) {}
	}

	/**
	 * Order of checks: a non-demo product "sz" (any case) with no region chosen gets the region
	 * popup; no package gives ERROR; needsUpdate starts UpdateVersionTask; a non-silent updated
	 * issue gets the update popup. After that, a non-silent open reads a ready or streamable
	 * issue, and everything else is downloaded.
	 */
	protected DOCUMENT_OPEN_RESULT performOpenDocument(final PdfDocument document, final boolean silent) {
		if (document == null) {
			return DOCUMENT_OPEN_RESULT.ERROR;
		}

		// Cleared before the checks, so evDocAccessUpdated does not reopen a document that has
		// already gone through this path.
		mDocumentToDownload = null;

		/*
		check if document is pdf demo document
		 */
		if (!(document instanceof PdfDemoDocument)) {
			/*
			check if document product is SZ
			 */
			if (document.getProduct() != null && document.getProduct().equalsIgnoreCase("sz")) {
				/*
				check if region selected
				 */
				if (!App.getPreferences().getBoolean("REGIONS_SELECTED", false)) {
					// The document goes along as argIssue, so the popup can continue with it after
					// a region is chosen.
					final RegionsSelectionMessagePopupFragment fragment = new RegionsSelectionMessagePopupFragment();
					final Bundle args = new Bundle();
					args.putParcelable("argIssue", document);
					fragment.setArguments(args);
					fragment.show(getSupportFragmentManager(), BIG_POPUP_FRAGMENT_TAG);
					return DOCUMENT_OPEN_RESULT.REGION_POPUP_OPENED;
				}
			}
		}

		DownloadPackage pkg = App.get().getIssuePackage(document);
		if (pkg == null) {
			return DOCUMENT_OPEN_RESULT.ERROR;
		}

		if (document.needsUpdate()) {
			/*
			update issue version in background, then try to open again
			 */
			new UpdateVersionTask(document, silent).executeOnExecutor(OPENER_TASK_EXECUTOR);
			return DOCUMENT_OPEN_RESULT.UPDATE_POPUP_OPENED;
		}

		if(!silent && document.isUpdated()){
			final IssueMessagePopupFragment fragment = new IssueMessagePopupFragment();
			final Bundle args = new Bundle();
			args.putParcelable("argIssue", document);
			args.putString("argGAaction","aktualisierungs_popup");
			args.putString("argGAlabelAction","aktualisieren");
			args.putString("argGAlabelCancel","schliessen");

			fragment.setArguments(args);
			fragment.show(getSupportFragmentManager(), BIG_POPUP_FRAGMENT_TAG);
			return DOCUMENT_OPEN_RESULT.UPDATE_POPUP_OPENED;
		}

		// Page -1 is passed to openReader for both the ready and the streaming case.
		if (!silent && pkg.getStatus() == DownloadPackage.PackageStatus.READY) {
			openReader(document, -1);
			return DOCUMENT_OPEN_RESULT.OPENED;
		} else if (!silent && document.canStreamContent()) {
			openReader(document, -1);
			return DOCUMENT_OPEN_RESULT.OPENED;
		} else {
			// downloadDoc's boolean is mapped to DOWNLOAD_STARTED or ERROR. A silent open that
			// passes the checks above always ends here.
			return App.get().downloadDoc(document) ? DOCUMENT_OPEN_RESULT.DOWNLOAD_STARTED : DOCUMENT_OPEN_RESULT.ERROR;
		}
	}

	/**
	 * Both branches call openHtml, once the item has an HTML file or reports it is ready to load;
	 * otherwise nothing happens. The item must not be null, which onBookmarkClicked ensures.
	 */
	protected void performOpenBookmark (SZBookmarkItem item) {
		if (item.getHtmlFile() != null) {
			openHtml(item);
		} else if (item.isReadyToLoad()) {
			openHtml(item);
		}
	}

}
