package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Support texts (faq, legalnotice, privacy) kept with the date of their version.
 */
public class UpdateableTextAssets {

	private final SharedPreferences mStore;

	public UpdateableTextAssets(Context a_Ctx) {
		mStore = a_Ctx.getSharedPreferences("updateableTextAssets", Context.MODE_PRIVATE);
	}

	/**
	 * True when no text is stored for a_Key or the stored one is older than a_Date.
	 */
	public boolean needsUpdate(String a_Key, Date a_Date) {
		return !mStore.contains(a_Key) || mStore.getLong(a_Key + ".date", 0) < a_Date.getTime();
	}

	public void update(String a_Key, String a_Text, Date a_Date) {
		mStore.edit().putString(a_Key, a_Text).putLong(a_Key + ".date", a_Date.getTime()).commit();
	}

	public String getText(String a_Key) {
		return mStore.getString(a_Key, null);
	}
}
