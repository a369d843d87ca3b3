/*
 * Acts as the process-wide Android Application base that sets up shared services and holds the
 * per-user data models, the current app state and the current activity. onCreate runs in every
 * process: it publishes the singleton, builds the config, gives non-main processes their own
 * WebView data suffix, checks the version and starts the tracker with certificate pins.
 * mainActivityOnCreate sets up the storage, image and download managers once, loadSS then loads
 * the encrypted models for a user, and initApp starts an async init task whose result fireAppInit
 * hands to the activity and to event listeners. Store purchases and restores are recorded in the
 * abo model, and syncPaymentsToSSO pushes them to the platform, recomputes document access and
 * deletes packages that are no longer accessible. Most of the methods that change this shared
 * state are synchronized on the instance.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.analytics.AppInstanceDataProvider;
import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.events.EV;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.p4p.model.BookmarkModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.PdfDemoDocument;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.SSOModel;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.FLog;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.UpdateableTextAssets;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.packages.BookmarkPackage;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.packages.IssuePackage;
import com.obnomex.util.download.zip.tasks.DownloadCompletedListener;
import com.obnomex.util.download.zip.tasks.DownloadTask;
import com.obnomex.util.gui.UITask;
import com.obnomex.util.images.ImageManager;
import com.obnomex.util.migration.MigrationManager;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply the config, main process name, tracking ids, bookmark model factory, push icon
 * and the init hook. The class registers itself as listener for finished zip downloads, store
 * restores and store purchases.
 */
