/*
 * Wraps PackageManager and ActivityManager lookups for installed packages and builds store links
 * for them. getAppProps takes a one-time snapshot of whether a package is installed and its launch
 * intent, and AppProps then uses that snapshot to start the app or open its store page.
 * getStoreLink chooses the Amazon or Google Play link prefix from App.get().isAmazon().
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obnomex.p4p.App;

import java.util.List;

public class AppsUtil {
	
	/**
	 * A snapshot taken when it is built; it does not change if the package is installed or removed
	 * later.
	 */
	public static class AppProps {
		private String packageName;
		private boolean installed;
		private Intent launchIntent;
		
		public boolean canLaunch() {
			return launchIntent != null;
		}
		public Intent getLaunchIntent() {
			return launchIntent;
		}
		/**
		 * Adds FLAG_ACTIVITY_NEW_TASK and returns false if anything throws, for example when no
		 * activity handles the link.
		 */
		public boolean gotoStore(Activity ctx) {
			try {
				String s = getStoreLink(packageName);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse(s));
				ctx.startActivity(i);
				return true;
			} catch (Throwable t) {
				
			}
			return false;
		}
		public boolean isInstalled() {
			return installed;
		}
		/**
		 * Returns false whenever starting the stored launch intent throws.
		 */
		public boolean startApp(Activity ctx) {
			try {
				ctx.startActivity(launchIntent);
				return true;
			} catch (Throwable t) {
			
			}
			return false;
		}
		/**
		 * Private, so getAppProps is the only way to build one.
		 */
		private AppProps(String packageName, boolean installed, Intent launchIntent) {
			super();
			this.packageName = packageName;
			this.installed = installed;
			this.launchIntent = launchIntent;
		}
	}
	
	public static final String GOOGLE_PLAY_STORE_LINK_PREFFIX = "https://play.google.com/store/apps/details?id=";
	public static final String AMAZON_STORE_LINK_PREFFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
	
	public static final AppProps getAppProps(Context con, String packageName) {
		PackageManager pm = con.getPackageManager();
		boolean installed;Intent startIntent;
		try {
			// The package counts as installed when getPackageInfo succeeds;
			// getLaunchIntentForPackage may still return null, for example when the package has no
			// launcher activity.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
			startIntent = pm.getLaunchIntentForPackage(packageName);
	    } catch (Throwable t) {
	        installed = false;
	        startIntent = null;
	    }
		
		return new AppProps(packageName, installed, startIntent);
	}
	
	public static boolean wasApplicationStartedByURLSchame(Intent i, String urlScheme) {
		Uri launchUri = i.getData();
		if (launchUri != null) {
			String scheme = launchUri.toString();
			return scheme.startsWith(urlScheme);
		}
		return false;
	}
	
	
	
	public static final AppProps getThisAppProps() {
		return getAppProps(App.get(), App.get().getPackageName());
	}
	
	public static final String getStoreLink(String packageName) {
		if(App.get().isAmazon()){
			return AMAZON_STORE_LINK_PREFFIX + packageName;
		} else {
			return GOOGLE_PLAY_STORE_LINK_PREFFIX + packageName;
		}
	}

	/**
	 * Walks the running processes looking for this process's pid and returns null if none matches
	 * or if any call throws.
	 */
	public static ActivityManager.RunningAppProcessInfo getRunningProcessInfo(Context activity) {
		try {
			int myPid = android.os.Process.myPid();
			ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
			for (int i = 0; i < procInfos.size(); i++) {
				ActivityManager.RunningAppProcessInfo procInf = procInfos.get(i);
				if (procInf.pid == myPid)
					return procInf;
			}
		} catch (Throwable e) {
		}
		
		return null;
	}
	
	public static final boolean isAppInstalled(Context con, String packageName) {
		PackageManager pm = con.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
	    } catch (PackageManager.NameNotFoundException t) {
	        return false;
	    }
	}
	
}
