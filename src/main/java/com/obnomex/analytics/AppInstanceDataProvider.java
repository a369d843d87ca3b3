package com.obnomex.analytics;

import java.util.Map;

/**
 * The app's data that P4PLifeTracker sends with each event.
 */
public interface AppInstanceDataProvider {

	String getUDID() throws IllegalStateException;

	void setupP4PLifeTrackingCustomParams(Map<String, Object> a_CustomParams) throws IllegalStateException;
}
