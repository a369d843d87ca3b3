package com.obnomex.p4plib;

import com.obnomex.p4p.C;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings("ALL")
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obnomex.p4plib";
  public static final String FLAVOR = "api15CompatGoogle";
  public static final boolean STAGING = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR_api = "api15Compat";
  public static final String FLAVOR_system = "google";
  public static final int APP_BUILD_DESTINATION_PLATFORM = 0;
  public static final C.HOCKEY_APPID HOCKEY = C.HOCKEY_APPID.LIVE;
}
