/*
 * Builds the app's AppState in the background. It first settles which user is active, may publish
 * a cached state early for a quick start, and waits a bounded time for network. It then downloads
 * the config, server version, compatibility check, kiosk, issues, regions, ads, optional
 * subscription ids, HTML pages and hello message, falling back to the P4PCache models when a fetch
 * yields nothing. Exceptions in most steps end in resetSettings, which wipes settings and returns
 * INIT_ERROR; missing network or missing data ends in loadCachedState. A complete state is
 * installed through applyState, document access is refreshed and the cache saved, and
 * onPostExecute publishes the result.
 */
package com.obnomex.p4p;

import android.util.Pair;

import com.obnomex.p4p.model.AdsModel;
import com.obnomex.p4p.model.ForcedUpdateModel;
import com.obnomex.p4p.model.HelloMessageModel;
import com.obnomex.p4p.model.IssuesModel;
import com.obnomex.p4p.model.KioskModel;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.RegionModel;
import com.obnomex.p4p.model.SubscriptionModel;
import com.obnomex.p4pnext.model.AppRepository;
import com.obnomex.p4pnext.model.ConfigJSON;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The Boolean argument, when given together with a user id, is taken as the user-changed flag. The
 * result is never null on the paths shown: every exit returns a fresh or current AppState.
 */
public class AppInitAsyncTask extends P4PAsyncTask<Boolean, Void, AppState> {

    public static final boolean DBG = false;
    public static final String DBG_TAG = "AppInitAsyncTask";

    /**
     * Set by the constructor; when it is null, or no argument is passed, doInBackground replaces
     * it with the current user from BasePayLib.
     */
    protected String mUserId;
    /**
     * Set true when C.get.BASE_URL differs from the server URL stored in settings, and the stored
     * URL is updated at the same time.
     */
    protected boolean serverChanged;
    protected boolean mUserChanged;

    /**
     * When false, doInBackground tries to publish a cached state before going online. It becomes
     * true if that works, which also skips setupAppInitTimeout.
     */
    protected boolean mIsHotStart = false;

    public AppInitAsyncTask(String userId, boolean isHotStart) {
        super();
        mUserId = userId;
        mIsHotStart = isHotStart;
    }

    /**
     * Installs the state and loads SS for mUserId. Managed items are restored from the store only
     * for a state not restored from cache and only while the network is up.
     */
    private void applyState(AppState state) {
        App.get().setState(state);
        App.get().loadSS(mUserId);
        if (!state.isRestoredState()) {
            if (Settings.hasNetwork()) {
                App.get().restoreManagedItemsFromStore();
            }
        }
    }

    /**
     * Settings are cleared and saved with every error swallowed, so callers always get a non-null
     * INIT_ERROR state even if the wipe itself fails.
     */
    private synchronized AppState resetSettings() {
        try {
            Settings.get().clear();
            Settings.get().save();
        } catch (Throwable ex) {
            /* ignore */
        }
        return new AppState(AppState.INIT_ERROR);
    }

