/*
 * Wraps the CeleraOne connector SDK as a process-wide singleton that registers the device, shares
 * its tracking id with WebViews as a cookie, and sends pageview events. The static init must run
 * first to build the connector settings. c1ConnectorInit then creates the connector and starts
 * device registration, whose callback sets the shared initialized flag. Each trackEvent call sends
 * from a new thread that waits for that flag. Tracking is opt-in through a boolean in the app
 * preferences.
 */
package de.torrera.model.tracking.c1sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.celeraone.connector.sdk.C1Connector;
import com.celeraone.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.celeraone.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.celeraone.connector.sdk.model.C1ConnectorSettings;
import com.celeraone.connector.sdk.model.entity.TrackEntity;
import com.celeraone.connector.sdk.remoting.ApiResponseStatus;
import com.celeraone.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import de.torrera.model.reader.SZHtmlAd;
import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlBaseItem;
import de.torrera.model.reader.SZHtmlPage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class C1 {


    /**
     * Service id used for device registration; events are sent under TRACKING_SERVICE_ID instead.
     */
    public static final String SERVICE_ID = "szde";
    /**
     * Tracking Service-ID
     */
    public static final String TRACKING_SERVICE_ID = "szdigital";
    public static final String ORIGIN = "app";
    public static final String STORE_ID = "SZDE";
    /**
     * Tracking Origin Value.
     */
    public static final String TRACKING_ORIGIN = "app";

    /**
     * Tracking Action Value for pageviews.
     */
    public static final String TRACKING_ACTION_PAGE_VIEW = "pageview";
    /**
     * Tracking site value.
     */
    public static final String TRACKING_SITE_VALUE = "Android/zeitungsapp";


    public static final int C1_PURCHASE_CONTROLLER_REQUEST_CODE = 1001;

    /**
     * The key name differs when C.HOCKEY_APPID_SETTING equals C.HOCKEY_APPID.STA, so the two
     * setups read and write separate opt-in entries.
     */
    public static final String PREF_C1_TRACKING_ON = C.HOCKEY_APPID_SETTING== C.HOCKEY_APPID.STA ? "prefStaC1TrackingOn": "prefC1TrackingOn";

    /**
     * Set only by init, so get() returns null until then; each init call replaces the previous
     * instance and its connector state.
     */
    private static C1 instance;

    /**
     * Null until c1ConnectorInit constructs it; public methods either check for null or rely on a
     * catch around the call.
     */
    private C1Connector mC1Connector;
    /**
     * Written by c1ConnectorInit and the registration callback, and read from the trackEvent
     * worker threads, hence atomic.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private AppEntity appEntity = new AppEntity();


    private C1() {

    }

    private AppEntity getAppEntity() {
        return appEntity;
    }

    /**
     * Builds the paid pageview event set for one reader item; the item's runtime type chooses CMS
     * id, channel, doc type, heading and kicker. CONTENT_ID is /product/issueId, then a page title
     * when known, then the content path: product P, issue 7, page title T and path x give
     * "/P/7/T/x". An item of none of the three types gets no CMS_ID, CHANNEL, DOC_TYPE, HEADING or
     * KICKER events.
     */
    private TrackEntity.Event[] buildItemEvents(SZHtmlBaseItem item) {
        List<TrackEntity.Event> events = new ArrayList<>();

        //REFERRER
        String referer = "";
        events.add(TrackEntity.Event.REFERRER.initValue(referer));
        String contentId = "/" + item.getDocument().getProduct() + "/" + item.getDocument().getIssueId();

        events.add(TrackEntity.Event.SITE.initValue(TRACKING_SITE_VALUE));
        events.add(TrackEntity.Event.URL.initValue(item.getContentPath()));
        events.add(TrackEntity.Event.ORIGIN.initValue(ORIGIN));
        events.add(TrackEntity.Event.ACTION.initValue(TRACKING_ACTION_PAGE_VIEW));

        events.add(TrackEntity.Event.ENTITLEMENT.initValue("paid"));

        if (item instanceof SZHtmlPage) {
            SZHtmlPage page = (SZHtmlPage) item;
            // A section page has no CMS id or kicker, so both go out empty, and its own title
            // serves as heading and content-id segment.
            events.add(TrackEntity.Event.CMS_ID.initValue(""));
            events.add(TrackEntity.Event.CHANNEL.initValue(page.getCategoryId()));
            events.add(TrackEntity.Event.DOC_TYPE.initValue("section"));
            events.add(TrackEntity.Event.HEADING.initValue(page.getTitle()));
            events.add(TrackEntity.Event.KICKER.initValue(""));
            contentId += "/" + page.getTitle();
        } else if (item instanceof SZHtmlArticle) {
            SZHtmlArticle article = (SZHtmlArticle) item;
            events.add(TrackEntity.Event.CMS_ID.initValue(article.getArticleId()));

            SZHtmlPage page = article.getParentPage();
            if (page != null) {
                events.add(TrackEntity.Event.CHANNEL.initValue(page.getCategoryId()));
                contentId += "/" + page.getTitle();
            } else {
                events.add(TrackEntity.Event.CHANNEL.initValue(""));
            }
            events.add(TrackEntity.Event.DOC_TYPE.initValue("article"));
            events.add(TrackEntity.Event.HEADING.initValue(article.getTitle()));
            events.add(TrackEntity.Event.KICKER.initValue(article.getSubtitle()));
        } else if (item instanceof SZHtmlAd) {
            SZHtmlAd ad = (SZHtmlAd) item;
            events.add(TrackEntity.Event.CMS_ID.initValue(ad.getAdId()));

            SZHtmlPage page = ad.getParentPage();
            if (page != null) {
                events.add(TrackEntity.Event.CHANNEL.initValue(page.getCategoryId()));
                contentId += "/" + page.getTitle();
            } else {
                events.add(TrackEntity.Event.CHANNEL.initValue(""));
            }
            // Ads are reported with doc type "article", keyed by their ad id, with blank heading
            // and kicker.
            events.add(TrackEntity.Event.DOC_TYPE.initValue("article"));
            events.add(TrackEntity.Event.HEADING.initValue(""));
            events.add(TrackEntity.Event.KICKER.initValue(""));
        }

        contentId += "/" + item.getContentPath();
        events.add(TrackEntity.Event.CONTENT_ID.initValue(contentId));


        return events.toArray(new TrackEntity.Event[events.size()]);
    }

    /**
     * Builds the event set for views outside an issue: entitlement "free", the given doc type, and
     * empty strings for every item-specific field, including CONTENT_ID and URL.
     */
    private TrackEntity.Event[] buildFreeEvents(String docType) {
        List<TrackEntity.Event> events = new ArrayList<>();

        //REFERRER
        String referer = "";
        events.add(TrackEntity.Event.REFERRER.initValue(referer));
        String contentId = "";
        events.add(TrackEntity.Event.CONTENT_ID.initValue(contentId));


        events.add(TrackEntity.Event.SITE.initValue(TRACKING_SITE_VALUE));
        events.add(TrackEntity.Event.URL.initValue(""));
        events.add(TrackEntity.Event.ORIGIN.initValue(ORIGIN));
        events.add(TrackEntity.Event.ACTION.initValue(TRACKING_ACTION_PAGE_VIEW));

        events.add(TrackEntity.Event.ENTITLEMENT.initValue("free"));

        events.add(TrackEntity.Event.CMS_ID.initValue(""));
        events.add(TrackEntity.Event.CHANNEL.initValue(""));
        events.add(TrackEntity.Event.DOC_TYPE.initValue(docType));
        events.add(TrackEntity.Event.HEADING.initValue(""));
        events.add(TrackEntity.Event.KICKER.initValue(""));


        return events.toArray(new TrackEntity.Event[events.size()]);
    }

    public static C1 get() {
        return instance;
    }

    /**
     * Uses the same endpoint for the API and CIP base URLs, turns the network security header on
     * and SDK logging off. Any error while building is swallowed, which leaves the new instance
     * without settings, so a later c1ConnectorInit fails quietly.
     */
    public static void init(App app, String endpointPath, String clientKey, String clientSecret, String tokenDeviceId) {
        instance = new C1();
        try {
            C1ConnectorSettings connectorSettings = new C1ConnectorSettings();
            connectorSettings.setApiBaseUrl(endpointPath);

            connectorSettings.setCipBaseUrl(endpointPath);
            connectorSettings.setStoreId(STORE_ID);
            connectorSettings.setOrigin(ORIGIN);
            connectorSettings.setClientKey(clientKey);
            connectorSettings.setClientSecret(clientSecret);
            connectorSettings.setAppId(tokenDeviceId);
            connectorSettings.setEnableNetworkSecurityHeader(true);

            connectorSettings.getC1LogSettings().setEnabled(false);

            instance.getAppEntity().setPreconditionModel(connectorSettings);
        } catch (Throwable ignore) {

        }

    }

    /**
     * Must follow init. Resets the initialized flag, builds the connector and registers the device
     * for SERVICE_ID. Only a successful registration sets the flag again, so after a failure or
     * cancel, trackEvent threads wait out the full timeout. If construction throws and no earlier
     * connector exists, the registration call throws and the outer catch swallows it.
     */
    public void c1ConnectorInit(Context context) {
        try {
            initialized.set(false);
            try {
                mC1Connector = new C1Connector(context, appEntity.getC1ConnectorSettings());
                mC1Connector.enableNetworkSecurityHeader(appEntity.isNetworkSecurityEnabled());
            }catch (Exception e) {

            }

            mC1Connector.registerDeviceForService(SERVICE_ID, new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
                @Override
                public void onSuccess(ApiResponseStatus apiResponseStatus, C1ConnectorTrackingIdResponse response) {
                    // Set before the cookie work, so waiting tracker threads proceed whatever the
                    // cookie step does.
                    initialized.set(true);
                    String creid = getTrackingId();

                    CookieManager cookieManager = CookieManager.getInstance();
                    // Copies the tracking id into a "creid" cookie so pages loaded in WebViews
                    // carry the same id. Nothing is written when the id is empty.
                    if ( creid != null && creid.length() > 0 && cookieManager != null) {
                        String cookieString = "creid=" + creid + "; path=/; secure; path=/; domain=.publisher.example";
                        cookieManager.setCookie("https://publisher.example", cookieString);
                        cookieManager.setCookie("https://publisher.example/", cookieString);

                        cookieString = "creid=" + creid + "; path=/; path=/; domain=.publisher.example";
                        cookieManager.setCookie("http://publisher.example", cookieString);
                        cookieManager.setCookie("http://publisher.example/", cookieString);
                        // flush persists the cookies instead of leaving them only in memory.
                        cookieManager.flush();

                    }
                }

                @Override
                public void onFailure(Exception e) {
                }

                @Override
                public void onCancel() {

                }
            });

        }catch (Exception ignore) {

        }
    }

    /**
     * This method and the lifecycle forwarders below pass activity events to the connector and do
     * nothing before one exists.
     */
    public void c1ConnectorOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (mC1Connector == null) return;
        mC1Connector.onActivityResult(requestCode, resultCode, data);
    }

    public void c1ConnectorOnDestroy() {
        if (mC1Connector == null) return;
        mC1Connector.onDestroy();
    }

    public void c1ConnectorOnPause() {
        if (mC1Connector == null) return;
        mC1Connector.onPause();
    }

    public void c1ConnectorOnResume() {
        if (mC1Connector == null) return;
        mC1Connector.onResume();
    }

    /**
     * Yields "C1: TRUE" when tracking is switched on and "C1: FALSE" otherwise.
     */
    public String debugInfoString() {
        return "C1: " + (isTrackingDisabled() ? "FALSE" : "TRUE") + "\n";
    }

    /**
     * Returns an empty string, never null, when the connector has no id or is missing; the
     * exception a missing connector causes is swallowed.
     */
    public String getTrackingId() {
        String creid = "";
        try {
            String trackingId = mC1Connector.getTrackingId();
            if (trackingId != null) creid = trackingId;
        } catch (Throwable ignore) {

        }
        return creid;
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * Writes to the connector only when no id is stored or the stored one differs ignoring case,
     * so repeating the same id causes no write. Errors are swallowed.
     */
    public void setTrackingId(String trackingId) {
        try {
            if (mC1Connector.getTrackingId() == null || !mC1Connector.getTrackingId().equalsIgnoreCase(trackingId))
                mC1Connector.setTrackingId(trackingId);
        }catch (Throwable ignore) {

        }

    }

    /**
     * Sends a free pageview of the given doc type; returns at once when no connector exists or the
     * user has not opted in.
     */
    public void trackEvent(final String docType) {
        if (mC1Connector == null || isTrackingDisabled()) return;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // wait up to 10 seconds for the device registration
                        int maxWait = 20;
                        // Polls every 500 ms, at most 20 times. After the last poll the event is
                        // sent even if registration never succeeded.
                        for (int i = 0; i < maxWait && (! initialized.get()); i++) {
                            SystemClock.sleep(500);
                        }

                        mC1Connector.trackEvent(TRACKING_SERVICE_ID, buildFreeEvents(docType), new WebServiceCallback<C1ConnectorFlushEventsResponse>() {
                            @Override
                            public void onSuccess(ApiResponseStatus status, C1ConnectorFlushEventsResponse response) {
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
                    } catch (Exception ignore) {

                    }
                }
            }).start();
        }catch (Exception ignore) {

        }
    }

    /**
     * Works like the doc-type variant, but sends a paid pageview whose events buildItemEvents
     * builds on the worker thread after the wait.
     */
    public void trackEvent(final SZHtmlBaseItem item) {
        if (mC1Connector == null || isTrackingDisabled()) return;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // wait up to 10 seconds for the device registration
                        int maxWait = 20;
                        for (int i = 0; i < maxWait &&  (! initialized.get()); i++) {
                            SystemClock.sleep(500);
                        }

                        mC1Connector.trackEvent(TRACKING_SERVICE_ID, buildItemEvents(item), new WebServiceCallback<C1ConnectorFlushEventsResponse>() {
                            @Override
                            public void onSuccess(ApiResponseStatus status, C1ConnectorFlushEventsResponse response) {
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
                    }catch (Exception ignore) {

                    }
                }
            }).start();
        }catch (Exception ignore) {

        }
    }

    /**
     * Tracking counts as disabled unless the preference exists and is true, so with no stored
     * value the user is opted out.
     */
    public boolean isTrackingDisabled() {
        SharedPreferences pref = App.getPreferences();
        if (pref.contains(PREF_C1_TRACKING_ON)) {
            return !pref.getBoolean(PREF_C1_TRACKING_ON, false);
        } else {
            return true;
        }
    }

    public void setTrackingDisabled(boolean trackingDisabled) {
        // Stores the inverse, since the preference records whether tracking is on;
        // isTrackingDisabled then returns exactly the passed value.
        App.getPreferences().edit().putBoolean(PREF_C1_TRACKING_ON, !trackingDisabled).apply();
    }
}
