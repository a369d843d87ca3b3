/*
 * Tracks the device's connection type through the system connectivity broadcast and posts
 * EV_NETWORK_STATUS_UPDATE only when the type differs from the last one seen. get() returns null
 * until init() runs, and the query methods read the live state rather than the cached value.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EV;

/**
 * Watches the connectivity and posts EV_NETWORK_STATUS_UPDATE (data: the new NETWORK) when it
 * changes.
 */
public class NetworkMonitor extends BroadcastReceiver {

	public static final String EV_NETWORK_STATUS_UPDATE = "evNetworkMonitorStatusUpdate";

	public enum NETWORK {
		NONE, WIFI, MOBILE, OTHER
	}

	private static NetworkMonitor smInstance;

	private final ConnectivityManager mConnectivityManager;
	private NETWORK mActiveNetwork;

	public static void init(Context a_Ctx) {
		// Registers on the application context when there is one, so the receiver isn't tied to
		// the calling activity.
		Context ctx = a_Ctx.getApplicationContext() != null ? a_Ctx.getApplicationContext() : a_Ctx;
		smInstance = new NetworkMonitor(ctx);
		ctx.registerReceiver(smInstance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static NetworkMonitor get() {
		return smInstance;
	}

	private NetworkMonitor(Context a_Ctx) {
		mConnectivityManager = (ConnectivityManager) a_Ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		mActiveNetwork = readActiveNetwork();
	}

	private NETWORK readActiveNetwork() {
		NetworkInfo info = mConnectivityManager != null ? mConnectivityManager.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected())
			return NETWORK.NONE;
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
			// Ethernet is reported as WIFI.
			case ConnectivityManager.TYPE_ETHERNET:
				return NETWORK.WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return NETWORK.MOBILE;
			default:
				return NETWORK.OTHER;
		}
	}

	@Override
	public synchronized void onReceive(Context a_Ctx, Intent a_Intent) {
		NETWORK network = readActiveNetwork();
		// Broadcasts that don't change the type, such as a second WIFI notice, post nothing.
		if (network != mActiveNetwork) {
			mActiveNetwork = network;
			EV.post(EV_NETWORK_STATUS_UPDATE, network);
		}
	}

	public NETWORK getActiveNetwork() {
		return readActiveNetwork();
	}

	public boolean isNetworkActive() {
		return readActiveNetwork() != NETWORK.NONE;
	}

	public boolean isNetworkProperForDownload() {
		// Any connected type, mobile included, counts as proper.
		return isNetworkActive();
	}
}