public abstract class App extends Application implements DownloadCompletedListener, BasePayLib.PayLibRestoreListener,
        BasePayLib.PayLibPurchaseListener, AppInstanceDataProvider {

    /**
     * Log tag for process start in onCreate and for state invalidation in fireAppDeactivated.
     */
    public static final String DBG_TAG_LIFECYCLE = "AppLifeCycle";

    /**
     * Delayed popup for a slow cold start: setupAppInitTimeout posts it, and if it runs before
     * being cancelled it asks the user to wait or to exit. cancelTimeout runs the same instance
     * again in dismiss mode, so one object both shows and closes the dialog.
     */
    class AppInitTimeout extends UITask {
        AlertDialog dialog;

        /**
         * Switches doTask from showing the popup to closing it.
         */
        boolean cancelled = false;

        public void cancelTimeout() {

            // Set before the run so that doTask takes the closing branch and not the showing
            // branch.
            cancelled = true;

            // cancelAppInitTimeout wraps this call in a catch, so a null activity ends the cancel
            // quietly.
            mActivity.runOnUiThread(this); // force to be run especially when disabled do right away on ui thread
            // watch out for null exception - just let it happen
        }

        @Override
        protected void doTask() {
            try {
                // If the popup never appeared, dialog is null and the inner catch absorbs the
                // failed cancel.
                if (cancelled) {
                    try {
                        dialog.cancel();
                        dialog = null;
                    } catch (Throwable e) {
                    }
                    return;
                }

                // Built on the current activity; any failure, such as no activity, falls to the
                // outer catch, and then no popup is shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(R.string.appInitTimeoutPopupMsg);

                // Waiting posts this same instance again after another
                // APP_COLD_START_TIMEOUT_MILLIS, so the popup repeats until fireAppInit cancels
                // it.
                builder.setPositiveButton(R.string.appInitTimeoutPopupWaitOpt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            App.this.getCurrActivity().runOnUIThreadDelayed(mAppInitTimeout, C.APP_COLD_START_TIMEOUT_MILLIS);
                        } catch (Throwable e) {
                        }
                    }
                });

                builder.setNegativeButton(R.string.appInitTimeoutPopupExitOpt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Exit only happens while an init task is recorded; once init has
                            // finished and cleared mInitTask, the button does nothing.
                            if (mInitTask == null)
                                return;

                            // Takes the task object's monitor before exiting, so the exit waits
                            // for any code that holds that monitor.
                            synchronized (mInitTask) {
                                System.exit(0);
                            }
                        } catch (Throwable e) {
                        }
                    }
                });

                dialog = builder.create();
                // Back can close the popup, but a touch outside cannot.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);
                dialog.show();
            } catch (Throwable e) {
            }
        }
    }

    // reference to application instance
    private static App smSingleton = null;

    /**
     * Time zone id in the form that overrideTimeZoneWith accepts.
     */
    public static final String TIMEZONE_DE = "Europe/Berlin";

    /**
     * Name of the private SharedPreferences file that getPreferences opens.
     */
    private static final String PREF_STORE_NAME = "appPreferences";

    /**
     * Created in mainActivityOnCreate, so it is null until the main activity has been set up.
     */
    private UpdateableTextAssets mTextAssetManager;

    /**
     * Per-user models, all null until loadSS runs and replaced each time it runs for another user.
     */
    private SSOModel mSSOModel;
    private AboModel mAboModel;
    private BookmarkModel mBookmarksModel;
    private ArchiveModel mArchiveModel;
    /**
     * Result of the last init; setState replaces it, and fireAppInit sets an INIT_ERROR state when
     * it is null.
     */
    private AppState mState;

    /**
     * Set through setCurrP4PActivity; used by the timeout popup and by fireAppInit to show dialogs
     * and messages.
     */
    private P4PActivity mActivity; // current activity to use for ui actions, ensure nullcheck!!

    /**
     * Non-null while an init run is recorded; initApp checks it to avoid a second task, and
     * cancelInit and fireAppInit clear it.
     */
    protected P4PAsyncTask<Boolean, Void, AppState> mInitTask = null;

    /**
     * Makes mainActivityOnCreate do its setup once per process, even when the main activity is
     * created again.
     */
    private boolean mAppCoreInitialized = false;

    /**
     * Each single-thread scheduler runs its tasks one at a time in order; the cyclic update check
     * uses the task executor.
     */
    private static ScheduledExecutorService P4P_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    private static ScheduledExecutorService P4P_REPORTING_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    public static ScheduledExecutorService getP4PReportingTaskExecutor() {
        return P4P_REPORTING_TASK_EXECUTOR;
    }

    public static ScheduledExecutorService getP4PTaskExecutor() {
        return P4P_TASK_EXECUTOR;
    }

    /**
     * Release means the config's app id setting equals the LIVE constant.
     */
    public static boolean appIsReleaseBuild() {
        return C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE;
    }

    /**
     * Handle of the running periodic update check; startCyclicP4PUpdateCheck sets it and
     * stopCyclicP4PUpdateCheck cancels and clears it.
     */
    protected ScheduledFuture<?> mCyclicP4PUpdateCheckScheduledFuture;

    public UpdateableTextAssets getTextAssetManager() {

        return mTextAssetManager;
    }

    /**
     * User whose models are loaded; loadSS compares against it to skip reloading.
     */
    private String loadedUserId = null;

    /**
     * Read from resources, so the value follows the device's resource qualifiers.
     */
    public String getTextsLanguage() {

        return getString(R.string.texts_language);
    }

    private ActivityManager.RunningAppProcessInfo mProcessInfo;

    /**
     * Called at the end of mainActivityOnCreate, after the storage, image, download and text
     * managers exist.
     */
    protected abstract void initOnMainActivityCreate();

    /**
     * The flag is set only after every step has finished, so if a step throws, the next call runs
     * the whole setup again.
     */
    public void mainActivityOnCreate(P4PActivity mainActivity) {

        if (mAppCoreInitialized)
            return;

        GlobalAppMonitor.init(this);

        // The primary storage is handed to DownloadManager below, so downloaded packages are
        // placed there.
        P4PStorageManager.Storage mStorage = P4PStorageManager.get().getPrimaryStorage(true);
        System.currentTimeMillis();
        // Thumbnail and image caches both live in the external cache dir.
        ThumbsManager.init(this.getApplicationContext(), getExternalCacheDir());
        ImageManager.init(this.getApplicationContext(), getExternalCacheDir());

        System.currentTimeMillis();
        DownloadManager.initWithPrimaryStorage(this.getApplicationContext(), mStorage);
        System.currentTimeMillis();

        mTextAssetManager = new UpdateableTextAssets(this.getApplicationContext());
        System.currentTimeMillis();

        initOnMainActivityCreate();

        mAppCoreInitialized = true;
    }

    /**
     * True only for the first runSSOAboSync of the process; passed to mSSOModel.update and then
     * cleared.
     */
    private boolean mFirstUpdate = true;

    /**
     * Non-null while an async payment sync runs; syncPaymentsToSSO refuses to start another, and
     * runSSOAboSync clears it when done.
     */
    private Thread mAboSyncThread = null;

    /**
     * When set, getSimpleAppStartPendingIntent opens this activity instead of the launcher intent.
     */
    private Class<?> mStartActivityClass = null;

    /**
     * Pending cold-start popup, or null when none is scheduled.
     */
    private AppInitTimeout mAppInitTimeout = null;

    /**
     * Reset to null by fireAppInit each time an init result is handled.
     */
    private HashSet<String> mIgnoredProducts = null;

    public abstract int getPushNotificationIcon();

    public App() {
    }

    /**
     * Attaches the given application as the base context, so Context calls on this instance go to
     * that application.
     */
    public App(Application application) {
        this.attachBaseContext(application);
    }

    /**
     * onCreate compares the running process name against this value.
     */
    protected abstract String getAppMainProcessName();

    /**
     * Runs in every process of the app. The order matters: the WebView suffix must be set before
     * any WebView is used, and the singleton and C.get must exist before code that reads App.get()
     * or C.get. A version mismatch throws here, which stops the app at startup.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        ActivityManager.RunningAppProcessInfo processInfo = AppsUtil.getRunningProcessInfo(getApplicationContext());
        Log.e(DBG_TAG_LIFECYCLE, "App.onCreate: " + processInfo.processName);

        // Used only to decide whether this process needs its own WebView data suffix.
        boolean appProcess = processInfo.processName.equals(getAppMainProcessName());

        // From API 28 on, processes may not share a WebView data directory, so each non-main
        // process sets a distinct suffix. For main process "a.b" and process "a.b:sync", the
        // suffix is ":sync".
        if (Build.VERSION.SDK_INT >= 28) {
            if (!appProcess) {
                String suffix = null;
                String appMainProcessName = getAppMainProcessName();
                if (processInfo.processName.startsWith(appMainProcessName)) {
                    suffix = processInfo.processName.substring(appMainProcessName.length());
                } else {
                    // A process whose name does not start with the main name uses its whole name
                    // as the suffix.
                    suffix = processInfo.processName;
                }
                Log.i(DBG_TAG_LIFECYCLE, "WebView.setDataDirectorySuffix(" + suffix + ")");
                WebView.setDataDirectorySuffix(suffix);
            }
        }

        // Must come before the pin setup below, which reads P4PConsts.get.
        P4PConsts.create();

        System.currentTimeMillis();
        // Published before setupConfig, so the subclass's config code can already call App.get().
        smSingleton = this;

        NetworkMonitor.init(this);

        C.get = setupConfig();

        FLog.setupExceptionHandler(false);

        // The stored settings version must start with the config's app version: "3.2.1" passes for
        // app version "3.2" but not for "3.3", and a mismatch aborts startup with
        // IllegalArgumentException.
        String settingsVersion = Settings.getAppVersion(this);
        String appVersion = C.get.getAppVersion(this);

        if (!settingsVersion.startsWith(appVersion)) {
            throw new IllegalArgumentException("app version IS: " + appVersion + " SHOULD BE: " + settingsVersion);
        }

        InappBrowserActivity.checkManifest(this);

        ViewTarget.setTagId(R.id.glide_tag);

        // The initializer only collects settings; init() at the end of onCreate applies them.
        P4PLifeTracker.Initializer initializer = P4PLifeTracker.initializer(this, this, true);

        // Custom pins come first and the three built-in pins follow, so two custom pins give five
        // pins for the production host.
        List<String> customPins = C.getCustomCertPins();

        if (customPins != null && customPins.size() > 0) {
            List<String> pins = new ArrayList<>(customPins);
            pins.add(P4PConsts.get.PROD_CERT1_PIN1);
            pins.add(P4PConsts.get.PROD_CERT1_PIN2);
            pins.add(P4PConsts.get.PROD_CERT1_PIN3);

            initializer.setCertPins(P4PConsts.get.PROD_CERT1_HOST, pins.toArray(new String[pins.size()]));
        } else {
            initializer.setCertPins(P4PConsts.get.PROD_CERT1_HOST, P4PConsts.get.PROD_CERT1_PIN1, P4PConsts.get.PROD_CERT1_PIN2, P4PConsts.get.PROD_CERT1_PIN3);
        }

        initializer.setApplicationBundle(getTrackingApplicationBundle());
        initializer.setApplicationId(getTrackingApplicationId());
        // Tracker debug output is on for every build except the live build.
        initializer.setDbgEnabled(C.IS_LIVE_BUILD ? false : true);

        // Checked against the package name, not against getAppMainProcessName, so the tracker
        // knows it runs outside the main process.
        if (processInfo != null && !getPackageName().equals(processInfo.processName)) {
            Log.e(P4PLifeTracker.DBG_TAG, "setNotInMainProcess(), now is: " + processInfo.processName);

            initializer.setNotInMainProcess();
        }

        initializer.init();
    }

    protected abstract C setupConfig();

    /**
     * Get reference to singleton application instance
     *
     * @return the application instance
     */
    public static App get() {
        // Returns null until onCreate has run.
        return smSingleton;
    }

    /**
     * App-specific external files dir; the Android call returns null when external storage is
     * unavailable.
     */
    public File getBaseStorageDir() {
        return this.getApplicationContext().getExternalFilesDir(null);
    }

    /**
     * Lets the subclass pick the bookmark model type; it gets the file path and the key bytes.
     */
    protected abstract BookmarkModel createBookmarksModel(String bookmarksFileName, byte[] bytes);

    /**
     * Loads the abo, archive, push, sso and bookmark stores for a user, each from a file named
     * from the user id and a tag, and each keyed with the user id plus the device id. Every model
     * is loaded and then its hook runs, so a hook sees its model filled. loadedUserId is written
     * last, so a throw partway through leaves the old id and the next call reloads everything.
     */
    public synchronized void loadSS(String userId) {

        // Same user means nothing to reload; a null loadedUserId or a null userId never matches,
        // so the load runs again.
        if (loadedUserId != null && (loadedUserId.equals(userId)))
            return;

        // The device identifier is appended to the user id for every key, so the same user gets
        // different keys on different devices.
        String suffix = Settings.getDeviceIdentifier();

        String modelNameAbo = Settings.genDeviceSpecificFileName(userId, "am");
        String modelNameArch = Settings.genDeviceSpecificFileName(userId, "arch");
        String modelNameSso = Settings.genDeviceSpecificFileName(userId, "sso");
        String modelNameBookmarks = Settings.genDeviceSpecificFileName(userId, "bookmarks");

        File f = new File(getBaseStorageDir(), modelNameAbo);
        File f2 = new File(getBaseStorageDir(), modelNameArch);
        File f3 = new File(getBaseStorageDir(), modelNameSso);
        File f4 = new File(getBaseStorageDir(), modelNameBookmarks);

        // The abo and sso stores use ABO_STORE_SK; the archive, push and bookmark stores use
        // ARCHIVE_STORE_SK.
        mAboModel = new AboModel(f.getAbsolutePath(), C.get.ABO_STORE_SK(userId + suffix));
        mAboModel.loadData();

        onAboModelLoaded(mAboModel);

        mArchiveModel = new ArchiveModel(f2.getAbsolutePath(), C.get.ARCHIVE_STORE_SK(userId + suffix));
        mArchiveModel.loadData();

        String pushFileName = Settings.genDeviceSpecificFileName(userId, "push");

        File pushDir = new File(getBaseStorageDir(), pushFileName);

        // The push manager uses the same key as the archive store.
        PushManager.init(pushDir.getAbsolutePath(), C.get.ARCHIVE_STORE_SK(userId + suffix));


        onArchivModelLoaded(mArchiveModel);

        mSSOModel = new SSOModel(f3.getAbsolutePath(), C.get.ABO_STORE_SK(userId + suffix));
        mSSOModel.loadData();

        onSSOModelLoaded(mSSOModel);

        mBookmarksModel = createBookmarksModel(f4.getAbsolutePath(), C.get.ARCHIVE_STORE_SK(userId + suffix));
        mBookmarksModel.loadData();

        onBookmarksModelLoaded(mBookmarksModel);

        loadedUserId = userId;
    }

    protected void onBookmarksModelLoaded(BookmarkModel bookmarksModel) {
    }

    protected void onAboModelLoaded(AboModel aboModel) {

    }

    protected void onArchivModelLoaded(ArchiveModel archivModel) {

    }

    /**
     * Loads active regions when the config enables them; this needs a non-null getState() at that
     * point.
     */
    protected void onSSOModelLoaded(SSOModel ssoModel) {
        if (C.get.REGIONS_ON_SERVER_ENABLED) {
            getState().getRegionModel().loadActiveRegions();
        }
    }

    //region state null or loaded -------------------------------------------------------------------------------------

    /**
     * Access to the current application state
     *
     * @return AppState instance, may be null
     */
    public AppState getState() {
        return mState;
    }


    /**
     * Returns 0 when no state exists yet.
     */
    public long getInitTimeStamp() {
        if (mState == null)
            return 0;

        return mState.getTimestamp();
    }

    /**
     * Package-private and synchronized, like initApp and fireAppInit, which also read mState.
     */
    synchronized void setState(AppState state) {

        mState = state;
    }

    public AboModel abo() {
        return mAboModel;
    }

    public synchronized BookmarkModel bookmarks() {
        return mBookmarksModel;
    }

    public synchronized ArchiveModel archive() {
        return mArchiveModel;
    }


    public SSOModel sso() {
        return mSSOModel;
    }

    /**
     * A demo document uses its full package, any other document its preview package; null gives
     * null.
     */
    public DownloadPackage getPreviewIssuePackage(PdfDocument issue) {

        if (issue == null)
            return null;

        if (issue instanceof PdfDemoDocument)
            return DownloadManager.get().getPackage(issue);
        else
            return DownloadManager.get().getPreviewPackage(issue);
    }

    //endregion -----------------------------------------------------------------------------------------------------------------------------------------------------------
    protected abstract String getTrackingApplicationBundle();

    protected abstract String getTrackingApplicationId();


    public void storageChanged(P4PStorageManager.Storage storage) {
    }


    /**
     * Starts or reuses app init and returns true when the caller must wait for a fresh result.
     * Without a pay library it returns false; without a user it starts an anonymous task. When
     * Settings.initForUser returns true, it invalidates the state, runs afterInitSettings and
     * starts a task. Otherwise a restored state is delivered at once through fireAppInit, and a
     * new task starts only if the state is missing, invalid or hardReset is set. Example: valid
     * INIT_OK_CACHED state, hardReset false: fireAppInit runs, no task starts, and false is
     * returned.
     */
    public synchronized boolean initApp(boolean hardReset) {

        boolean alreadyInited = false;
        // A restored state is one whose last init ended as INIT_OK or INIT_OK_CACHED.
        boolean appreRestoredState = mState != null && (mState.getStatusCode() == AppState.INIT_OK || mState.getStatusCode() == AppState.INIT_OK_CACHED);

        if (mInitTask == null) {

            if (BasePayLib.get() == null)
                return false;

            String userId = BasePayLib.get().getCurrentUserId();

            if (userId == null) {
                mInitTask = new AppInitAsyncTask(null, false);
                // The array holds one null element, which is the task's single Boolean parameter.
                mInitTask.executeOnP4PExecutor(new Boolean[]{null});

                return true;
            }

            if (Settings.initForUser(getApplicationContext(), userId)) {

                // Tells the task that settings were just set up for this user.
                alreadyInited = true;

                if (mState != null) {
                    mState.invalidate();
                }

                afterInitSettings();

                mInitTask = new AppInitAsyncTask(userId, false);
                mInitTask.executeOnP4PExecutor(new Boolean[]{alreadyInited});

                return true;
            }

            // A usable restored state is delivered now; the task started below, if any, delivers
            // the fresh one later.
            if (appreRestoredState && !hardReset) {
                fireAppInit();
            }

            if (mState == null || !mState.isValid() || hardReset) {

                mInitTask = new AppInitAsyncTask(userId, appreRestoredState);
                mInitTask.executeOnP4PExecutor(new Boolean[]{alreadyInited});
            }

            return !appreRestoredState;

        } else {
            // A task is already running: a usable restored state is delivered now, otherwise the
            // caller keeps waiting on that task.
            if (appreRestoredState && !hardReset) {
                fireAppInit();

                return false;
            }

            return true;
        }
    }

    /**
     * cancel(true) may interrupt the running task; clearing the field lets the next initApp start
     * a new one.
     */
    public synchronized void cancelInit() {
        AsyncTask<?, ?, ?> initTask = mInitTask;

        if (initTask != null) {
            initTask.cancel(true);
            mInitTask = null;
        }
    }

    /**
     * Hook run after Settings.initForUser returns true, before the new init task is created.
     */
    protected void afterInitSettings() {

    }


    public void fireDocAccessUpdated() {
        EV.post("evDocAccessUpdated", null);
    }


    /**
     * Rebuilds single-issue access from pairs; each pair's second value is passed first and its
     * first value second to addSingleIssue. flush clears existing single docs beforehand, null
     * pairs are skipped, and the save and event happen even when signals is null.
     */
    public void setupProductAccess(AppState state, List<Pair<String, String>> signals, boolean flush) {
        if (mAboModel == null)
            return;

        if (flush) {
            mAboModel.clearSingleDocs();
        }

        if (signals != null)
            for (Pair<String, String> signal : signals) {

                if (signal != null)
                    mAboModel.addSingleIssue(signal.second, signal.first, false);
            }

        mAboModel.save();

        fireDocAccessUpdated();
    }

    /**
     * Walks every download package and deletes issue packages whose document is unknown and whose
     * id is not archived, or whose document the filter denies and is not archived. Each package is
     * handled in its own try, so one failure does not stop the rest.
     */
    public synchronized void purgeInaccesiblePdfsFromDisc(DocAccessFilter f) {

        boolean dbg = MigrationManager.DBG;

        for (DownloadPackage p : DownloadManager.get().getAllPackages()) {

            try {
                if (p instanceof IssuePackage) {

                    IssuePackage issuePackage = (IssuePackage) p;
                    String issueId = issuePackage.getIssueId();

                    PdfDocument doc = App.this.findDocument(issueId);

                    // Only IssuePackage instances are examined; other package types are left in
                    // place.
                    if (doc == null && !App.get().archive().isDocumentArchived(issueId)) {
                        if (MigrationManager.DBG) {
                            String msg = "purgeInaccesiblePdfsFromDisc issueId " + issueId + " no doc found!";
                        }

                        issuePackage.delete();

                        // In this branch doc is null, so the hook receives null.
                        onDocumentDeleted(doc);
                        continue;
                    }

                    if (!f.hasDocAccess(doc) && !App.get().archive().isDocumentArchived(doc)) {
                        if (MigrationManager.DBG) {
                            String msg = "purgeInaccesiblePdfsFromDisc issueId " + issueId + " no access found!";
                        }

                        // A denied document is also taken out of the archive before its files are
                        // deleted.
                        App.get().archive().removeDocument(doc);
                        issuePackage.delete();

                        onDocumentDeleted(doc);
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Searches the issues model, then the archive, then the kiosk model; the first match wins, and
     * a null or empty id returns null.
     */
    public PdfDocument findDocument(String id) {

        if (id == null || id.length() == 0)
            return null;

        PdfDocument doc = null;

        if (getState() != null && getState().getIssuesModel() != null) {
            doc = getState().getIssuesModel().findDocumentById(id);
        }

        if (doc == null) {
            if (archive() != null) {
                doc = archive().getDocument(id);
            }
        }

        if (doc == null) {
            if (getState() != null && getState().getKioskModel() != null) {
                doc = getState().getKioskModel().getDocument(id);
            }
        }

        return doc;
    }

    public void onDocumentDeleted(PdfDocument doc) {
    }

    /**
     * Linear scan that skips items with null ids; the bookmark model must have been loaded by
     * loadSS first.
     */
    public BookmarkItem findBookmark(String bookmarkId) {

        if (bookmarkId == null || bookmarkId.length() == 0)
            return null;

        for (BookmarkItem item : mBookmarksModel.getItems()) {

            if (item.getId() != null) {

                if (item.getId().equals(bookmarkId)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Returns null for a null or invalid item, or when the package found is not a BookmarkPackage.
     */
    public BookmarkPackage getBookmarkPackage(BookmarkItem bookmarkItem) {

        if (bookmarkItem == null || !bookmarkItem.isValid())
            return null;

        DownloadPackage dP = DownloadManager.get().getPackage(bookmarkItem);
        if (dP instanceof BookmarkPackage) {
            return (BookmarkPackage) dP;
        }

        return null;
    }

    public DownloadPackage getIssuePackage(PdfDocument issue) {

        if (issue == null)
            return null;

        return DownloadManager.get().getPackage(issue);
    }

    /**
     * Pass-through hook; subclasses can change the new state before it is used.
     */
    public AppState setupProducts(AppState newState) {

        return newState;
    }


    /**
     * Pass-through hook for issue processing on a new state.
     */
    public AppState processIssues(AppState newState) {
        return newState;
    }

    public P4PActivity getCurrActivity() {
        return mActivity;
    }

    void setCurrP4PActivity(P4PActivity mActivity) {
        this.mActivity = mActivity;
    }

    public Class<?> getStartActivityClass() {
        return mStartActivityClass;
    }

    public void setStartActivityClass(Class<?> mStartActivityClass) {
        this.mStartActivityClass = mStartActivityClass;
    }

    /**
     * Opens the configured start activity, or else the launcher intent, and returns null if
     * neither is available. A non-null url turns the intent into ACTION_VIEW with that data. With
     * the fixed request code and FLAG_UPDATE_CURRENT, calls whose intents match by filter equality
     * share one PendingIntent and update it.
     */
    public PendingIntent getSimpleAppStartPendingIntent(String url) {
        Intent intent;

        // prefer the configured start activity, else fall back to the launcher intent
        if (get().getStartActivityClass() != null) {
            intent = new Intent(get(), get().getStartActivityClass());
        } else {
            AppsUtil.AppProps appProps = AppsUtil.getThisAppProps();
            if (appProps.canLaunch()) {
                intent = appProps.getLaunchIntent();
            } else {
                intent = null;
            }
        }

        if (intent == null)
            return null;

        if (url != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        }

        return PendingIntent.getActivity(get(), -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public long getTimestampMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Whole seconds, rounded down: 12345678 ms gives 12345.
     */
    public long getUnixTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Each time the app is activated, a pending forced update is run again on the current
     * activity.
     */
    protected void onAppActivated() {
        if (getState() != null && getState().getForcedUpdate() != null) {
            getState().getForcedUpdate().performUpdateAction(getCurrActivity());
        }
    }

    protected void onAppDeactivated() {
    }

    protected void fireAppActivated() {
        onAppActivated();
    }

    /**
     * Invalidating makes the next initApp see an invalid state and start a new init task.
     */
    protected void fireAppDeactivated() {
        if (get().getState() != null) {
            get().getState().invalidate();
        }

        Log.i(DBG_TAG_LIFECYCLE, "state invalidated");

        onAppDeactivated();
    }

    /**
     * Handles an init result. It closes the timeout popup and keeps mInitTask only for a restored
     * state, because a fresh task may still be running then. Error statuses go to activity
     * handlers and return without posting evAppInitDone, but only when an activity exists;
     * otherwise the event is posted with the error state.
     */
    public synchronized void fireAppInit() {

        cancelAppInitTimeout();
        mIgnoredProducts = null;

        if (mState != null && !mState.isRestoredState()) {
            mInitTask = null;
        }

        if (mState == null) {
            mState = new AppState(AppState.INIT_ERROR);
        } else if (mState.getStatusCode() == AppState.FORCED_UPDATE) {
            if (getCurrActivity() != null) {
                // Processing stops here only when the update action returns true; otherwise it
                // continues below.
                if (mState.getForcedUpdate().performUpdateAction(getCurrActivity())) {
                    return;
                }
            }
        } else if (mState.getStatusCode() == AppState.INIT_ERROR_NO_NETWORK) {
            if (getCurrActivity() != null) {
                getCurrActivity().handleINIT_ERROR_NO_NETWORK();
                return;
            }
        } else if (mState.getStatusCode() == AppState.INIT_ERROR) {
            if (getCurrActivity() != null) {
                getCurrActivity().handleINIT_ERROR();
                return;
            }
        }

        EV.post("evAppInitDone", mState);

        // A forced update also runs here after the event, whatever the status, when the state
        // carries one.
        if (mState.getForcedUpdate() != null) {

            mState.getForcedUpdate().performUpdateAction(getCurrActivity());

        }

        if (getCurrActivity() != null && mState.getHelloMessageModel() != null
                && mState.getHelloMessageModel().shouldPerformHelloMessageAction()) {

            // Posted to the UI thread, and the activity is checked again there, because it may
            // have changed or paused before the runnable runs.
            getCurrActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCurrActivity() != null && getCurrActivity().isResumedAux())
                        getCurrActivity().showNewHelloMessages(mState.getHelloMessageModel());
                }
            });
        }

    }

    /**
     * Schedules at most one popup, and only when an activity exists to post it on.
     */
    protected void setupAppInitTimeout() {

        if (mAppInitTimeout == null && getCurrActivity() != null) {
            mAppInitTimeout = new AppInitTimeout();
            getCurrActivity().runOnUIThreadDelayed(mAppInitTimeout, C.APP_COLD_START_TIMEOUT_MILLIS);
        }
    }

    /**
     * With no pending popup the call throws on null and the catch ignores it; the field is cleared
     * in every case.
     */
    protected void cancelAppInitTimeout() {

        try {
            mAppInitTimeout.cancelTimeout();
        } catch (Throwable t) {
        }

        mAppInitTimeout = null;
    }

    /**
     * Gathers the product's documents from the issues group, then stored and archived archive
     * documents (product matched ignoring case), then the kiosk's latest document. contains()
     * drops duplicates, and the first document after sorting by PdfDocument.COMPARATOR is
     * returned.
     */
    public PdfDocument findLatestDocument(String productId) {

        if (productId == null || productId.length() == 0)
            return null;

        List<PdfDocument> docs = new ArrayList<>();

        if (getState() != null && getState().getIssuesModel() != null) {
            PdfGroup group = getState().getIssuesModel().findGroupByProduct(productId);
            if (group != null) {
                List<PdfDocument> localDocs = group.getAllDocs();
                if (localDocs != null && localDocs.size() > 0) {
                    docs.addAll(localDocs);
                }
            }
        }

        if (archive() != null) {

            for (PdfDocument arDoc : archive().getStoredDocuments()) {
                if (productId.equalsIgnoreCase(arDoc.getProduct())) {
                    if (!docs.contains(arDoc))
                        docs.add(arDoc);
                }
            }

            for (PdfDocument arDoc : archive().getArchivedDocuments()) {

                if (productId.equalsIgnoreCase(arDoc.getProduct())) {
                    if (!docs.contains(arDoc))
                        docs.add(arDoc);
                }
            }
        }

        if (getState() != null && getState().getKioskModel() != null) {
            PdfDocument kioskDoc = getState().getKioskModel().getLatestDocument(productId);
            if (!docs.contains(kioskDoc)) {
                docs.add(kioskDoc);
            }
        }

        if (docs.size() > 0) {
            Collections.sort(docs, PdfDocument.COMPARATOR);

            return docs.get(0);
        }

        return null;
    }

    /**
     * Compares the context's smallest width in dp with a threshold from this app's resources; with
     * a threshold of 600, a 360dp device counts as a smartphone. A null ctx falls back to the app.
     */
    public boolean isSmartphone(Context ctx) {

        ctx = (ctx == null) ? this : ctx;

        int width = ctx.getResources().getConfiguration().smallestScreenWidthDp;

        int min_tablet_swdp = getResources().getInteger(R.integer.min_tablet_swdp);

        return width < min_tablet_swdp;
    }

    public boolean isTablet(Context ctx) {
        return !isSmartphone(ctx);
    }

    /**
     * Unlike isSmartphone, both the threshold and the width are read from ctx.
     */
    public boolean isLargeTablet(Context ctx) {

        ctx = (ctx == null) ? this : ctx;

        int min_large_tablet_swdp = ctx.getResources().getInteger(R.integer.min_large_tablet_swdp);

        int width = ctx.getResources().getConfiguration().smallestScreenWidthDp;

        return width >= min_large_tablet_swdp;
    }

    public boolean isPortrait(Context ctx) {

        ctx = (ctx == null) ? this : ctx;

        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Below API 9 always false; below 13 it uses the screen layout size bucket, LARGE or bigger.
     * From API 13, a smallest width of 0 or at least 530dp means tablet, so 600 gives true and 360
     * false.
     */
    public boolean ANDROID_TABLET() {

        if (Build.VERSION.SDK_INT < 9)
            return false;

        if (Build.VERSION.SDK_INT < 13)
            return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;

        return smallestScreenWidthDp == 0 || smallestScreenWidthDp >= 530;
    }


    /**
     * Only repeats the restore; results come back through payLibItemRestored and
     * payLibRestoreFinished.
     */
    public void retryRestoreFromGooglePlay() {

        restoreManagedItemsFromStore();
    }

    public void restoreManagedItemsFromStore() {
        BasePayLib.get().restoreManagedItems(this);
    }


    public int getOldIssuesAutoDeleteCount() {

        return getPreferences().getInt(PREF_AUTO_DELETE_OLD_PDFS_COUNT, DEFAULT_AUTO_DELETE_OLD_PDFS_COUNT);

    }

    public boolean oldIssuesAutoDeleteEnabled() {

        return getPreferences().getBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED);
    }

    /**
     * Used when no value was saved yet.
     */
    protected static int DEFAULT_AUTO_DELETE_OLD_PDFS_COUNT = 30;

    private static final String PREF_AUTO_DELETE_OLD_PDFS_COUNT = "autoDeleteOldIssuesDays";
    private static final String PREF_AUTO_DELETE_OLD_PDFS_ENABLED = "autoDeleteOldIssuesEnabled";


    protected static int PREF_AUTO_DELETE_OLD_PDFS_COUNT_MIN = 1;
    protected static int PREF_AUTO_DELETE_OLD_PDFS_COUNT_MAX = 100;
    protected static boolean DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = true;

    /**
     * Clamps to the MIN..MAX range before saving, so 0 stores 1 and 250 stores 100; commit writes
     * synchronously and the stored value is returned.
     */
    public int setOldIssuesAutoDeleteDays(int days) {
        if (days < PREF_AUTO_DELETE_OLD_PDFS_COUNT_MIN) {
            days = PREF_AUTO_DELETE_OLD_PDFS_COUNT_MIN;
        }
        if (days > PREF_AUTO_DELETE_OLD_PDFS_COUNT_MAX) {
            days = PREF_AUTO_DELETE_OLD_PDFS_COUNT_MAX;
        }

        SharedPreferences.Editor edit = editPreferences();
        edit.putInt(PREF_AUTO_DELETE_OLD_PDFS_COUNT, days);

        edit.commit();

        return days;
    }

    public void setOldIssuesAutoDeleteEnabled(boolean enabled) {
        SharedPreferences.Editor edit = editPreferences();

        edit.putBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, enabled);

        edit.commit();
    }

    /**
     * Static but goes through the singleton, so it only works after onCreate.
     */
    public static SharedPreferences getPreferences() {

        return get().getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor editPreferences() {

        return getPreferences().edit();
    }

    /**
     * Replaces only the night bits of uiMode and keeps the rest; resources are updated and
     * uiNightModeChange is posted only when the value actually changes.
     */
    public void setUiNightMode(boolean nightMode) {
        Configuration configuration = getResources()
                .getConfiguration();

        int current = configuration.uiMode;

        if (nightMode) {
            configuration.uiMode = (current & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        } else {
            configuration.uiMode = (current & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
        }

        if (current != configuration.uiMode) {

            getResources().updateConfiguration(configuration, null);

            EV.post("uiNightModeChange", nightMode);
        }
    }

    /**
     * Matches the id against the available ids ignoring case, so "europe/berlin" matches
     * TIMEZONE_DE, and sets the default using the system's spelling. An unknown id returns false
     * and leaves the default as it was.
     */
    public boolean overrideTimeZoneWith(String timeZonesId) {

        String[] ids = TimeZone.getAvailableIDs();

        for (int i = 0; i < ids.length; i++) {

            if (ids[i].equalsIgnoreCase(timeZonesId)) {

                TimeZone.setDefault(TimeZone.getTimeZone(ids[i]));

                return true;
            }
        }

        return false;
    }

    //<editor-fold desc="-- uiThread">
    public void postOnUIThread(Runnable runnable) {
        // Always queues the runnable, so it runs later even when the caller is already on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
    //</editor-fold>

    //<editor-fold desc="-- cyclic update check">
    public synchronized boolean startCyclicP4PUpdateCheck(int initialDelaySeconds, int periodSeconds) {
        stopCyclicP4PUpdateCheck();

        mCyclicP4PUpdateCheckScheduledFuture = getP4PTaskExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // only check for updates once the app state is fully loaded
                    if (App.get().getState() == null || App.get().getState().getKioskModel() == null
                            || App.get().getState().getIssuesModel() == null) {
                        return;
                    }

                    new AppUpdateAsyncTask(false).execute();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, initialDelaySeconds, periodSeconds, TimeUnit.SECONDS);

        return mCyclicP4PUpdateCheckScheduledFuture != null;
    }

    public synchronized void stopCyclicP4PUpdateCheck() {
        ScheduledFuture<?> future = mCyclicP4PUpdateCheckScheduledFuture;

        if (future != null) {
            try {
                // cancel(true) may interrupt a check that is running; the field is cleared only if
                // the cancel does not throw.
                future.cancel(true);
                mCyclicP4PUpdateCheckScheduledFuture = null;
            } catch (Throwable t) {
            }
        }
    }
    //</editor-fold>

    public boolean isAmazon() {
        return false;
    }

    public boolean isGooglePlay() {
        return true;
    }

    //<editor-fold desc="-- pushManager ">
    public void onPushTokenReceived(String token) {
    }
    //</editor-fold>

    //<editor-fold desc="-- Google Pay">
    public boolean ignoreProductOnPurchase(String skuProductId) {
        return false;
    }

    /**
     * Buys only when the SKU name equals the product id ignoring case, and marks the item
     * non-consumable. Returns the pay library's purchase id, or null when the names differ.
     */
    public String purchaseWithPayLib(Activity host, AboProduct productInfo, SkuItem skuItem, Object pojo, String message) {


        String purchaseId = null;

        if (skuItem.getName().equalsIgnoreCase(productInfo.getProductId())) {
            skuItem.setConsumable(false);
            purchaseId = BasePayLib.get().purchaseItem(host, this, skuItem, pojo, message);
        }

        return purchaseId;
    }

    /**
     * Records the token and signature in the abo model; on success an async sync to the platform
     * starts. Returns whether an item was added.
     */
    public synchronized boolean purchasedProduct(String sku, String orderId, String purchaseToken, String signature, String pojo) {
        AboModel.GooglePlayItem item = mAboModel.addGooglePlayItem(purchaseToken, signature);

        if (item != null) {
            syncPaymentsToSSO(true);
        }

        return item != null;
    }

    /**
     * Default keeps no subscription periods; subclasses override it.
     */
    public synchronized boolean restoreSubscriptionProduct(String sku, String orderId, String purchaseToken, String signature, Date startDate, Date expirationDate, String pojo) {

        return false;

    }

    /**
     * Only records the item; the platform sync follows from payLibRestoreFinished.
     */
    public synchronized boolean restoreProduct(String sku, String orderId, String purchaseToken, String signature, String pojo) {
        AboModel.GooglePlayItem item = mAboModel.addGooglePlayItem(purchaseToken, signature);

        return item != null;
    }

    @Override
    public void onZipDownloadCompleted(DownloadTask downloadTask) {
    }

    /**
     * A success event is posted only when the purchase was also recorded. Otherwise responseCode
     * -1 gives the already-owned event and any other code the failure event, even when the store
     * itself reported success.
     */
    @Override
    public void payLibPurchaseResult(String sku, SkuItem skuItem, boolean success, int responseCode, String orderId, String pojo, String signature, Object origin) {

        boolean posted = success;

        if (success) {
            posted = App.this.purchasedProduct(skuItem.getOriginalStoreProductId(), orderId, pojo, signature, skuItem.getOriginalStoreProductId());
        }

        if (posted) {
            EV.post("evPayLibPurchaseSuccess", origin);
        } else {
            if (responseCode == -1) {
                EV.post("evPayLibPurchaseFailedAlreadyOwned", origin);
            } else {
                EV.post("evPayLibPurchaseFailed", origin);
            }
        }
    }

    @Override
    public final void payLibItemRestored(String sku, String orderId, String purchaseToken, String signature, String pojo) {
        restoreProduct(sku, orderId, purchaseToken, signature, pojo);
    }

    @Override
    public final void payLibSubscriptionPeriodRestored(String sku, String orderId, String purchaseToken, String signature, Date startDate, Date expirationDate, String pojo) {
        restoreSubscriptionProduct(sku, orderId, purchaseToken, signature, startDate, expirationDate, pojo);
    }

    /**
     * Status 0 with items syncs and fires the success event afterwards; 0 with none reports no
     * payments; -1 means no account and -2 failure; any other status posts nothing.
     */
    @Override
    public void payLibRestoreFinished(int finishedStatus, int totalItemCount) {
        if (finishedStatus == 0 && totalItemCount > 0) {

            syncPaymentsToSSO(true, true);

        } else if (finishedStatus == 0 && totalItemCount <= 0) {
            EV.post("evPayLibRestoreSuccessNoPayments", null);
        } else if (finishedStatus == -1) {
            EV.post("evPayLibRestoreFailedNoAccount", null);
        } else if (finishedStatus == -2) {
            EV.post("evPayLibRestoreFailed", null);
        }
    }


    public synchronized boolean syncPaymentsToSSO(boolean async) {
        return syncPaymentsToSSO(async, false);
    }


    /**
     * The unsynced items are read before the busy check. It returns false only while an async sync
     * thread exists, and the synchronous path runs on the caller's thread. The new thread's
     * synchronized runSSOAboSync waits until this method releases the lock.
     */
    public synchronized boolean syncPaymentsToSSO(boolean async, boolean fireSuccessEvent) {
        final List<AboModel.GooglePlayItem> gpItems = mAboModel.getUnsyncedItems();

        final boolean fireEvent = fireSuccessEvent;

        if (mAboSyncThread != null)
            return false;

        if (async) {
            mAboSyncThread = new Thread() {

                @Override
                public void run() {
                    runSSOAboSync(gpItems, fireEvent);
                }
            };

            mAboSyncThread.start();
            return true;
        }

        runSSOAboSync(gpItems, fireEvent);
        return true;
    }

    //</editor-fold>

    synchronized void runSSOAboSync(List<AboModel.GooglePlayItem> gpItems, boolean fireEvent) {

        boolean doFire = fireEvent;

        if (gpItems != null && gpItems.size() > 0) {
            try {

                List<AboModel.GooglePlayItem> savedItems = Platform.savePayments(gpItems);

                if (savedItems != null) {
                    for (int i = 0; i < savedItems.size(); i++) {
                        savedItems.get(i).confirmSync();
                    }
                }
            } catch (Throwable t) {
                if (doFire) {
                    EV.post("evPayLibRestoreFailed", null);
                }
                doFire = false;
            }

            // Saved even after a failure, so items confirmed before the failure keep their synced
            // mark.
            mAboModel.save();
        }

        // Runs even when there were no payments to send.
        mSSOModel.update(mFirstUpdate);
        mFirstUpdate = false;

        try {
            // get all sso / abo issues available right now

            List<PdfDocument> updateIssues = new ArrayList<>();

            // Needs a non-null state; otherwise the catch skips the access rebuild and the current
            // access stays.
            updateIssues.addAll(getState().getAllDocs());
            updateIssues.addAll(App.get().archive().getStoredDocuments());
            updateIssues.addAll(App.get().archive().getArchivedDocuments());

            List<Pair<String, String>> abosigs = Platform.performUpdateIssueAccess(updateIssues);
            setupProductAccess(getState(), abosigs, true);


        } catch (Throwable t) {

        }


        // The abo model serves as the access filter for the purge.
        App.this.purgeInaccesiblePdfsFromDisc(App.this.abo());


        if (doFire) {
            EV.post("evPayLibRestoreSuccess", null);
        }

        mAboSyncThread = null;
    }


    //region startDocDownload ---------------------------------------------------------------------------------------------------
    public boolean downloadDoc(PdfDocument doc) {

        // Demo documents download with trialKiosk false, all others with true.
        return downloadDoc(doc, !(doc instanceof PdfDemoDocument), false);
    }

    /**
     * doc must have a package, since dp is used without a null check. The document is archived and
     * saved before the download starts, and temporary access becomes local access. Returns
     * startDownload's result, or false when nothing starts: for example, a READY package that is
     * updated, with reloadUpdated false, starts nothing.
     */
    public boolean downloadDoc(PdfDocument doc, boolean trialKiosk, boolean reloadUpdated) {
        ArchiveModel archive = get().archive();

        DownloadPackage dp = getIssuePackage(doc);

        DownloadTask dTask = dp.download(trialKiosk);
        dTask.addDownloadCompletedListener(this);
        archive.addDocument(doc, true);

        archive.save();

        if (abo().hasTmpDocAccess(doc)) {
            abo().addLocalDocAccess(doc);
        }

        // download unless the package is ready, or is ready but updated and reloading of updated docs is requested
        if (dp.getStatus() != DownloadPackage.PackageStatus.READY || ((doc.isUpdated() && reloadUpdated))) {
            return dTask.startDownload();
        }

        return false;
    }
    //endregion------------------------------------------------------------------------------------------------------

    protected boolean webViewShouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    /**
     * Same default for URLs opened in a new window.
     */
    protected boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView view, String url) {
        return false;
    }


}
