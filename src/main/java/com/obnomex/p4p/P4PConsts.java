package com.obnomex.p4p;

/**
 * The library's settings. The config server is the one setting "platform.server".
 */
public class P4PConsts {

	public static P4PConsts get;

	public static void create() {
		get = new P4PConsts(System.getProperty("platform.server", "http://localhost:8780"));
	}

	public final String CONFIG_PROD_BASE_URL, CONFIG_STA_BASE_URL;
	// no Digest credentials: the config server asks for none
	public final String INAPP_MSG_HTTP_USER = "";
	public final String INAPP_MSG_HTTP_PASS = "";
	// no pins: "sha256/" with no hash matches no certificate of PROD_CERT1_HOST
	public final String PROD_CERT1_HOST;
	public final String PROD_CERT1_PIN1 = "sha256/";
	public final String PROD_CERT1_PIN2 = "sha256/";
	public final String PROD_CERT1_PIN3 = "sha256/";

	private P4PConsts(String a_Server) {
		CONFIG_PROD_BASE_URL = CONFIG_STA_BASE_URL = a_Server + "/config";
		PROD_CERT1_HOST = java.net.URI.create(a_Server).getHost();
	}
}
