// Stand-in for the CeleraOne connector SDK's TrackEntity, because no registry serves that SDK.
package com.celeraone.connector.sdk.model.entity;

public class TrackEntity {

	public static class Event {
		public static final Event REFERRER = new Event("referrer", null);
		public static final Event SITE = new Event("site", null);
		public static final Event URL = new Event("url", null);
		public static final Event ORIGIN = new Event("origin", null);
		public static final Event ACTION = new Event("action", null);
		public static final Event ENTITLEMENT = new Event("entitlement", null);
		public static final Event CMS_ID = new Event("cms_id", null);
		public static final Event CHANNEL = new Event("channel", null);
		public static final Event DOC_TYPE = new Event("doc_type", null);
		public static final Event HEADING = new Event("heading", null);
		public static final Event KICKER = new Event("kicker", null);
		public static final Event CONTENT_ID = new Event("content_id", null);

		public final String name;
		public final String value;

		private Event(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public Event initValue(String value) {
			return new Event(name, value);
		}
	}
}
