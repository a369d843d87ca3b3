package com.obnomex.events;

public interface EvReceiver {
	/**
	 * Called on the UI thread for each event registered for; returning false drops the registration.
	 */
	boolean uiEvent(String eventName, Object data);
}
