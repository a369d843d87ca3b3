/*
 * Builds one process-wide tracker. initializer() returns an Initializer, its setters fill in the
 * app id, bundle, pins and flags, and init() stores a tracker built on it in the static slot that
 * get() returns. For each event, trackEvent asks the AppInstanceDataProvider for the udid and
 * custom parameters, then writes a single info log line.
 */
package com.obnomex.analytics;

import android.app.Application;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The library's event tracker. It logs each event it is given, with the app's id, bundle, udid
 * and custom parameters, unless TrackingManager has tracking switched off. It sends to no server.
 */
public class P4PLifeTracker {

	public static final String DBG_TAG = "P4PLifeTracker";

	private static P4PLifeTracker smInstance;

	/**
	 * This is the Initializer itself, not a copy, and trackEvent reads its fields on every call,
	 * so setters called after init still change later log lines.
	 */
	private final Initializer mSettings;

	public static Initializer initializer(Application a_App, AppInstanceDataProvider a_DataProvider, boolean a_Enabled) {
		return new Initializer(a_App, a_DataProvider, a_Enabled);
	}

	public static P4PLifeTracker get() {
		// Null until Initializer.init has run; each call to init replaces the instance.
		return smInstance;
	}

	private P4PLifeTracker(Initializer a_Settings) {
		mSettings = a_Settings;
	}

	public void trackEvent(String a_Event, String... a_Params) {
		// The constructor flag is checked first, so a disabled tracker never reads the preferences
		// behind TrackingManager.
		if (!mSettings.mEnabled || TrackingManager.get().trackingIsOFF())
			return;
		String udid = null;
		HashMap<String, Object> custom = new HashMap<>();
		// If getUDID throws, udid stays null and custom stays empty; if only the custom-parameter
		// call throws, the udid is kept and custom holds whatever was put before the throw.
		try {
			udid = mSettings.mDataProvider.getUDID();
			mSettings.mDataProvider.setupP4PLifeTrackingCustomParams(custom);
		} catch (IllegalStateException e) {
			// app data not ready yet: the event goes without it
		}
		// With no params the list prints as "[]"; a tracker set up with setNotInMainProcess adds
		// the marker to every line.
		Log.i(DBG_TAG, a_Event + " " + Arrays.toString(a_Params) + " app=" + mSettings.mApplicationId + "/" + mSettings.mApplicationBundle
				+ " udid=" + udid + " custom=" + custom + (mSettings.mMainProcess ? "" : " (not main process)"));
	}

	public static class Initializer {
		private final Application mApp;
		private final AppInstanceDataProvider mDataProvider;
		private final boolean mEnabled;
		private String mApplicationBundle, mApplicationId, mCertPinHost;
		private String[] mCertPins;
		private boolean mDbgEnabled, mMainProcess = true;

		Initializer(Application a_App, AppInstanceDataProvider a_DataProvider, boolean a_Enabled) {
			mApp = a_App;
			mDataProvider = a_DataProvider;
			mEnabled = a_Enabled;
		}

		public void setApplicationBundle(String a_Bundle) {
			mApplicationBundle = a_Bundle;
		}

		public void setApplicationId(String a_Id) {
			mApplicationId = a_Id;
		}

		public void setCertPins(String a_Host, String... a_Pins) {
			mCertPinHost = a_Host;
			mCertPins = a_Pins;
		}

		public void setDbgEnabled(boolean a_Dbg) {
			mDbgEnabled = a_Dbg;
		}

		public void setNotInMainProcess() {
			mMainProcess = false;
		}

		public void init() {
			// The tracker keeps this Initializer, so get() stays null until here; the debug line
			// logs only the number of pins, not their values.
			smInstance = new P4PLifeTracker(this);
			if (mDbgEnabled)
				Log.d(DBG_TAG, "init " + mApplicationId + " in " + mApp.getPackageName() + ", pins for " + mCertPinHost + ": " + (mCertPins != null ? mCertPins.length : 0));
		}
	}
}
