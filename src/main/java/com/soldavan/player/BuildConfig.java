package com.soldavan.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.soldavan.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 2003000;
  public static final String VERSION_NAME = "2.3.0";
  public static final boolean AUTO_UPDATE_APK = false;
  public static final boolean CHECK_PLAYSERVICES = true;
  public static final boolean ENABLE_GOOGLE_ADS = false;
  public static final boolean ENABLE_OPEN_CV = true;
  public static final boolean IS_CROSSWALK = false;
  public static final boolean IS_DEBUG = false;
  public static final boolean IS_TARGET = false;
  public static final boolean IS_ARC = false;
}
