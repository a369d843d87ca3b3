// Stand-in for Google Analytics v4 (play-services-analytics): the only served version with these classes (8.4.0) fails at run time against today's play-services-basement; records nothing, sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private boolean mAppOptOut;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public void setLocalDispatchPeriod(int seconds) {
	}

	public void setAppOptOut(boolean optOut) {
		mAppOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return mAppOptOut;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
