/*
 * Builds an app's configuration from one JSON object. It holds the app's identity and names, a
 * component list rooted at a main component, feedback addresses keyed by language, and free-form
 * string parameters. fromJSON fills every field, and the getters only read that state afterwards.
 * Components are kept in list order and also in a SparseArray keyed by component id for lookup.
 */
package com.obnomex.p4pnext.model;

import android.util.SparseArray;

import com.obnomex.p4p.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRepository {

	private int appId;
	private String appIdString;
	private String appName;
	private String fullName, shortName;
	private AppComponent mainAppComponent;

	private SparseArray<AppComponent> componentsById = new SparseArray<AppComponent>();
	private List<AppComponent> appComponents;

	private HashMap<String, String> feedbackEmails = new HashMap<>();
	private HashMap<String, String> customParameters = new HashMap<>();

	private boolean inappMessageEnabled = true; // default = true

	public static AppRepository fromJSON(JSONObject json)
			throws JSONException {
		AppRepository ret = new AppRepository();

		// If applicationId, appId or appName is missing, JSONException aborts the whole parse,
		// while a missing shortname or fullname becomes an empty string.
		ret.appIdString = json.getString("applicationId");
		ret.appId = json.getInt("appId");
		ret.appName = json.getString("appName");
		ret.shortName = json.optString("shortname");
		ret.fullName = json.optString("fullname");

		AppComponent mainComp = new AppComponent(ret.appId,ret.appName);
		ret.mainAppComponent = mainComp;
		ret.appComponents = new ArrayList<AppComponent>();
		ret.appComponents.add(mainComp);
		// The main component is registered under id -1, so findAppCompById(-1) returns it.
		ret.componentsById.put(mainComp.getComponentId(), mainComp);

		ret.inappMessageEnabled = json.optBoolean("inappmsgEnabled",true);

		JSONArray ja = json.optJSONArray("appComponents");

		if (ja != null)
			for (int i = 0; i < ja.length(); i++) {
				// Each entry is parsed on its own, so a missing appCompId or componentName drops
				// only that component and the rest still load.
				try {
					JSONObject subObj = ja.getJSONObject(i);

					Integer compId = subObj.getInt("appCompId");
					// A missing parent id becomes 0 through optInt.
					Integer parentCompId = subObj.optInt("parentAppCompId");
					String compName = subObj.getString("componentName");

					AppComponent c = new AppComponent(ret.appId, compId,
							parentCompId, compName);
					ret.appComponents.add(c);
					// When two components share an id, the later one replaces the earlier one in
					// the map, but both stay in the list.
					ret.componentsById.put(c.getComponentId(), c);

				} catch (JSONException e) {

				}
			}

		JSONObject feedbackEmailJson = json.optJSONObject("feedbackEmail");
		if (feedbackEmailJson != null) {
			Iterator<String> keys = feedbackEmailJson.keys();
			String key, val;
			while (keys.hasNext()) {
				key = keys.next();
				// Empty keys and empty values are skipped, so an entry such as "de": "" is never
				// stored.
				if (key != null && key.length() > 0) {
					val = feedbackEmailJson.optString(key);
					if (val != null && val.length() > 0) {
						ret.feedbackEmails.put(key, val);
					}
				}
			}
		}

		JSONObject paramsJson = json.optJSONObject("parameters");
		if (paramsJson != null){
			Iterator<String> keys = paramsJson.keys();
			String key, val;
			while (keys.hasNext()) {
				key = keys.next();
				if (key != null && key.length() > 0) {
					val = paramsJson.optString(key);
					if (val != null && val.length() > 0) {
						ret.customParameters.put(key, val);
					}
				}
			}
		}

		return ret;
	}

	public AppComponent findAppCompById(int compId) {
		// Returns null for an id that was not loaded.
		return componentsById.get(compId);
	}

	public List<AppComponent> getAppComponents() {
		return appComponents;
	}

	public int getAppId() {
		return appId;
	}

	public String getAppIdString() {
		return appIdString;
	}

	/**
	 * Prefers the address stored under the current language from Settings, so language "de" picks
	 * key "de". Otherwise it returns whichever entry the HashMap iterates first, which need not
	 * follow JSON order, or null when no addresses were given.
	 */
	public String getFeedbackEmail() {
		if (feedbackEmails.size() > 0) {
			if (Settings.get() != null) {
				// check if there is an email for current language
				String cLang = Settings.get().getCurrentLanguage();
				if (cLang != null && cLang.length() > 0) {
					if (feedbackEmails.containsKey(cLang))
						return feedbackEmails.get(cLang);
				}
			}

			// if not then simply return the first entry in hashmap we can find
			Iterator<Map.Entry<String, String>> entries = feedbackEmails.entrySet()
					.iterator();
			if (entries.hasNext()) {
				return entries.next().getValue();
			}
		}
		return null; // return null if no feedback email is specified
	}

	public String getCustomParameter(String key) {
		return customParameters.get(key);
	}

	public AppComponent getMainAppComponent() {
		return mainAppComponent;
	}

	public String getFullName() {
		return fullName;
	}

	public String getShortName() {
		return shortName;
	}

	public boolean isInappMessageEnabled() {
		return inappMessageEnabled;
	}

}
