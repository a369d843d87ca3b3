/*
 * Holds the server endpoint URLs and app update data read from one configuration JSON object.
 * parse reads every field with getString, so one missing key throws JSONException and no
 * ConfigJSON is returned. After parsing, the values are read through getters. The only field that
 * can change afterwards is appDataConfigUpdate, through setAppDataUpdate.
 */
package com.obnomex.p4pnext.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJSON {
	public static final String DBG_TAG = "P4PNext.ConfigJSON";
	
	private String applicationId;
	private String pushServerUrl;
	private String appIdUrl;
	private String paymentsBuy;
	private String paymentsList;
	private String resetAppIdUrl;
	private String registerDeviceUrl;
	private String unregisterDeviceUrl;
	private String setResetFlagUrl;
	private String trialAboUrl;
	private String inappMsgConfirmUrl, inappMsgGetUrl;

	private String minVersion;
	private String storeLink;
	private String updateText;
	private String appDataConfigUpdate;

	
	
	public static ConfigJSON parse(JSONObject json) throws JSONException{
		final ConfigJSON ret = new ConfigJSON();
		ret.applicationId = json.getString("applicationId");
		ret.pushServerUrl = json.getString("pushServerUrl");
		// Read from the key getAppIdUrl and returned by getGetAppIdUrl.
		ret.appIdUrl = json.getString("getAppIdUrl");
		ret.paymentsBuy = json.getString("paymentsBuy");
		ret.paymentsList = json.getString("paymentsList");
		ret.registerDeviceUrl = json.getString("registerDeviceUrl");
		ret.unregisterDeviceUrl = json.getString("unregisterDeviceUrl");
		ret.setResetFlagUrl = json.getString("setResetFlagUrl");
		ret.resetAppIdUrl = json.getString("resetAppIdUrl");
		ret.trialAboUrl = json.getString("trialAboUrl");
		ret.inappMsgGetUrl = json.getString("inappMsgGetUrl");
		ret.inappMsgConfirmUrl = json.getString("inappMsgConfirmUrl");
		ret.appDataConfigUpdate = json.getString("appDataConfigUpdate");
		
		
		// minVersion, storeLink and updateText are kept as raw strings, and no version comparison
		// happens here.
		ret.minVersion = json.getString("minVersion");
		ret.storeLink = json.getString("storeLink");
		ret.updateText = json.getString("updateText");

		return ret;
	}
	
	public String getAppDataConfigUpdate() {
        return appDataConfigUpdate;
    }

    public String getApplicationId() {
		return applicationId;
	}
	
	public String getGetAppIdUrl() {
		return appIdUrl;
	}

	public String getInappMsgConfirmUrl() {
		return inappMsgConfirmUrl;
	}

	public String getInappMsgGetUrl() {
		return inappMsgGetUrl;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public String getPaymentsBuy() {
		return paymentsBuy;
	}

	public String getPaymentsList() {
		return paymentsList;
	}

	public String getPushServerUrl() {
		return pushServerUrl;
	}

	public String getRegisterDeviceUrl() {
		return registerDeviceUrl;
	}

	public String getResetAppIdUrl() {
		return resetAppIdUrl;
	}

	public String getSetResetFlagUrl() {
		return setResetFlagUrl;
	}

	public String getStoreLink() {
		return storeLink;
	}

	public String getTrialAboUrl() {
		return trialAboUrl;
	}
	
	public String getUnregisterDeviceUrl() {
		return unregisterDeviceUrl;
	}
        
        public String getUpdateText() {
		return updateText;
	}
	
	/**
	 * Overwrites the value parsed from appDataConfigUpdate, and getAppDataConfigUpdate returns the
	 * new text from then on.
	 */
	public void setAppDataUpdate(String updateTxt){
		appDataConfigUpdate = updateTxt;
	}
}
