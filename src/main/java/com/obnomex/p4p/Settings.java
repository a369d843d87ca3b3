/*
 * Extends CryptedStorage into an encrypted per-user settings store, kept as a singleton, and adds
 * static helpers for device identity, package info, screen class, network state and an in-memory
 * log. initForUser must run before get() returns anything. It builds the store under an
 * MD5-derived file name with a key from C.get.SS_SETTINGS_SK, and it initialises P4PCache with the
 * same key. resolveWifiMacAddress turns the Wi-Fi MAC into a cached static value, trying several
 * sources, and getWifiMacAddress wraps it. getUDID derives an MD5 identifier from that MAC or from
 * ANDROID_ID and stores it. The cached MAC, altUdid, the log buffer and the network flag are
 * static, so all callers share them.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.obnomex.p4p.model.P4PCache;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class Settings extends CryptedStorage {

	public static final String DBG_TAG = "Settings";
	public static final boolean DBG_MAC = false;
	/**
	 * Starts true; runNetworkTest sets it false until its callback reports the test result.
	 */
	private static AtomicBoolean networkConfirmed = new AtomicBoolean(true);
	
	public final static boolean EMULATE_ANDROID_6_MAC = false;
	
	/**
	 * Any MAC reported as this value is treated as unusable and triggers the fallback sources.
	 */
	public static final String ANDROID_6_MAC = "02:00:00:00:00:00";
	public static final String SETTINGS_FILE_NAME = ".settings";
	
	/**
	 * Keys in the encrypted store for the saved identifier and the alternate identifier.
	 */
	public static final int SAVED_UDID = 17;
	public static final int SAVED_ALT_UDID = 18;
	
	/**
	 * Shared by all callers; hasNetwork clears it and then refills it.
	 */
	private static StringBuffer logBuffer = new StringBuffer(); 	

    public static final int APP_ID=11;
	
	private static Settings instance;
	protected Date mLastAppInitTaskDate;
	private String userId;
	private String udid = null;
	private String wifiMacAddress;
	/**
	 * Set once a non-null address is resolved and never reset, so later lookups skip the hardware.
	 */
	private static String cachedWifiMacAddress = null;

	/**
	 * MD5 of the MAC in the opposite letter case plus C.get.BUNDLE_ID. It is set by MAC resolution
	 * and by matchMacAddressWithSettingsFile.
	 */
	private static String altUdid = null;
	
	public static final int LAST_SERVER_URL=1;
	public static final int APP_CONFIG_LAST_UPDATE=2;
	public static final int APP_CONFIG_JSON=4;

	public static final int REGIONS=100;
	/**
	 * initForUser writes the MAC it used under this key.
	 */
	public static final int WIFI_MAC=200;
	
	/**
	 * The store is bound to the application context and uses the given file name and key; load()
	 * reads any existing content.
	 */
	private Settings(final String filename, final byte[] pwd) {
		super(App.get().getApplicationContext(), filename, pwd);
		
		System.currentTimeMillis();
				
		if (load()) {
			 isEmpty();
		}
	}

	/**
	 * For example, user "u1" and MAC "aa:bb:cc:dd:ee:ff" give the hex MD5 of
	 * "u1aa:bb:cc:dd:ee:ff.settings". A null MAC takes part as the text "null".
	 */
	private static String settingsFileName(final String userId,
			final String wifiMacAddress) {
		final String data = userId + wifiMacAddress + SETTINGS_FILE_NAME;
		final String result = calculateMD5(data);
		return result;
	}
	
	public static String calculateMD5(final String text) {
		final String password_noempty = text;
		// Uses the platform default charset, so the hash depends on that encoding for non-ASCII
		// text.
		byte[] defaultBytes = password_noempty.getBytes();
		try {
			MessageDigest algorithm;
			algorithm = MessageDigest.getInstance("MD5");
			algorithm.update(defaultBytes);
			byte messageDigest[] = algorithm.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String hex = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads each byte to two digits, so 0x0a gives "0a" and the result is always 32
				// lowercase hex characters.
				while (hex.length() < 2)
					hex = "0" + hex;
				hexString.append(hex);
			}
			final String hash = hexString.toString();

			return hash;
		} catch (NoSuchAlgorithmException e) {
			// Returns null only if the runtime offers no MD5.
			return null;
		}
	}

	public static void clearLog() {
		logBuffer.setLength(0);
	}

	/**
	 * Below API 23, with a real reported address, this returns that address as it is. Otherwise it
	 * tries two sources in turn: the sysfs file, then the wlan0 interface. Either source wins at
	 * once if a settings file already exists for its address. If none exists, the last non-null
	 * reading is case-normalised. Any exception gives null, and nothing is cached.
	 */
	private static String resolveWifiMacAddress(final WifiManager wifiManager) {
		if (null != cachedWifiMacAddress) {
			return cachedWifiMacAddress;
		}

		try {

			String x = wifiManager.getConnectionInfo().getMacAddress();

			String macAddressToReturn = null;
			// && binds tighter here: the branch runs on API above 22, or when the reported address
			// is the placeholder, or when emulation is switched on.
			if (Build.VERSION.SDK_INT > 22
					|| ((x) != null) && (x.equalsIgnoreCase(ANDROID_6_MAC))
					|| (EMULATE_ANDROID_6_MAC)) {

				// only the addresses read below are used as fallback
				x = null;

				String macAndroid6File = getWifiMacAddressAndroid6FromFile();

				if (null != macAndroid6File) {
					// The result is the MAC in whichever letter case matched an existing settings
					// file, not a digest.
					String hash = matchMacAddressWithSettingsFile(macAndroid6File);
					if (null != hash) {
						cachedWifiMacAddress = hash;
						return hash;
					} else {
						x = macAndroid6File;
					}
				}

				// //////// FALLBACK

				macAndroid6File = getWifiMacAddressAndroid6();
				// When the interface reports an address, it replaces the sysfs value as the
				// candidate.
				if (macAndroid6File != null) {
					String hash = Settings
							.matchMacAddressWithSettingsFile(macAndroid6File);
					if (null != hash) {
						cachedWifiMacAddress = hash;
						return hash;
					}
					x = macAndroid6File;
				}
				// ///// FALLBACK END

				// ////////// FALLBACK 2

				if (x != null) {
					// Samsung devices get an uppercase MAC and others a lowercase one; altUdid
					// hashes the other case. For example, "aa:bb:cc:dd:ee:ff" on Samsung yields
					// "AA:BB:CC:DD:EE:FF", and altUdid is the MD5 of "aa:bb:cc:dd:ee:ff" plus
					// BUNDLE_ID.
					if (android.os.Build.MANUFACTURER != null
							&& android.os.Build.MANUFACTURER.toLowerCase()
									.contains("samsung")) {
						String xupper = x.toUpperCase();
						String trying = xupper;
						x = xupper;
						altUdid = calculateMD5(trying.toLowerCase()
								+ C.get.BUNDLE_ID);
					} else {
						String xlower = x.toLowerCase();
						String trying = xlower;
						x = xlower;
						altUdid = calculateMD5(trying.toUpperCase()
								+ C.get.BUNDLE_ID);
					}
				}
				
				// ///////// FALLBACK 2 end

			}

			macAddressToReturn = x;

			// A null result is stored too, but the cache check ignores null, so the next call
			// tries again.
			cachedWifiMacAddress = macAddressToReturn;
			return macAddressToReturn;

		} catch (final Exception e) {
		}
		return null;
	}

	/**
	 * MD5 of userId + ANDROID_ID + fileName. The same user on another device therefore gets a
	 * different file, and a MAC change does not alter the name.
	 */
	public static String genDeviceSpecificFileName(String userId, String fileName) {
		
		String udid = getDeviceIdentifier();
		
		final String data = userId + udid + fileName;
		String result = calculateMD5(data);
		
		return result;		
	}

	/**
	 * Null until initForUser has run.
	 */
	public static Settings get() {
		return instance;
	}

	public static String getANDROID_ID(Context context) {
		return android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	public static String getAndroidHardwareName() {
		return Build.MANUFACTURER + " / " + Build.MODEL;
	}

	/**
	 * Returns the package name, or "" if the package lookup fails.
	 */
	public static String getAppName(Context context) {
		String result = "";

		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;

		try {
			packageInfo = pm
					.getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packageInfo != null) {
			result = packageInfo.packageName;

		}

		return result;
	}

	/**
	 * Returns versionName, or "" if the lookup fails.
	 */
	public static String getAppVersion(Context context) {
		String result = "";

		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;

		try {
			packageInfo = pm
					.getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packageInfo != null) {
			result = packageInfo.versionName;

		}

		return result;
	}

	/**
	 * Returns -1 if the package lookup fails.
	 */
	public static int getAppVersionCode(Context context) {
		int result = -1;

		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;

		try {
			packageInfo = pm
					.getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packageInfo != null) {
			result = packageInfo.versionCode;
		}

		return result;
	}

	/**
	 * Returns the version code as text, or "" if the lookup fails.
	 */
	public static String getAppVersionCodeString(Context context) {
		String result = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			result += packageInfo.versionCode;

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String getDeviceIdentifier() {
		return getANDROID_ID(App.get());
	}
	
	public static String getDeviceVersion() {
		return Build.MODEL;
	}

	public static String getLog() {
		return logBuffer.toString();
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getOsName() {
		return "android";
	}

	/**
	 * Size class and density bucket joined by '-'; for example a large screen at 240 dpi gives
	 * "large-hdpi". An unmatched size class leaves the prefix empty, as in "-xhdpi".
	 */
	public static String getScreenProps() {

		StringBuilder sb = new StringBuilder();

		Configuration config = App.get().getResources().getConfiguration();
		int screenSize = config.screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		int density = App.get().getResources().getDisplayMetrics().densityDpi;

		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			sb.append("xlarge");
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			sb.append("large");
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			sb.append("normal");
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			sb.append("small");
			break;
		}
		sb.append('-');

		// Everything above the high-density threshold is reported as xhdpi.
		if (density <= DisplayMetrics.DENSITY_LOW) {
			sb.append("ldpi");
		} else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
			sb.append("mdpi");
		} else if (density <= DisplayMetrics.DENSITY_HIGH) {
			sb.append("hdpi");
		} else {
			sb.append("xhdpi");
		}

		return sb.toString();
	}

	public static String getWifiMacAddress(final Context context) {
		final WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// Resolution runs before the Wi-Fi state is read, so bWasEnabled reflects the state at
		// that moment.
		String wifiMacAddress = resolveWifiMacAddress(wifiManager);
		
		boolean bWasEnabled = wifiManager.isWifiEnabled();

		// With no address, Wi-Fi is switched on and polled up to 50 times at 50 ms, about 2.5 s,
		// then put back to its earlier state.
		if ( wifiMacAddress == null && wifiManager.setWifiEnabled(true) )
		{
			int counter = 50;
			do {
				--counter;
				try {
					Thread.sleep(50);
				} catch ( Exception x ) {}
				wifiMacAddress = resolveWifiMacAddress(wifiManager);
				
			} while ( wifiMacAddress == null && counter > 0 );
			
			wifiManager.setWifiEnabled(bWasEnabled);
		}

		return wifiMacAddress;
	}

	/**
	 * Formats the wlan0 hardware address as lowercase colon-separated hex, e.g. bytes 0A 1B ...
	 * give "0a:1b:...", cut to 17 characters. That is exactly six bytes with five colons.
	 */
	public static String getWifiMacAddressAndroid6() {
		String result = null;
		try {
			List<NetworkInterface> all = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] macBytes = nif.getHardwareAddress();
				// A wlan0 interface without a hardware address ends the search with null.
				if (macBytes == null) {
					return null;
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					res1.append(String.format("%02X:", b));
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				result = res1.toString();
				result = result.toLowerCase();
				result = result.substring(0, 17);
				return result;
			}
		} catch (Exception ex) {
		}
		return result;

	}

	/**
	 * Reads the first line of the kernel's wlan0 address file and keeps 17 characters. A missing
	 * or unreadable file gives null.
	 */
	public static String getWifiMacAddressAndroid6FromFile() {
		String result = null;
		try {

			BufferedReader br = new BufferedReader(new FileReader(
					"/sys/class/net/wlan0/address"));
			result = br.readLine();
			result = result.substring(0, 17);
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * True only when an active network is both connected and available. Each check is written to
	 * the log buffer after it is cleared.
	 */
	public static boolean hasNetwork() {
		final ConnectivityManager conman = (ConnectivityManager) App.get()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo activeNetwork = conman.getActiveNetworkInfo();
		
		clearLog();
		log("NI: " + (activeNetwork == null ? "NULL" : "OK"));
		if (activeNetwork != null) {
			log("Available: " + activeNetwork.isAvailable());
			log("isConnected: " + activeNetwork.isConnected());
			log("isConnecting: " + activeNetwork.isConnectedOrConnecting());
		}
		final boolean netResult = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();

		log("netResult: " + netResult);
		return netResult;
	}
    
    /**
     * Keeps the current store, returning false, when the user is the same and the MAC is unknown,
     * unchanged, or was never stored. Otherwise it builds a new store, returns true, and replaces
     * the previous instance. Here both the file names and the key come from userId and ANDROID_ID.
     */
    public static boolean initForUser(final Context context, final String userId) {
        final String wifiMacAddress = getWifiMacAddress(context);
        final String udid = getDeviceIdentifier();

        // user has not changed
        if (null != instance && instance.userId.equals(userId)) {

            if (null == wifiMacAddress) {
                // no data from hardware, keep instance
                return false;
            }

            String currentWifiMacAddress = instance.wifiMacAddress;

            // no address stored for the current instance, or no change
            if (null == currentWifiMacAddress || currentWifiMacAddress.equals(wifiMacAddress)) {
                return false;
            }
        }

        // C.get.clearUDID_Dependent runs before the new store is built.
        C.get.clearUDID_Dependent();
        final String filename = genDeviceSpecificFileName(userId, "settings");
        String info = userId + udid;
        instance = new Settings(filename, C.get.SS_SETTINGS_SK(info));
        instance.userId = userId;
        instance.wifiMacAddress = wifiMacAddress;
        instance.setString(WIFI_MAC, wifiMacAddress);
        final String cacheFileName = genDeviceSpecificFileName(userId, "p4pcache");
        // The cache gets its own device-specific file but the same key as the settings.
        P4PCache.init(cacheFileName, C.get.SS_SETTINGS_SK(info));

        return true;
    }

    /**
     * Same reuse rules as the other overload. The file name comes from settingsFileName with
     * userId and MAC, the form matchMacAddressWithSettingsFile probes, and the key comes from
     * userId + password.
     */
    public static boolean initForUser(final Context context, final String userId, final String password) {
        final String wifiMacAddress = getWifiMacAddress(context);

        // user has not changed
        if (null != instance && instance.userId.equals(userId)) {

            if (null == wifiMacAddress) {
                // no data from hardware, keep instance
                return false;
            }

            final String currentWifiMacAddress = instance.wifiMacAddress;

            // no address stored for the current instance, or no change
            if (null == currentWifiMacAddress || currentWifiMacAddress.equals(wifiMacAddress)) {
                return false;
            }
        }

        C.get.clearUDID_Dependent();
        final String filename = settingsFileName(userId, wifiMacAddress);
        instance = new Settings(filename, C.get.SS_SETTINGS_SK(userId + password));
        instance.userId = userId;
        instance.wifiMacAddress = wifiMacAddress;
        instance.setString(WIFI_MAC, wifiMacAddress);

		// Unlike the settings file, the cache name is the plain concatenation of userId, MAC and
		// ".p4pcache", without hashing.
		P4PCache.init(userId + wifiMacAddress + ".p4pcache", C.get.SS_SETTINGS_SK(userId + password));

        return true;
    }

	/**
	 * StringBuffer is synchronized, so concurrent appends do not interleave within one call.
	 */
	public static void log(final String msg) {
		logBuffer.append(msg);
		logBuffer.append('\n');
	}

	/**
	 * Tries to open a settings file named for the current user, or "NULL_ACCOUNT_UID" when
	 * BasePayLib has no instance. The lowercase MAC is tried first, then the uppercase one. The
	 * first file that opens decides the result, and altUdid is set from the opposite case. Null
	 * means neither file exists.
	 */
	public static String matchMacAddressWithSettingsFile(final String mac) {
		String uid = null;

		if ( null == BasePayLib.get() )
			uid = "NULL_ACCOUNT_UID";
		else
            uid = BasePayLib.get().getCurrentUserId();

        try {
			final String lower = mac.toLowerCase();
			final String filename = settingsFileName(uid, lower);
			FileInputStream fis = App.get().openFileInput(filename);
			fis.close();
			altUdid = calculateMD5(lower.toUpperCase() + C.get.BUNDLE_ID);
			return lower;
		} catch (Throwable t) {
		}

		try {
			final String upper = mac.toUpperCase();
			final String filename = settingsFileName(uid, upper);
			FileInputStream fis = App.get().openFileInput(filename);
			fis.close();
			altUdid = calculateMD5(upper.toLowerCase() + C.get.BUNDLE_ID);
			return upper;
		} catch (Throwable t2) {
		}

		return null;
	}
	
	public static boolean networkConnecionConfirmed() {
		return networkConfirmed.get();
	}
	
	public static void runNetworkTest(final String url) {               
        // The flag stays false until the helper's callback reports success.
        networkConfirmed.set(false);
        
		HttpHelper.runConnectionTest(url, new HttpHelper.HttpConnectionTestCallback() {
			
			@Override
			public int onHttpConnectionTestResult(boolean success, int retryCount) {
				// The callback returns -1 on success and 10000 otherwise; the helper acts on that
				// value.
				networkConfirmed.set(success);
				
				if ( success )
					return -1;
				
				return 10000;
			}
		});
	}
    
	public String getAltUDID() {
		return altUdid;
	}

	public String getCountryCode() {
		return "de";
	}

	public String getCurrency() {
		return "€";
	}

	/**
	 * Falls back to "de" when the default locale has no language.
	 */
	public String getCurrentLanguage() {
		final String ll = Locale.getDefault().getLanguage();
		if (ll == null || ll.length() == 0)
			return defaultLanguage();
		return ll;
	}
	
	private String defaultLanguage() {
		return "de";
	}

	public Date getLastAppInitTaskDate() {
		return mLastAppInitTaskDate;
	}

	public String getShortHardwareString() {
		return getOsName() + " " + Build.VERSION.RELEASE + " "
				+ Build.MANUFACTURER + " / " + Build.MODEL;
	}

	public Date getTime() {
		// device time
		return new Date();
	}

	/**
	 * Computed once per instance. A saved value is reused. Otherwise the UDID is the MD5 of the
	 * MAC plus BUNDLE_ID, or the MD5 of ANDROID_ID plus BUNDLE_ID when the MAC is unusable. The
	 * new value and any altUdid are then saved. The MAC lookup may briefly toggle Wi-Fi.
	 */
	public String getUDID() {
		if (null == udid) {
			if (isSetString(SAVED_UDID)) {
				udid = getString(SAVED_UDID);
				if (isSetString(SAVED_ALT_UDID)) {
					altUdid = getString(SAVED_ALT_UDID);
				}
				
				final String wifiMacAddress = getWifiMacAddress(App.get()
						.getApplicationContext());

				// If the MAC is now unusable and the saved UDID equals MD5 of that MAC plus
				// BUNDLE_ID, the ANDROID_ID form replaces it. A null MAC is hashed as "null" +
				// BUNDLE_ID.
				if (null == wifiMacAddress
						|| wifiMacAddress.equalsIgnoreCase(ANDROID_6_MAC)) {
					String checkUdid = calculateMD5(wifiMacAddress
							+ C.get.BUNDLE_ID);
					String savedWifiMac = udid;

					if (checkUdid.equalsIgnoreCase(savedWifiMac)) {
						//SAVE other udid
						String newUdid = calculateMD5(getANDROID_ID(App.get()
								.getApplicationContext())
								+ C.get.BUNDLE_ID);
						setString(SAVED_UDID, newUdid);
						udid = newUdid;
					}

				}
			} else {
				final String wifiMacAddress = getWifiMacAddress(App.get()
						.getApplicationContext());

				if (null == wifiMacAddress
						|| wifiMacAddress.equalsIgnoreCase(ANDROID_6_MAC)) {
					udid = calculateMD5(getANDROID_ID(App.get().getApplicationContext()) + C.get.BUNDLE_ID);
				} else {
					udid = calculateMD5(wifiMacAddress
							+ C.get.BUNDLE_ID);
				}

				setString(SAVED_UDID, udid);
				if (null != altUdid) {
					setString(SAVED_ALT_UDID, altUdid);
				}
				save();
			}
		}
		return udid;
	}

	/**
	 * For example "<udid> ( <altUdid> )" when an alternate exists, otherwise just the UDID.
	 */
	public String getUDIDForFeedback() {
		if (null == altUdid) {
			return getUDID();
		} else {
			return getUDID() + " ( " + getAltUDID() + " )";
		}
	}

	/**
	 * Records the current device time; nothing in this store persists it.
	 */
	public void setLastAppInitTaskDate() {
		mLastAppInitTaskDate = new Date();
	}
    
    /**
     * MD5 of the given bytes.
     *
     * @param rawData data to hash
     * @return null or MD5 in hex ASCII
     * @see #calculateMD5(String)
     */
    public static String calculateMD5(final byte[] rawData) {

    	// The same hex encoding as the String overload, applied to the bytes as given.
    	byte[] defaultBytes = rawData;
    	try {
    		MessageDigest algorithm;
    		algorithm = MessageDigest.getInstance("MD5");
    		algorithm.update(defaultBytes);
    		byte messageDigest[] = algorithm.digest();
    		StringBuffer hexString = new StringBuffer();
    		for (int i = 0; i < messageDigest.length; i++) {
    			String hex = Integer.toHexString(0xFF & messageDigest[i]);
    			while (hex.length() < 2)
    				hex = "0" + hex;
    			hexString.append(hex);
    		}
    		final String hash = hexString.toString();

    		return hash;
    	} catch (NoSuchAlgorithmException e) {
    		return null;
    	}
    }

}