    /**
     * clearConfig true yields INIT_OK with the restored flag set, which is used for the early
     * cold-start publish; false yields INIT_OK_CACHED. Success needs stored config JSON plus
     * cached kiosk and region models. Any missing piece gives INIT_ERROR_NO_NETWORK instead.
     */
    private AppState loadCachedState(boolean clearConfig) {
        AppState state = null;
        if (clearConfig) {
            state = new AppState(AppState.INIT_OK, true); // Restore state with flag TRUE
        } else {
            state = new AppState(AppState.INIT_OK_CACHED);
        }

        // Loaded on demand, because every model read below comes from the cache.
        if (!P4PCache.get().isLoaded()) {
            P4PCache.get().load();
        }
        if (Settings.get().isSetString(4)) {
            String sz_json = Settings.get().getString(Settings.APP_CONFIG_JSON);
            try {
                JSONObject json_appConfig = new JSONObject(sz_json);
                ConfigJSON jsonConfig = ConfigJSON.parse(json_appConfig);
                AppRepository appRepository = AppRepository
                        .fromJSON(json_appConfig);

                state.setAppRepository(appRepository);
                state.setConfigJSON(jsonConfig);
            } catch (Throwable e) {
                // Stored config that no longer parses is removed together with its last-update
                // time, so later offline starts stop retrying it.
                Settings.get().unsetString(Settings.APP_CONFIG_JSON);
                Settings.get().unsetString(Settings.APP_CONFIG_LAST_UPDATE);
                Settings.get().save();
                return new AppState(AppState.INIT_ERROR_NO_NETWORK);
            }

            if (P4PCache.get().isLoaded()) {
                try {
                    KioskModel kiosk = P4PCache.get().getKioskModel();
                    // Kiosk and regions are mandatory. Throwing here lands in the catch below and
                    // the method falls through to the no-network error, while issues and ads fall
                    // back to empty models.
                    if (kiosk == null)
                        throw new IllegalStateException();

                    IssuesModel issues = P4PCache.get().getIssuesModel();
                    if (issues == null)
                        issues = new IssuesModel();

                    RegionModel regions = P4PCache.get().getRegionModel();
                    if (regions == null)
                        throw new IllegalStateException();

                    AdsModel ads = P4PCache.get().getAdsModel();
                    if (ads == null)
                        ads = new AdsModel();

                    state.kioskModel = kiosk;
                    state.issuesModel = issues;
                    state.regionModel = regions;
                    state.adsModel = ads;
                    if (C.get.SUBSCRIPTIONS_ENABLED) {
                        state.subscriptionModel = P4PCache.get().getSubscriptionModel();
                    }
                    state.helloMessageModel = P4PCache.get().getHelloMessageModel();
                    state.forcedUpdateModel = P4PCache.get().getForcedUpdate();
                    P4PCache.get().getServerVersion();
                    // Issues and products are processed before applyState so the state is complete
                    // when it becomes visible.
                    App.get().processIssues(state);
                    App.get().setupProducts(state);

                    applyState(state);
                    return state;
                } catch (Throwable ex) {
                    /* ignore */
                }
            }
        }

        return new AppState(AppState.INIT_ERROR_NO_NETWORK);
    }

