package com.obnomex.analytics;

import com.obnomex.p4p.App;

/**
 * The library tracker's on/off switch, kept in the app preferences across starts.
 */
public class TrackingManager {

	private static final String PREF_TRACKING_OFF = "p4pTrackingOff";
	private static TrackingManager smInstance;

	public static synchronized TrackingManager get() {
		if (smInstance == null)
			smInstance = new TrackingManager();
		return smInstance;
	}

	public boolean trackingIsOFF() {
		return App.getPreferences().getBoolean(PREF_TRACKING_OFF, false);
	}

	public void trackingSwitchOFF() {
		App.getPreferences().edit().putBoolean(PREF_TRACKING_OFF, true).apply();
	}
}
