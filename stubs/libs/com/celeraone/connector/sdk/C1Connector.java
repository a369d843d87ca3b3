// Stand-in for the CeleraOne connector SDK's C1Connector, because no registry serves that SDK: it records the events it is given and answers with a tracking id kept on the device.
package com.celeraone.connector.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.celeraone.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.celeraone.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.celeraone.connector.sdk.model.C1ConnectorSettings;
import com.celeraone.connector.sdk.model.entity.TrackEntity;
import com.celeraone.connector.sdk.remoting.ApiResponseStatus;
import com.celeraone.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class C1Connector {
	/** Every event list given to trackEvent, in order. */
	public static final List<TrackEntity.Event[]> sTrackedEvents = Collections.synchronizedList(new ArrayList<>());

	private final SharedPreferences mPrefs;

	public C1Connector(Context context, C1ConnectorSettings settings) {
		mPrefs = context.getSharedPreferences("c1connector", Context.MODE_PRIVATE);
	}

	public void enableNetworkSecurityHeader(boolean enable) {
	}

	public void registerDeviceForService(String serviceId, WebServiceCallback<C1ConnectorTrackingIdResponse> callback) {
		if (getTrackingId() == null) {
			setTrackingId(UUID.randomUUID().toString());
		}
		callback.onSuccess(new ApiResponseStatus(), new C1ConnectorTrackingIdResponse());
	}

	public String getTrackingId() {
		return mPrefs.getString("trackingId", null);
	}

	public void setTrackingId(String trackingId) {
		mPrefs.edit().putString("trackingId", trackingId).apply();
	}

	public void trackEvent(String serviceId, TrackEntity.Event[] events, WebServiceCallback<C1ConnectorFlushEventsResponse> callback) {
		sTrackedEvents.add(events);
		callback.onSuccess(new ApiResponseStatus(), new C1ConnectorFlushEventsResponse());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
