/*
 * Holds one app's configuration, passed in through the constructor, next to build-wide static
 * flags, and turns it into derived values. The three store seeds are each combined with a device
 * UDID by deriveKey to give a 16-byte key per store. The HTTP user agent is assembled from
 * Settings and App values and cached until clearUDID_Dependent resets it. Certificate pins live in
 * a static list shared by the whole process, and the static field get starts null because the
 * constructor does not assign it.
 */
package com.obnomex.p4p;

import android.content.Context;

import com.obnomex.p4plib.BuildConfig;

import java.util.ArrayList;
import java.util.List;

public class C {

    public final String APP_VERSION;
    public final String APP_NAME;
    public final String BUNDLE_ID;
    public final String SS_SETTINGS_SK;
    public final String ABO_STORE_SK;
    public final String ARCHIVE_STORE_SK;

    public final long REINIT_INTERVAL_MS;
    public final String CONFIG_URL;
    public final String BASE_URL;
    public final String BASE_SSO_URL;
    public final String LOGOUT_PATH;
    /**
     * The empty default is always replaced by sender_id in the constructor; like
     * PUSH_APPLICATION_ID, it is not final.
     */
    public String PUSH_SENDER_ID = "";
    public String PUSH_APPLICATION_ID;
    public final boolean SUBSCRIPTIONS_ENABLED;
    public final boolean REGIONS_ON_SERVER_ENABLED;

    public final static boolean DBG = false;
    public final static boolean APP_BUILD_IS_GOOGLE_PLAY = true;
    public final static boolean APP_BUILD_IS_AMAZON_APP_STORE = false;
    public final static HOCKEY_APPID HOCKEY_APPID_SETTING = BuildConfig.HOCKEY;
    public final static boolean STAGING = false;

    /**
     * IS_LIVE_BUILD and FLOG_ENABLED both follow from BuildConfig.HOCKEY and are always opposite:
     * only LIVE sets the first to true and the second to false.
     */
    public final static boolean IS_LIVE_BUILD = HOCKEY_APPID_SETTING == HOCKEY_APPID.LIVE;
    public final static boolean FLOG_ENABLED = HOCKEY_APPID_SETTING != HOCKEY_APPID.LIVE;
    public final static String NULL_ACCOUNT_UID = "NULL_ACCOUNT_UID";

    public static int WAIT_FOR_CONNECTION_SECONDS = 10;
    public static boolean USES_LOCAL_LAST_READ_PAGE = false;

    public static C get = null;
    public final static String PRIMARY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static int APP_COLD_START_TIMEOUT_MILLIS = 60*1000; // 60 seconds

    public enum HOCKEY_APPID {
        STA, PROD, LIVE, PREPROD
    }



    /**
     * Shared by the whole process, not per instance; here entries are only appended and duplicates
     * are kept.
     */
    private static List<String> customCertPins = new ArrayList<>();
    private String cachedUserAgent = null;

    public C(String bundleId, String appVersion, String appName, boolean configStaging, String baseUrl, String baseSsoUrl, String logoutPath, int reinitIntervalMs, String ss_sk, String abo_sk, String archive_sk, String pushapp_id, String sender_id, boolean useSubscriptions, boolean sectionsFromServer) {
        APP_VERSION = appVersion;
        APP_NAME = appName;
        BUNDLE_ID = bundleId;
        SS_SETTINGS_SK = ss_sk;
        ABO_STORE_SK = abo_sk;
        ARCHIVE_STORE_SK = archive_sk;
        // The argument is in seconds and is multiplied as an int before widening to long, so 300
        // gives 300000; inputs above 2147483 seconds wrap around before the widening.
        REINIT_INTERVAL_MS = reinitIntervalMs*1000;
        // configStaging only chooses the base host from P4PConsts; pushapp_id is appended as is,
        // with no URL encoding.
        if(configStaging) {
            CONFIG_URL = P4PConsts.get.CONFIG_STA_BASE_URL + "/appconfig?applicationId=" + pushapp_id + "&os=Android";
        }
        else {
            CONFIG_URL = P4PConsts.get.CONFIG_PROD_BASE_URL + "/appconfig?applicationId=" + pushapp_id + "&os=Android";
        }
        BASE_URL = baseUrl;
        BASE_SSO_URL = baseSsoUrl;
        LOGOUT_PATH = logoutPath;
        PUSH_SENDER_ID = sender_id;
        PUSH_APPLICATION_ID = pushapp_id;
        SUBSCRIPTIONS_ENABLED = useSubscriptions;
        REGIONS_ON_SERVER_ENABLED = sectionsFromServer;
    }

