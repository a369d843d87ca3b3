/*
 * Runs ConfigJSON.parse under Robolectric on a JSON object built from a fixed key list. The tests
 * check that parsing keeps each value, that removing a key makes parsing throw, and that app
 * resources resolve.
 */
package com.obnomex.p4pnext.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import de.torrera.R;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Proves the build: a first-commit class under Robolectric (Android's org.json), the resources apk and R.
// A plain Application: parsing needs no app start.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigJSONTest {
	/**
	 * Keys the config object is built with; each one first gets a URL ending in its own name.
	 */
	static final String[] KEYS = {"applicationId", "pushServerUrl", "getAppIdUrl", "paymentsBuy", "paymentsList", "registerDeviceUrl",
			"unregisterDeviceUrl", "setResetFlagUrl", "resetAppIdUrl", "trialAboUrl", "inappMsgGetUrl", "inappMsgConfirmUrl",
			"appDataConfigUpdate", "minVersion", "storeLink", "updateText"};

	static JSONObject config() throws JSONException {
		JSONObject json = new JSONObject();
		for (String k : KEYS) json.put(k, "http://localhost:8780/config/" + k);
		// JSONObject.put returns the same object, so these two calls overwrite the generated
		// values for minVersion and pushServerUrl. That is why those two assertions expect
		// something other than the name-based URL.
		return json.put("minVersion", "4.0").put("pushServerUrl", "http://localhost:8780/push/mobile");
	}

	@Test
	public void parsesEveryKey() throws JSONException {
		// Checks a sample of getters, among them both overridden keys, against the values config()
		// put in.
		ConfigJSON c = ConfigJSON.parse(config());
		assertEquals("http://localhost:8780/config/applicationId", c.getApplicationId());
		assertEquals("http://localhost:8780/push/mobile", c.getPushServerUrl());
		assertEquals("http://localhost:8780/config/getAppIdUrl", c.getGetAppIdUrl());
		assertEquals("http://localhost:8780/config/inappMsgConfirmUrl", c.getInappMsgConfirmUrl());
		assertEquals("4.0", c.getMinVersion());
		assertEquals("http://localhost:8780/config/updateText", c.getUpdateText());
	}

	@Test
	public void missingKeyThrows() throws JSONException {
		JSONObject json = config();
		// With storeLink removed, parse must throw JSONException. Reaching fail() means the key
		// was treated as optional.
		json.remove("storeLink");
		try {
			ConfigJSON.parse(json);
			fail("parsed without storeLink");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void resourcesComeFromTheApk() {
		// A non-empty app name shows that R and the packaged resources are available to the test.
		assertFalse(RuntimeEnvironment.getApplication().getString(R.string.app_name).isEmpty());
	}
}
