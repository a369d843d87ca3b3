/*
 * Mirrors the stored opt-in preferences into the Firebase Analytics and Crashlytics collection
 * switches, and keeps three login and subscription user properties and one saved-articles user
 * property in sync. The constructor initializes Firebase, applies both stored settings, registers
 * for four app events and sets all properties once. uiEvent then re-runs updateUserProperties,
 * updateUserBookmarks or both when those events arrive. Screen tracking records a screen view and
 * a "screen" event, then forwards the screen path to In-App Messaging, which fires only when
 * tracking is enabled and consent is given.
 */
package de.torrera.model.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.p4p.model.SSOModel;

import de.torrera.model.bookmarks.SZBookmarkItem;

public class FirebaseAnalyticsManager implements EvReceiver {

    private static final boolean DBG = false;

    /**
     * The key name changes when C.HOCKEY_APPID_SETTING is STA, so that build stores its choice
     * under a separate entry; isTrackingDisabled and setTrackingDisabled read and write it.
     */
    public static final String PREF_FIREBASE_TRACKING_ON = C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.STA ? "prefStaFirebaseTrackingOn" : "prefFirebaseTrackingOn";
    public static final String PREF_CRASHLYTICS_TRACKING_ON = C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.STA ? "prefStaCrashlyticsTrackingOn" : "prefCrashlyticsTrackingOn";

    private static final String TAG = FirebaseAnalyticsManager.class.getSimpleName();

    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseCrashlytics mFirebaseCrashlytics;

