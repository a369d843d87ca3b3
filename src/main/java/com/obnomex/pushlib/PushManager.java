/*
 * Keeps the device's push token and the user's push on/off state in persistent storage inherited
 * from CryptedStorage, and syncs both with a push server over HTTP GET. A single instance is
 * created by init, which loads the stored values, and is then reached through get. Registration,
 * state fetches and state changes each run as background tasks on the app's task executor. Their
 * onPostExecute callbacks write the results back into the shared pushToken and pushStateEnabled
 * fields, save them, and notify listeners and the event bus.
 */
package com.obnomex.pushlib;

import android.os.AsyncTask;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PushManager extends CryptedStorage{

	/**
	 * Keys under which the token and the on/off flag are stored in the inherited storage.
	 */
	private interface PushConstants {
		int VALUE_ACTIVE = 1;
		int VALUE_TOKEN = 2;
	}

	protected static final String TAG = "GCMPushManager";

	/**
	 * Stays null until init runs, so callers of get must handle null before that.
	 */
	private static PushManager instance;

	/**
	 * A null value means no successful registration is known; an empty stored string is read back
	 * as null.
	 */
	private String pushToken;

	/**
	 * This is the cached on/off state returned synchronously by both getCurrentPushState variants;
	 * it is refreshed only after a server call succeeds.
	 */
	private boolean pushStateEnabled;

	private PushManager(String udid, byte[] udidAsKey) {
		super(udid, udidAsKey);
	}

	/**
	 * Walks App, its state and the config JSON, returning null if any link is missing, so the
	 * tasks can skip the request instead of throwing.
	 */
	private String getPushServerUrl() {
		if (App.get() != null) {
			if (App.get().getState() != null) {
				if(App.get().getState().getConfigJSON() != null){
					return App.get().getState().getConfigJSON().getPushServerUrl();
				}
			}
		}
		return null;
	}



	public static PushManager get() {
		return instance;
	}

	/**
	 * Each call replaces the previous instance. The return value reports whether the stored values
	 * could be loaded.
	 */
	public static boolean init(String udid, byte[] encryptionKey) {
		instance = new PushManager(udid, encryptionKey);
		return instance.load();
	}

	/**
	 * This fires a server fetch and immediately returns the cached value; a fresher value arrives
	 * later through the event bus.
	 */
	public boolean getCurrentPushState(){
		return getCurrentPushState(null);
	}

	public boolean getCurrentPushStateSaved() {
		return pushStateEnabled;
	}

	public boolean isActive() {
		return pushToken != null;
	}


	@Override
	public synchronized boolean load() {
		// save writes an empty string for a null token, so an empty string read here is turned
		// back into null.
		if (super.load()) {
			String token = getString(PushConstants.VALUE_TOKEN, null);
			this.pushToken = token;

			if (this.pushToken != null && this.pushToken.length() == 0) {
				this.pushToken = null;
			}

			pushStateEnabled = super.getBool(PushConstants.VALUE_ACTIVE, false);
			return true;
		} else {
			// When nothing could be loaded, pushes default to enabled and the token field is left
			// as it was.
			pushStateEnabled = true;
			return false;
		}
	}

	/**
	 * The registration runs asynchronously. Its outcome replaces pushToken whether it succeeded or
	 * failed.
	 */
	public void registerForPushes(String token) {
		RegisterTokenTask rt = new RegisterTokenTask(token);
		rt.executeOnExecutor(App.getP4PTaskExecutor());
	}

	/**
	 * save the push token and push state to the storage
	 */
	@Override
	public synchronized boolean save() {

		try {
			// An empty string stands in for "no token" because load maps it back to null.
			if (pushToken == null) {
				super.setString(PushConstants.VALUE_TOKEN, "");
			} else {
				super.setString(PushConstants.VALUE_TOKEN, this.pushToken);
			}
			super.setBool(PushConstants.VALUE_ACTIVE, pushStateEnabled);

			return super.save();

		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Sends the token with device, app and locale details as URL-encoded UTF-8 query parameters.
	 * The task yields the token only when the server's JSON reply has errorCode "OK" in any letter
	 * case.
	 */
	private class RegisterTokenTask extends AsyncTask<Void, Void, String> {

		private String token;

		public RegisterTokenTask(String gcmToken) {
			this.token = gcmToken;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			try {
				App app = App.get();

				String pushUrl = getPushServerUrl();

				if (app == null || pushUrl == null || pushUrl.length() == 0
						|| token == null || token.length() == 0) {
					return null;
				}

				String udid = Settings.get().getUDID();

				String result = null;
				String dataStr = "opcode=register&token=" + URLEncoder.encode(token, "utf-8") + "&udid=" + URLEncoder.encode(udid, "utf-8")
						+ "&appid=" + URLEncoder.encode(C.get.PUSH_APPLICATION_ID, "utf-8") + "&newsstand=0&app_version=" + URLEncoder.encode(Settings.getAppVersion(app), "utf-8")
						+ "&os_version=" + URLEncoder.encode(Settings.getOsVersion(), "utf-8") + "&device_version=" + URLEncoder.encode(Settings.getDeviceVersion(), "utf-8")
						+ "&language=" + URLEncoder.encode(Settings.get().getCurrentLanguage(), "utf-8")+"&country=" + URLEncoder.encode(Settings.get().getCountryCode(), "utf-8")
						+"&os_type=android";		
				String url = pushUrl + "?" + dataStr;
				HttpHelper.Response<String> httpResponse = HttpHelper.RequestGet(url);

				if (httpResponse.commStatusOk()) {
					String wrapper = httpResponse.getContent();
					JSONObject json = new JSONObject(wrapper);
					// A reply with no errorCode makes getString throw, and the catch below turns
					// that into null, the failure result.
					if (json.getString("errorCode").equalsIgnoreCase("OK")) {
						result = token;
					}
				}

				return result;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			// A failed registration yields null here, so a previously known token is cleared and
			// isActive becomes false.
			pushToken = str;
			PushManager.this.save();
		}
	}
	
	/**
	 * Asks the server for the stored state. A null result, meaning no URL, a network error, a
	 * non-OK reply or bad JSON, leaves the cached state untouched.
	 */
	private class PushStateFetchTask extends AsyncTask<Void, Void, Boolean> {

		private PushStateListener listener;
		
		public PushStateFetchTask(PushStateListener listener) {
			this.listener=listener;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				App app = App.get();

				String pushUrl = getPushServerUrl();

				if (app == null || pushUrl == null || pushUrl.length() == 0)  {
					return null;
				}

				String udid = Settings.get().getUDID();

				Boolean result = null;
				String dataStr = "opcode=getpushstate&udid=" + URLEncoder.encode(udid, "utf-8")
				+ "&appid=" + URLEncoder.encode(C.get.PUSH_APPLICATION_ID, "utf-8") + "&newsstand=0&app_version=" + URLEncoder.encode(Settings.getAppVersion(app), "utf-8")
				+ "&os_version=" + URLEncoder.encode(Settings.getOsVersion(), "utf-8") + "&device_version=" + URLEncoder.encode(Settings.getDeviceVersion(), "utf-8")
				+ "&language=" + URLEncoder.encode(Settings.get().getCurrentLanguage(), "utf-8")+"&country=" + URLEncoder.encode(Settings.get().getCountryCode(), "utf-8")
				+"&os_type=android";
				String url = pushUrl + "?" + dataStr;
				HttpHelper.Response<String> httpResponse = HttpHelper.RequestGet(url);

				if (httpResponse.commStatusOk()) {
					String wrapper = httpResponse.getContent();
					JSONObject json = new JSONObject(wrapper);
					if (json.getString("errorCode").equalsIgnoreCase("OK")) {
						String state = json.getString("state");
						// Only the string "true", ignoring case, maps to enabled; any other state
						// value, such as "1", maps to false.
						result = state.equalsIgnoreCase("true") ? true : false;
					}
				}

				return result;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean str) {
			super.onPostExecute(str);
			
			// Because onPostExecute runs on the main thread, the field write, the save, the event
			// and the listener callback all happen there.
			if (str != null ) {
				pushStateEnabled = str;
				PushManager.this.save();
				EV.post("evPushStateUpdated", str);
				if (listener != null ) {
					listener.pushStateChanged(pushStateEnabled);
				}
			}
		}
	}
	
	public void setPushState(boolean on){
		this.setPushState(on, null);
	}
	
	/**
	 * The listener is called only if the fetch succeeds; it is not called when the request fails.
	 */
	public boolean getCurrentPushState(PushStateListener listener){
		PushStateFetchTask ft = new PushStateFetchTask(listener);
		ft.executeOnExecutor(App.getP4PTaskExecutor());
		return pushStateEnabled;
	}
	
	public interface PushStateListener {
		public void pushStateChanged(boolean on);
	}
	
	/**
	 * Asks the server to switch pushes on or off. The local state changes only after the server
	 * confirms with errorCode "OK".
	 */
	private class PushStateUpdateTask extends AsyncTask<Void, Void, Boolean> {

		private PushStateListener listener;
		private boolean enabled;
		public PushStateUpdateTask(PushStateListener listener, boolean enabled) {
			this.listener=listener;
			this.enabled=enabled;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				App app = App.get();

				String pushUrl = getPushServerUrl();
				Boolean result = null;

				if (app == null || pushUrl == null || pushUrl.length() == 0)  {
					return result;
				}

				String udid = Settings.get().getUDID();

				// The requested state is encoded in the opcode itself, either setpushstateon or
				// setpushstateoff.
				String dataStr = "opcode="+(enabled? "setpushstateon":"setpushstateoff") +"&udid=" + URLEncoder.encode(udid, "utf-8");
						dataStr+= "&appid=" + URLEncoder.encode(C.get.PUSH_APPLICATION_ID, "utf-8") + "&newsstand=0&app_version=" + URLEncoder.encode(Settings.getAppVersion(app), "utf-8")
						+ "&os_version=" + URLEncoder.encode(Settings.getOsVersion(), "utf-8") + "&device_version=" + URLEncoder.encode(Settings.getDeviceVersion(), "utf-8")
						+"&language=" + URLEncoder.encode(Settings.get().getCurrentLanguage(), "utf-8")+"&country=" + URLEncoder.encode(Settings.get().getCountryCode(), "utf-8")
						+"&os_type=android";
				String url = pushUrl + "?" + dataStr;
				HttpHelper.Response<String> httpResponse = HttpHelper.RequestGet(url);

				if (httpResponse.commStatusOk()) {
					String wrapper = httpResponse.getContent();
					JSONObject json = new JSONObject(wrapper);
					if (json.getString("errorCode").equalsIgnoreCase("OK")) {
						result = enabled;
					}
				}

				return result;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean str) {
			super.onPostExecute(str);
		
			if (str != null ) {
				pushStateEnabled = enabled;
				PushManager.this.save();
				EV.post("evPushStateSaved", str);
				if (listener != null ) {
					listener.pushStateChanged(pushStateEnabled);
				}
			} else {
				// On failure the event carries the unchanged stored state, so subscribers can
				// revert their UI to it.
				EV.post("evPushStateSaveFailed", PushManager.this.pushStateEnabled);
			}
		}
		}
	
		
		/**
		 * This variant returns at once. Success is reported through evPushStateSaved and the
		 * listener, and failure through evPushStateSaveFailed.
		 */
		public void setPushState(boolean on, PushStateListener listener) {
			
			PushStateUpdateTask ut  = new PushStateUpdateTask(listener, on);
			ut.executeOnExecutor(App.getP4PTaskExecutor());
			
		}
	
}
