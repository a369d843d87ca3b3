/*
 * Tells whether an activity class is declared in the manifest; any failure of the package manager
 * lookup counts as not declared.
 */
package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;

public class ActivityUtils {

	public static boolean activityDeclaredInManifest(Context a_Ctx, Class<?> a_Activity) {
		try {
			a_Ctx.getPackageManager().getActivityInfo(new ComponentName(a_Ctx, a_Activity), 0);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
