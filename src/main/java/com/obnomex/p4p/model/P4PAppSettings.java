package com.obnomex.p4p.model;

import org.json.JSONObject;

/**
 * Wraps the server settings JSON, which is nested as platform object, then group object, then key
 * to string value.
 */
public class P4PAppSettings
{
	public static final String GROUP_DEFAULT="default";
	public static final String OS_ALL="forAll";
	public static final String OS_ANDROID="Android";
	private JSONObject settingsJson;
	private String platform;
	
	/**
	 * This method creates an instance from JSON data.
	 * @param data The JSON data retrieved from the server.
	 * @return The new object
	 */
	public static P4PAppSettings fromJSON(String data)
	{
		try
		{
			P4PAppSettings self = new P4PAppSettings();
			self.platform=OS_ANDROID;
			self.settingsJson=new JSONObject(data);
			
			return self;
		}
		catch (Throwable x)
		{
			x.printStackTrace();
			// Give up!
			return null;
		}
	}
	
	/**
	 * Returns a setting for the specified platform and group.
	 * @param platform The platform.
	 * @param group The group.
	 * @param key The key for the setting.
	 * @param defaultValue A default value.
	 * @return The value or if not found the default value.
	 */
	public String getSetting(String platform,String group,String key,String defaultValue)
	{
		// Get platform object
		JSONObject groupObject=settingsJson.optJSONObject(platform);
		if (groupObject==null)
			return defaultValue;
		
		// Get group object
		JSONObject settingsObject=groupObject.optJSONObject(group);
		if (settingsObject==null)
			return defaultValue;
		
		// Return value
		return settingsObject.optString(key,defaultValue);
	}
	
	/**
	 * Returns a setting for the current platform.
	 * @param group The group. If not found the default group will be used.
	 * @param key The key for the setting.
	 * @param defaultValue A default value.
	 * @return If found the value. If not defaultValue.
	 */
	public String getSetting(String group,String key,String defaultValue)
	{
		// Get platform object
		JSONObject platformObject=settingsJson.optJSONObject(platform);
		if (platformObject==null)
		{
			// Maybe a general one exists
			platformObject=settingsJson.optJSONObject(OS_ALL);
			if (platformObject==null)
				return defaultValue;
		}
		
		// Get group object.
		JSONObject settingsObject=platformObject.optJSONObject(group);
		if (settingsObject==null)
		{
			// Fall back to default
			settingsObject=platformObject.optJSONObject(GROUP_DEFAULT);
			if (settingsObject==null)
				return defaultValue;
		}
		
		// Return the value.
		return settingsObject.optString(key,defaultValue);
	}
	
	/**
	 * Returns a setting for the default group of the current platform.
	 * @param key The key for the setting.
	 * @param defaultValue A default value.
	 * @return If found the value. If not the default value.
	 */
	public String getSetting(String key,String defaultValue)
	{
		// Get platform object
		JSONObject platformObject=settingsJson.optJSONObject(platform);
		if (platformObject==null)
		{
			// Maybe a general one exists
			platformObject=settingsJson.optJSONObject(OS_ALL);
			if (platformObject==null)
				return defaultValue;
		}
		
		// Get default group object.
		JSONObject settingsObject=platformObject.optJSONObject(GROUP_DEFAULT);
		if (settingsObject==null)
			return defaultValue;
		
		// Return the value.
		return settingsObject.optString(key,defaultValue);
	}
}