    @Override
    protected AppState doInBackground(Boolean... args) {

        // When an argument arrives with a known user id, all user lookup and the reuse checks
        // below are skipped.
        if ((args.length > 0) && (args[0] != null) && (mUserId != null)) {
            mUserChanged = args[0];
        } else {
            mUserId = BasePayLib.get().getCurrentUserId();
            // poll up to 200 times, 75 ms apart
            int waitSecs = 200;
            // At most 200 polls of 75 ms each, so roughly 15 seconds of waiting before giving up
            // on a user.
            while (mUserId == null && waitSecs > 0) {
                try {
                    Thread.sleep(75);
                } catch (Exception ex) {
                }
                mUserId = BasePayLib.get().getCurrentUserId();
                waitSecs--;
            }
            if (mUserId == null) {
                // No user after waiting: settings are wiped and INIT_ERROR is returned.
                return resetSettings();
            } else if (Settings.initForUser(App.get().getApplicationContext(), mUserId)) {
                mUserChanged = true;
                if (App.get().getState() != null) {
                    App.get().getState().invalidate();
                }
                App.get().afterInitSettings();
            } else {
                // Same user: the current state is returned without network work if it is INIT_OK,
                // valid and younger than REINIT_INTERVAL_MS, or if it is cache-only and the device
                // is still offline.
                AppState state = App.get().getState();
                if ((state != null) && (state.getStatusCode() == AppState.INIT_OK) && state.isValid() &&
                        (state.timeSinceInit() < C.get.REINIT_INTERVAL_MS)) {
                    return state;
                }
                if ((state != null) && (state.getStatusCode() == AppState.INIT_OK_CACHED) && !Settings.hasNetwork()) {
                    return state;
                }
            }
        }
        serverChanged = false;
        // The comparison ignores case, so a stored URL differing only in letter case does not
        // count as a server change.
        if (!C.get.BASE_URL.equalsIgnoreCase(Settings.get().getString(Settings.LAST_SERVER_URL))) {
            serverChanged = true;
            Settings.get().setString(Settings.LAST_SERVER_URL, C.get.BASE_URL);
        }

        if (!mIsHotStart) {
            // On a cold start the cached state is published and fireAppInit is called right away,
            // so the UI can run while the network refresh below continues.
            AppState hicache = loadCachedState(true);
            if (hicache != null && hicache.getStatusCode() == AppState.INIT_OK) {
                App.get().setState(hicache);
                App.get().fireAppInit();
                mIsHotStart = true;
            }
        }

        // Polls once a second for up to WAIT_FOR_CONNECTION_SECONDS.
        int secs = C.WAIT_FOR_CONNECTION_SECONDS;
        while (secs > 0 && !Settings.hasNetwork()) {
            try {
                Thread.sleep(1000);
            } catch (Throwable t) {
            }
            secs--;
        }

        // Still offline: fall back to the cached state, marked INIT_OK_CACHED, or an error.
        if (!Settings.hasNetwork())
            return loadCachedState(false);

        if (!mIsHotStart) {
            // start the init timeouts
            App.get().setupAppInitTimeout();
        }

        AppState state = null;

        try {
            P4PConsts cfg = P4PConsts.get;
            // The config is fetched with an authorized client using the in-app message
            // credentials. ConfigJSON parsing happens before the raw JSON is stored, so a parse
            // exception reaches the outer catch and wipes settings before anything is written.
            HttpHelper.Response<String> resp = HttpHelper.RequestGet(HttpHelper.getAuthorizedHttpClient(cfg.INAPP_MSG_HTTP_USER, cfg.INAPP_MSG_HTTP_PASS), C.get.CONFIG_URL);
            if (resp.httpOK()) {
                String szJson = resp.getContent();
                JSONObject json_appConfig = new JSONObject(szJson);

                ConfigJSON jsonConfig = ConfigJSON.parse(json_appConfig);
                Settings.get().setString(Settings.APP_CONFIG_JSON, szJson);

                state = new AppState(AppState.INIT_OK);
                state.setConfigJSON(jsonConfig);
                // The config's app-data update value is stored and the settings are saved before
                // the repository is built.
                Settings.get().setString(
                        2,
                        jsonConfig.getAppDataConfigUpdate());
                Settings.get().save();
                AppRepository appRepository = AppRepository
                        .fromJSON(json_appConfig);
                state.setAppRepository(appRepository);

            } else {
                // check if cache available
                if (Settings.get().isSetString(4)) {
                    // Non-OK response: the stored config is reused and the state is still INIT_OK,
                    // so the remaining fetches go ahead. If the stored config fails to parse, a
                    // network test runs and the cached fallback is used.
                    String sz_json = Settings.get().getString(Settings.APP_CONFIG_JSON);
                    try {
                        JSONObject json_appConfig = new JSONObject(sz_json);
                        ConfigJSON jsonConfig = ConfigJSON.parse(json_appConfig);
                        AppRepository appRepository = AppRepository
                                .fromJSON(json_appConfig);

                        state = new AppState(AppState.INIT_OK);
                        state.setAppRepository(appRepository);
                        state.setConfigJSON(jsonConfig);

                    } catch (Throwable e) {
                        Settings.runNetworkTest(C.get.CONFIG_URL);
                        return loadCachedState(false);
                    }
                } else {
                    Settings.runNetworkTest(C.get.CONFIG_URL);
                    return loadCachedState(false);
                }
            }
        } catch (Exception ex) {
            // Any exception while fetching or parsing the fresh config wipes settings.
            return resetSettings();
        }

        // check for server version
        try {
            String serverRoot = C.get.BASE_URL;
            // A non-OK answer is taken as the server being unreachable. A good answer stores the
            // version text in the cache with its last-modified time.
            String szurl = serverRoot + "/public/version";
            HttpHelper.Response<String> resp = HttpHelper.RequestGet(szurl);
            if (!resp.httpOK()) {
                Settings.runNetworkTest(szurl);
                return loadCachedState(false);
            } else {
                String serverVersion = resp.getContent();
                P4PCache.get().putServerVersion(serverVersion, resp.getLastModified());
            }
        } catch (Exception ex) {
            return resetSettings();
        }

        // compatibility check
        ForcedUpdateModel fu = null;
        try {
            // Builds, for example, BASE_URL + "/public/appcompatibility?ostype=ANDROID&osversion="
            // + the OS version + "&appversion=" + the app version. A non-OK answer leaves fu null,
            // meaning no forced update.
            String sb = C.get.BASE_URL
                    + "/public/appcompatibility?" + "ostype=ANDROID"
                    + "&" + "osversion="
                    + Settings.getOsVersion() + "&" + "appversion="
                    + Settings.getAppVersion(App.get());

            HttpHelper.Response<String> resp = HttpHelper
                    .RequestGet(sb.toString());
            if (resp.httpOK()) {
                fu = ForcedUpdateModel.fromJSON(resp.getContent());
                P4PCache.get().put(fu, resp.getLastModified());
            }

        } catch (Exception ex) {
            return resetSettings();
        }

        state.forcedUpdateModel = fu;

        // A forced update returns before any model is loaded, carrying only config, repository and
        // fu; onPostExecute still installs it.
        if (fu != null && fu.forcedUpdateRequired()) {
            state.setStatusCode(AppState.FORCED_UPDATE);
            return state;
        }

        // The fallbacks below read the cache, so it must be loaded first.
        if (!P4PCache.get().isLoaded())
            P4PCache.get().load();

        // kiosk model
        KioskModel kiosk = null;
        try {
            // Server kiosk first, then the cached one. With neither, the whole init falls back to
            // the cached state.
            kiosk = Platform.performUpdateKiosk();
            if (kiosk == null)
                kiosk = P4PCache.get().getKioskModel();

            if (kiosk == null)
                return loadCachedState(false);

        } catch (Exception ex) {
            return resetSettings();
        }
        state.kioskModel = kiosk;

        // issue model
        List<PdfGroup> issues = null;
        IssuesModel model = null;
        try {
            // Server groups replace the cached or empty model's groups only when non-null, so a
            // null response keeps the cached issues.
            model = P4PCache.get().getIssuesModel();
            if (model == null)
                model = new IssuesModel();

            issues = Platform.performUpdateIssues();
            if (issues != null)
                model.setGroups(issues);

        } catch (Exception ex) {
            return resetSettings();
        }
        state.issuesModel = model;

        // regions
        RegionModel rmodel = null;
        try {
            rmodel = Platform.performUpdateRegions();
            if (rmodel == null) {
                rmodel = P4PCache.get().getRegionModel();
            }

            if (rmodel == null)
                return loadCachedState(false);
        } catch (Exception ex) {
            return resetSettings();
        }
        state.regionModel = rmodel;

        // ads
        AdsModel admodel = null;
        try {
            // Ads are optional: an exception leaves adsModel null instead of failing the init.
            admodel = Platform.performUpdateAds(state.getAppRepository().getCustomParameter("adsUrl"));
            if (admodel == null) {
                admodel = P4PCache.get().getAdsModel();
            }

        } catch (Exception ex) {
            admodel = null;
        }
        state.adsModel = admodel;

        // subscriptions
        SubscriptionModel subscriptions = null;
        // Only when subscriptions are enabled. A non-OK answer leaves the model null, while an
        // exception wipes settings.
        if (C.get.SUBSCRIPTIONS_ENABLED) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(C.get.BASE_URL);
                sb.append("/google/subscriptionIds");
                HttpHelper.Response<String> resp = HttpHelper
                        .RequestGet(sb.toString());
                if (resp.httpOK()) {
                    subscriptions = SubscriptionModel.fromJSON(resp
                            .getContent());
                    P4PCache.get().put(subscriptions, resp.getLastModified());
                }

            } catch (Exception ex) {
                return resetSettings();
            }
        }
        state.subscriptionModel = subscriptions;
        try {
            // The legal notice, FAQ and privacy page updates are best effort, and each failure is
            // ignored on its own.
            Platform.performUpdateHtml("legalnotice", false);
        } catch (Exception ex) {

        }
        try {
            Platform.performUpdateHtml("faq", false);
        } catch (Exception ex) {
        }

        try {
            Platform.performUpdateHtml("privacy", false);
        } catch (Exception ex) {
        }

        // Hello message model
        try {
            // On failure helloMessageModel stays null.
            HelloMessageModel helloModel = Platform.performUpdateHelloMessage();
            state.helloMessageModel = helloModel;
        } catch (Exception ex) {

        }

        // update bookmarks
        if (App.get().bookmarks() != null) {
            App.get().bookmarks().updateBookmarks(false);
        }

        // The same finishing order as loadCachedState: process issues, set up products, then
        // install the state.
        App.get().processIssues(state);
        App.get().setupProducts(state);
        applyState(state);

        try {
            // Access is checked for the state's documents plus the stored and archived documents.
            // Any failure is ignored, so the installed state is still returned.
            List<PdfDocument> docsToCheck = new ArrayList<PdfDocument>();
            docsToCheck.addAll(state.getAllDocs());
            docsToCheck.addAll(App.get().archive().getStoredDocuments());
            docsToCheck.addAll(App.get().archive().getArchivedDocuments());

            List<Pair<String, String>> access = Platform.performUpdateIssueAccess(docsToCheck);
            App.get().setupProductAccess(state, access, true);
        } catch (Throwable ex) {
            /* ignore anything here */
        }

        synchronized (this) {
            // Saves P4PCache once all fetches have been made.
            P4PCache.get().save();
        }

        return state;
    }

    @Override
    protected void onPostExecute(AppState state) {
        super.onPostExecute(state);
        // The state is installed even if the task was cancelled; only the init event is skipped.
        App.get().setState(state);
        if (!isCancelled()) {
            App.get().fireAppInit();
        }
    }

}
