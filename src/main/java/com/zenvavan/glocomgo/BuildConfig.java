package com.zenvavan.glocomgo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenvavan.glocomgov5play";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gloCOMGO5Play";
  public static final int VERSION_CODE = 193;
  public static final String VERSION_NAME = "5.3.6-stable+build.193";
  public static final Integer BRAND = 0;
  public static final boolean CRASHLYTICS_LOG = true;
  public static final boolean LOGCAT_LOG = false;
  public static final boolean FILE_LOG = false;
  public static final boolean BRM_UPDATES = false;
  public static final Integer PREFS_VER = 7;
}
