// Stand-in for Google Analytics v4's HitBuilders (see GoogleAnalytics.java): builds the hit's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class HitBuilder<T extends HitBuilder> {
		protected final Map<String, String> mMap = new HashMap<>();

		@SuppressWarnings("unchecked")
		public T set(String key, String value) {
			mMap.put(key, value);
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension) {
			return set("&cd" + index, dimension);
		}

		public T setCustomMetric(int index, float metric) {
			return set("&cm" + index, Float.toString(metric));
		}

		public Map<String, String> build() {
			return new HashMap<>(mMap);
		}
	}

	/**
	 * Unlike the library's builders, which set the hit type under &t (screenview here, event for
	 * EventBuilder) when built, these builders set no &t.
	 */
	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}

		public EventBuilder setValue(long value) {
			return set("&ev", Long.toString(value));
		}
	}
}
