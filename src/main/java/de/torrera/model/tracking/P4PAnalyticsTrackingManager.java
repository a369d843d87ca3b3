/*
 * Switches the shared TrackingManager off on construction and reports its off state;
 * setTrackingDisabled changes nothing and debugInfoString returns an empty string.
 */
package de.torrera.model.tracking;

import android.app.Application;

import com.obnomex.analytics.TrackingManager;

public class P4PAnalyticsTrackingManager {

    public P4PAnalyticsTrackingManager(Application ctx) {
        TrackingManager.get().trackingSwitchOFF();
    }

    public String debugInfoString() {
        return "";
    }

    public boolean isTrackingDisabled() {
        return TrackingManager.get().trackingIsOFF();
    }

    public void setTrackingDisabled(boolean disabled) {
    }
}