    public static FirebaseInAppMessaging getInAppMessaging() {
        // Any failure to obtain the instance yields null instead of an exception, so callers must
        // null-check, as triggerInAppMessagingEvent does.
        try {
            return FirebaseInAppMessaging.getInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    public FirebaseAnalyticsManager(Context ctx) {
        // The default Firebase app is initialized before the Analytics and Crashlytics instances
        // are requested below.
        FirebaseApp.initializeApp(ctx);

        // A failure here is swallowed and leaves the field null; every later use checks for null
        // and then does nothing.
        try {
            // Obtain the Firebase Analytics instance
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

            if (mFirebaseAnalytics != null) {
                // Apply the stored Analytics collection setting
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(!isTrackingDisabled());
            }
        } catch (Throwable e) { }

        try {
            // Obtain the Firebase Crashlytics instance
            mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();

            if (mFirebaseCrashlytics != null) {
                // Apply the stored Crashlytics collection setting
                mFirebaseCrashlytics.setCrashlyticsCollectionEnabled(!isCrashlyticsDisabled());
            }
        } catch (Throwable e) { }

        // These four names are the ones uiEvent matches case-insensitively, so a new registration
        // needs a matching branch there.
        EV.register("evSSOStateChanged", this);
        EV.register("EV_BOOKMARK_UPDATED", this);
        EV.register("EV_BOOKMARKS_RELOADED", this);

        EV.register("evAppInitDone", this);

        // configure user properties (subscription type, has subscription ...)
        updateUserProperties();

        // configure user property (has saved articles)
        updateUserBookmarks();
    }

    // private methods

    private void updateUserBookmarks() {
        if (mFirebaseAnalytics == null) {
            return;
        }

        // When the bookmark store is null the property is left as it was rather than set to
        // "false".
        if (App.get().bookmarks() != null) {
            boolean hasBookmarks = false;

            // Only SZBookmarkItem entries count, and the loop stops at the first one; a list
            // holding only other BookmarkItem types yields "false".
            for (BookmarkItem item : App.get().bookmarks().getItems()) {
                if (item instanceof SZBookmarkItem) {
                    hasBookmarks = true;
                    break;
                }
            }

            if (hasBookmarks) {
                mFirebaseAnalytics.setUserProperty("has_saved_articles", "true");
            } else {
                mFirebaseAnalytics.setUserProperty("has_saved_articles", "false");
            }
        }
    }

    private void updateUserProperties() {
        // Without an Analytics instance no property is written at all.
        if (mFirebaseAnalytics == null) {
            return;
        }

        SSOModel mSSOModel = App.get().sso();

        // Each branch writes all three properties; a null SSO model gets the same values as a
        // logged-out user without a subscription.
        if (mSSOModel != null) {
            // has logged in
            if (mSSOModel.isLoggedIn()) {
                mFirebaseAnalytics.setUserProperty("has_logged_in", "true");
            } else {
                mFirebaseAnalytics.setUserProperty("has_logged_in", "false");
            }

            // subscription type
            if (mSSOModel.getAboType() != null) {
                // The property holds the toString text of the subscription type.
                mFirebaseAnalytics.setUserProperty("subscription_type", mSSOModel.getAboType().toString());
            } else {
                mFirebaseAnalytics.setUserProperty("subscription_type", "SZ_NO_DIGITAL_ABO");
            }

            // active subscription
            if (mSSOModel.hasActiveSupscription()) {
                mFirebaseAnalytics.setUserProperty("has_subscription", "true");
            } else {
                mFirebaseAnalytics.setUserProperty("has_subscription", "false");
            }
        } else {
            mFirebaseAnalytics.setUserProperty("has_logged_in", "false");
            mFirebaseAnalytics.setUserProperty("subscription_type", "SZ_NO_DIGITAL_ABO");
            mFirebaseAnalytics.setUserProperty("has_subscription", "false");
        }
    }

    // public methods

    public String debugInfoString() {
        // "TRUE" means collection is on; both lines read the stored preferences, not the live SDK
        // state.
        return "Google Firebase: " + (isTrackingDisabled() ? "FALSE" : "TRUE") + "\n" +
                "Google Crashlytics: " + (isCrashlyticsDisabled() ? "FALSE" : "TRUE") + "\n";
    }

    public boolean isCrashlyticsDisabled() {
        SharedPreferences pref = App.getPreferences();

        // A missing key counts as disabled, so collection is opt-in: a fresh install reports true
        // until setCrashlyticsDisabled(false) stores true.
        if (pref.contains(PREF_CRASHLYTICS_TRACKING_ON)) {
            return !pref.getBoolean(PREF_CRASHLYTICS_TRACKING_ON, false);
        } else {
            return true;
        }
    }

    public boolean isTrackingDisabled() {
        SharedPreferences pref = App.getPreferences();

        if (pref.contains(PREF_FIREBASE_TRACKING_ON)) {
            return !pref.getBoolean(PREF_FIREBASE_TRACKING_ON, false);
        } else {
            return true;
        }
    }

    public void setCrashlyticsDisabled(boolean disabled) {
        SharedPreferences pref = App.getPreferences();
        SharedPreferences.Editor editor = pref.edit();

        // The first call always stores the value and updates the SDK, even when it disables.
        if (!pref.contains(PREF_CRASHLYTICS_TRACKING_ON)) {
            editor.putBoolean(PREF_CRASHLYTICS_TRACKING_ON, !disabled).apply();
        } else {
            // An unchanged request returns early without touching the SDK; e.g. stored true and
            // disabled=false gives false == !true, so it returns.
            if (disabled == !pref.getBoolean(PREF_CRASHLYTICS_TRACKING_ON, false)) {
                return;
            }
            editor.putBoolean(PREF_CRASHLYTICS_TRACKING_ON, !disabled).apply();
        }

        // Only after a stored change is the live Crashlytics switch updated.
        if (mFirebaseCrashlytics != null) {
            mFirebaseCrashlytics.setCrashlyticsCollectionEnabled(!disabled);
        }
    }

    public void setTrackingDisabled(boolean disabled) {
        SharedPreferences pref = App.getPreferences();
        SharedPreferences.Editor editor = pref.edit();

        // Same write-once, skip-if-unchanged logic as setCrashlyticsDisabled, applied to the
        // Analytics key and switch.
        if (!pref.contains(PREF_FIREBASE_TRACKING_ON)) {
            editor.putBoolean(PREF_FIREBASE_TRACKING_ON, !disabled).apply();
        } else {
            if (disabled == !pref.getBoolean(PREF_FIREBASE_TRACKING_ON, false)) {
                return;
            }
            editor.putBoolean(PREF_FIREBASE_TRACKING_ON, !disabled).apply();
        }

        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(!disabled);
        }
    }

    public void trackScreen(Activity activity, String screenPath, String screenClass) {
        log("trackScreen | screenName -> " + screenPath + ", screenClass -> " + screenClass);

        // With no Analytics instance nothing happens, including no In-App Messaging trigger.
        if (mFirebaseAnalytics != null) {
            // view screen
            mFirebaseAnalytics.setCurrentScreen(activity, screenPath, null);

            // log event
            Bundle bundle = new Bundle();
            bundle.putString("screenName", screenPath);
            mFirebaseAnalytics.logEvent("screen", bundle);

            // The screen path itself is used as the In-App Messaging event name.
            triggerInAppMessagingEvent(screenPath);
        }
    }

    public void triggerInAppMessagingEvent(String eventName) {
        log("triggerInAppMessagingEvent | isTrackingDisabled ? " + isTrackingDisabled() + ", hasConsent ? " + ConsentManager.get().hasConsentGiven());

        // Both the stored opt-in and consent from ConsentManager are required; if either is
        // missing the trigger is skipped.
        if (isTrackingDisabled() || !ConsentManager.get().hasConsentGiven()) {
            return;
        }

        log("triggerInAppMessagingEvent | eventName -> " + eventName);

        FirebaseInAppMessaging messaging = getInAppMessaging();

        if (messaging != null) {
            messaging.triggerEvent(eventName);
        }
    }

    @Override
    public boolean uiEvent(String event, Object obj) {
        if (event != null) {
            // evAppInitDone refreshes both property groups, an SSO change only the login and
            // subscription ones, and either bookmark event only has_saved_articles.
            if (event.equalsIgnoreCase("evAppInitDone")) {
                // configure user properties (subscription type, has subscription ...)
                updateUserProperties();

                // configure user property (has saved articles)
                updateUserBookmarks();
            } else if (event.equalsIgnoreCase("evSSOStateChanged")) {
                // configure user properties (subscription type, has subscription ...)
                updateUserProperties();
            } else if (event.equalsIgnoreCase("EV_BOOKMARK_UPDATED") || event.equalsIgnoreCase("EV_BOOKMARKS_RELOADED")) {
               // configure user property (has saved articles)
                updateUserBookmarks();
            }
        }

        // true is returned for every event, including names not handled above.
        return true;
    }

    private void log(String msg) {
    }
}
