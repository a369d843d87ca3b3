// Stand-in for Google Analytics v4's Tracker (see GoogleAnalytics.java): keeps the screen name and records the hits it would send (none while the app is opted out), sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	/** Every hit the real library would send, in order. */
	public static final List<Map<String, String>> sSentHits = Collections.synchronizedList(new ArrayList<>());

	private String mScreenName;

	public void setAppName(String name) {
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void setAnonymizeIp(boolean anonymize) {
	}

	public void setScreenName(String name) {
		mScreenName = name;
	}

	public void send(Map<String, String> hit) {
		if (GoogleAnalytics.getInstance(null).getAppOptOut()) return;
		Map<String, String> h = new HashMap<>(hit);
		if (mScreenName != null) h.put("&cd", mScreenName);
		sSentHits.add(h);
	}
}
