package com.htc.vpc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.htc.vpc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "generic";
  public static final int VERSION_CODE = 3145;
  public static final String VERSION_NAME = "1.0.0.3145_043785c1_mvr_3128";
  public static final boolean CHECK_PROP_FOR_SELF_UPDATE = false;
  public static final boolean DEBUG_MODE = false;
  public static final boolean ENABLE_DESKTOP_VR = true;
  public static final boolean ENABLE_MOBILE_VR = false;
  public static final boolean ENABLE_ONLY_WIFI = true;
  public static final boolean ENABLE_SWIPE_REFRESH = false;
  public static final boolean SHOW_STATEMENTACTIVITY = false;
  public static final boolean USE_LINK_VR_LAUNCHER = false;
  public static final String UPDATE_CHECK_URL = "/api/mobile-clients/v1/currentversion";
  public static final String DEFAULT_UPDATE_APK_URL = "https://assets.store.example/static-misc/apk/prod-store-generic.apk";
  public static final String VERSION_DESCRIPTION = "043785c1";
}
