package de.torrera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.torrera";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleC1";
  public static final int VERSION_CODE = 701;
  public static final String VERSION_NAME = "4.5";
  public static final String BUILD_DATE = "2022/06/20_2204141018";
  public static final String FLAVOR_system = "google";
  public static final String FLAVOR_tracking = "c1";
  public static final String CONSENT_PROPERTY_NAME = "SZ.Zeitungsapp.prod";
  public static final int CONSENT_PROPERTY_ID = 12382;
  public static final String CONSENT_PM_ID = "233639";
  public static final int CONSENT_ACCOUNT_ID = 348;
}