    /**
     * Mixes the bytes of two seed strings, taken in the platform default charset, into keylen
     * bytes that start at zero. It makes keylen*5 passes over the output, wrapping around, so
     * every byte is visited five times. seed1 is read forward from its length modulo 7, and seed2
     * backward from its last byte; both wrap around. The output index modulo 3 picks the
     * operation: 0 XORs a seed1 byte, 1 XORs a seed2 byte, and 2 adds seed1 minus seed2.
     */
    private static byte[] deriveKey(String seed1, String seed2, int keylen) {
           byte[] _seed1 = seed1.getBytes(), _seed2 = seed2.getBytes();
           int s1_len = _seed1.length, s2_len = _seed2.length;
           // With keylen 16, the first index is 5 and there are 80 passes; 5%3 is 2, so the first
           // pass adds the difference. An empty seed1 leaves s1_pos at 0 and an empty seed2 sets
           // s2_pos to -1, so the first read of that seed throws ArrayIndexOutOfBoundsException.
           int s1_pos = s1_len % 7, s2_pos = s2_len - 1, i_len = keylen/3, iterations = keylen * 5, last_s2 = s2_len - 1;
           byte[] res = new byte[keylen];

           for(int i = 0; i < iterations; i++) {
               switch (i_len % 3) {
                   case 0:
                       res[i_len] = (byte) (res[i_len] ^ _seed1[s1_pos]);
                       break;
                   case 1:
                       res[i_len] = (byte) (res[i_len] ^ _seed2[s2_pos]);
                       break;
                   case 2:
                       res[i_len] = (byte) (res[i_len] + (_seed1[s1_pos] - _seed2[s2_pos]));
                       break;
                   default:
                       break;
               }

               if (--s2_pos < 0) s2_pos = last_s2;
               if (++s1_pos >= s1_len) s1_pos = 0;
               if (++i_len >= keylen) i_len = 0;
           }
        return res;
    }

    /**
     * Appends each given pin, null entries included; a null or empty varargs array adds nothing.
     */
    public static void addCustomCertPins(String... pins) {
        if(pins!=null && pins.length > 0){
            for (String pin : pins){
                customCertPins.add(pin);
            }
        }
    }

    /**
     * Returns the live static list rather than a copy, so a caller's changes are seen by every
     * later reader.
     */
    public static List<String> getCustomCertPins() {
        return customCertPins;
    }

    /**
     * Each store key uses the store's own seed first and the UDID second, so the result depends on
     * both.
     */
    public byte[] ABO_STORE_SK(String udid) {
        return deriveKey(ABO_STORE_SK, udid, 16);
    }

    public byte[] ARCHIVE_STORE_SK(String udid) {
        return deriveKey(ARCHIVE_STORE_SK, udid, 16);
    }

    public byte[] SS_SETTINGS_SK(String udid) {
        return deriveKey(SS_SETTINGS_SK, udid, 16);
    }

    /**
     * Only drops the cached user agent, so the next getHttpUserAgent call rebuilds it with the
     * current UDID.
     */
    public void clearUDID_Dependent(){
        cachedUserAgent = null;
    }

    public String getAppVersion(Context ctx){
        return APP_VERSION;
    }

    /**
     * Builds a string of the form name version-code (Android os;screen;locale;hardware) - udid.
     * Once built, it is returned unchanged, so a string made while no UDID was available keeps the
     * unknown udid text until clearUDID_Dependent runs.
     */
    public String getHttpUserAgent() {
        if (cachedUserAgent != null){
            return cachedUserAgent;
        }
        StringBuilder uaString = new StringBuilder(APP_NAME);
        uaString.append(' ');
        uaString.append(Settings.getAppVersion(App.get()));
        uaString.append('-');
        uaString.append(Settings.getAppVersionCodeString(App.get()));
        uaString.append(' ');
        uaString.append("(").append("Android").append(" ");
        uaString.append(Settings.getOsVersion());
        uaString.append(';');
        uaString.append(Settings.getScreenProps());
        uaString.append(';');
        uaString.append(App.get().getResources().getConfiguration().locale.toString());
        uaString.append(';');
        uaString.append(Settings.getAndroidHardwareName());
        uaString.append(')');
        uaString.append(" - ");
        String udid = null;
        if (Settings.get()!=null) {
            udid = Settings.get().getUDID();
        }
        
        if (udid != null && udid.length() > 0) {
            uaString.append(udid);
        } else {
            uaString.append("unknown udid");
        }
        cachedUserAgent = uaString.toString();

        return cachedUserAgent;
    }

}
