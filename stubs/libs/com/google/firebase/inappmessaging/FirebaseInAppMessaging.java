// Stand-in for Firebase In-App Messaging, because no registry serves it: it holds the suppression switch and the events triggered; it has no campaigns to show.
package com.google.firebase.inappmessaging;

import java.util.ArrayList;
import java.util.List;

public class FirebaseInAppMessaging {
	private static final FirebaseInAppMessaging sInstance = new FirebaseInAppMessaging();

	private boolean mSuppressed;
	private final List<String> mTriggeredEvents = new ArrayList<>();

	public static FirebaseInAppMessaging getInstance() {
		return sInstance;
	}

	public void setMessagesSuppressed(boolean suppressed) {
		mSuppressed = suppressed;
	}

	public void triggerEvent(String eventName) {
		mTriggeredEvents.add(eventName);
	}
}
