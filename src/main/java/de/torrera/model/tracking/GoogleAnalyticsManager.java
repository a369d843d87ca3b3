/*
 * Wraps one Google Analytics tracker. The constructor picks a dispatch period by build type,
 * applies the stored opt-out, and creates the tracker with the app name, exception reporting and
 * IP anonymization. Custom dimensions and metrics are staged in two maps and attached to the next
 * hit sent by trackView or trackEvent, then cleared. As with the Firebase settings, a missing
 * opt-in preference means tracking is disabled.
 */
package de.torrera.model.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import de.torrera.R;
import de.torrera.SZApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalyticsManager {

    public static final String CATEGORY_EVENT = "useraction";
    /**
     * This key also switches to a separate name for the STA build setting.
     */
    public static final String PREF_GA_TRACKING_ON = C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.STA ? "prefStaGATrackingOn" : "prefGATrackingOn";

    private Tracker tracker;
    /**
     * Pending values keyed by custom index; setting the same index twice before a hit keeps only
     * the later value.
     */
    private Map<Integer, String> customDimensions = new HashMap<>();
    private Map<Integer, Float> customMetrics = new HashMap<>();

    public GoogleAnalyticsManager(Context ctx) {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(ctx);

        // Non-release builds dispatch every 90 seconds and Amazon release builds every 30 minutes;
        // other release builds keep the library default.
        if (!App.appIsReleaseBuild()) {
            ga.setLocalDispatchPeriod(90); // 90 Sekunden
        } else if (SZApp.get().isAmazon()) {
            ga.setLocalDispatchPeriod(30 * 60); // 30 Minuten
        }

        // Opt-out comes from the same preference isTrackingDisabled reads, before any hit can be
        // sent.
        ga.setAppOptOut(isTrackingDisabled());
        tracker = ga.newTracker("UA-00000000-0");
        tracker.setAppName(getAppName(ctx));
        tracker.enableExceptionReporting(true);
        tracker.setAnonymizeIp(true);
    }

    /**
     * Every staged dimension and metric is copied onto the builder, then both maps are cleared, so
     * each value goes out with exactly one hit.
     */
    private void applyCustomValues(HitBuilders.HitBuilder builder) {
        for (Integer index : customDimensions.keySet()) {
            builder.setCustomDimension(index, customDimensions.get(index));
        }
        for (Integer index : customMetrics.keySet()) {
            builder.setCustomMetric(index, customMetrics.get(index));
        }

        customDimensions.clear();
        customMetrics.clear();
    }

    private String getAppName(Context ctx) {
        String name = ctx.getString(R.string.trackingAppName);
        String postfix = ctx.getString(R.string.trackingAppNamePostfix);
        // E.g. name "A" and postfix "B" give "A B"; an empty postfix leaves the name alone, and
        // trim strips outer whitespace either way.
        if (postfix.length() > 0) {
            List<String> list = new ArrayList<>();
            list.add(name);
            list.add(postfix);
            name = TextUtils.join(" ", list);
        }
        return name.trim();
    }

    public String debugInfoString() {
        return "Google Analytics: " + (isTrackingDisabled() ? "FALSE" : "TRUE") + "\n";
    }

    public boolean isTrackingDisabled() {
        SharedPreferences pref = App.getPreferences();

        // A missing key counts as disabled.
        if (pref.contains(PREF_GA_TRACKING_ON)) {
            return !pref.getBoolean(PREF_GA_TRACKING_ON, false);
        } else {
            return true;
        }
    }

    public void setCustomDimension(Integer index, String value) {
        customDimensions.put(index, value);
    }

    public void setCustomMetric(Integer index, Float value) {
        customMetrics.put(index, value);
    }

    public void setTrackingDisabled(boolean disabled) {
        SharedPreferences pref = App.getPreferences();
        SharedPreferences.Editor editor = pref.edit();

        if (!pref.contains(PREF_GA_TRACKING_ON)) {
            editor.putBoolean(PREF_GA_TRACKING_ON, !disabled).apply();
        } else {
            // An unchanged request returns early; otherwise the opt-out is applied through the
            // instance for the App.get() context.
            if (disabled == !pref.getBoolean(PREF_GA_TRACKING_ON, false)) {
                return;
            }
            editor.putBoolean(PREF_GA_TRACKING_ON, !disabled).apply();
        }

        GoogleAnalytics ga = GoogleAnalytics.getInstance(App.get());
        ga.setAppOptOut(disabled);
    }

    public void trackEvent(String action, String label) {
        // Uses the fixed "useraction" category.
        trackEvent(CATEGORY_EVENT, action, label);
    }

    public void trackEvent(String action, String label, long value) {
        trackEvent(CATEGORY_EVENT, action, label, value);
    }

    public void trackScreen(Activity mActivity, String screenName, String screenClass) {
        // Sends a bare screen view without applying staged custom values, so they stay queued for
        // the next trackView or trackEvent call.
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void trackView(String name) {
        if (tracker != null) {
            tracker.setScreenName(name);

            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            applyCustomValues(builder);
            tracker.send(builder.build());
        }
    }

    public void trackEvent(String category, String action, String label) {
        if (tracker != null) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

            if (category != null) {
                // Newlines become spaces, e.g. "Top\nNews" becomes "Top News"; null fields are
                // left unset on the builder.
                eventBuilder.setCategory(category.replaceAll("\n", " "));
            }
            if (action != null) {
                eventBuilder.setAction(action.replaceAll("\n", " "));
            }
            if (label != null) {
                eventBuilder.setLabel(label.replaceAll("\n", " "));
            }

            applyCustomValues(eventBuilder);
            tracker.send(eventBuilder.build());
        }
    }

    public void trackEvent(String category, String action, String label, long value) {
        if (tracker != null) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

            if (category != null) {
                eventBuilder.setCategory(category.replaceAll("\n", " "));
            }
            if (action != null) {
                eventBuilder.setAction(action.replaceAll("\n", " "));
            }
            if (label != null) {
                eventBuilder.setLabel(label.replaceAll("\n", " "));
            }

            // Same as the three-argument form, plus a numeric value on the hit.
            eventBuilder.setValue(value);
            applyCustomValues(eventBuilder);
            tracker.send(eventBuilder.build());
        }
    }

}
