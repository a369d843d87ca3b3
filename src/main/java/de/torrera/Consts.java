package de.torrera;

/**
 * The app's settings. Every server root comes from the one setting "platform.server".
 */
public class Consts {

	public static Consts get;

	public static void create() {
		get = new Consts(System.getProperty("platform.server", "http://localhost:8780"));
	}

	public final String APP_NAME = "Zeitungsapp";
	public final String APP_VERSION = BuildConfig.VERSION_NAME;
	public final String BUNDLE_ID = BuildConfig.APPLICATION_ID;
	public final String P4PLIFE_APPLICATION_ID = BuildConfig.APPLICATION_ID;
	public final int RE_INIT_INTERVAL_SEC = 300;

	// seeds of this build's keys for its encrypted stores on the device
	public final String SETTINGS_SK = BuildConfig.APPLICATION_ID + ".settings";
	public final String ABO_STORE_SK = BuildConfig.APPLICATION_ID + ".abo";
	public final String ARCHIVE_STORE_SK = BuildConfig.APPLICATION_ID + ".archive";

	// no purchase key: every purchase signature is refused
	public final String GOOGLE_PUBLIC_KEY = null;
	public final String GOOGLE_PUSH_SENDER_ID_PROD = "";
	public final String GOOGLE_PUSH_SENDER_ID_STA = "";
	// no pins: "sha256/" with no hash matches no certificate
	public final String CUSTOM_CERT_1 = "sha256/";
	public final String CUSTOM_CERT_2 = "sha256/";

	// tracker ids and keys: none, so those trackers don't start
	public final String HOCKEY_APP_ID_STA = "";
	public final String HOCKEY_APP_ID_PREPROD = "";
	public final String HOCKEY_APP_ID_PROD = "";
	public final String HOCKEY_APP_ID_LIVE = "";
	public final String ADJUST_APP_ID = "";
	public final String C1_CLIENT_KEY_PROD = "";
	public final String C1_CLIENT_SECRET_PROD = "";
	public final String C1_APP_ID_PROD = "";

	// consent vendor ids, as the consent dialog reports them
	public final String CONSENT_ADJUST = "adjust";
	public final String CONSENT_GA = "ga";
	public final String CONSENT_FIREBASE = "firebase";
	public final String CONSENT_CRASHLYTICS = "crashlytics";
	public final String CONSENT_P4PANALYTICS = "p4panalytics";
	public final String CONSENT_C1 = "c1";
	public final String CONSENT_APPCENTER = "appcenter";
	public final String CONSENT_PODIGEE = "podigee";
	public final String CONSENT_YOUTUBE = "youtube";
	public final String CONSENT_DATAWRAPPER = "datawrapper";

	// appconfig custom parameter that hides the external offers when "1"
	public final String KEY_DISABLE_ABO = "disableAbo";

	public final String BASE_URL_PROD, BASE_URL_STA, BASE_SSO_URL_PROD, BASE_SSO_URL_STA;
	public final String LOGIN_URL_PATH = "/login?service=%s";
	public final String LOGIN_REDIRECT_URL, LOGOUT_URL_PATH = "/sso/logout";
	public final String C1_URL_PROD;
	public final String TUTORIAL_SZ_URL_PROD, TUTORIAL_SZM_URL_PROD, ONBOARDING_URL_PROD;
	public final String ABO_TEST_URL, ABO_MONATS_URL, ABO_STUDENTEN_URL, ABO_PRINT_URL, ABO_OFFER_BASIC, ABO_OFFER_W;
	public final String ARCHIVE_URL_PROD, SHARE_ISSUE_URL_PROD;

	private Consts(String a_Server) {
		BASE_URL_PROD = BASE_URL_STA = a_Server + "/api";
		BASE_SSO_URL_PROD = BASE_SSO_URL_STA = a_Server + "/sso";
		LOGIN_REDIRECT_URL = a_Server + "/sso/loggedin";
		C1_URL_PROD = a_Server + "/c1";
		String web = a_Server + "/web/";
		TUTORIAL_SZ_URL_PROD = web + "tutorial_sz";
		TUTORIAL_SZM_URL_PROD = web + "tutorial_szm";
		ONBOARDING_URL_PROD = web + "onboarding";
		ABO_TEST_URL = web + "abo_test";
		ABO_MONATS_URL = web + "abo_monats";
		ABO_STUDENTEN_URL = web + "abo_studenten";
		ABO_PRINT_URL = web + "abo_print";
		ABO_OFFER_BASIC = web + "abo_offer_basic";
		ABO_OFFER_W = web + "abo_offer_w";
		ARCHIVE_URL_PROD = web + "archive";
		SHARE_ISSUE_URL_PROD = web + "share";
	}
}
