package com.rz.gms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.rz.gms";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.rz.gms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gmsandroid";
  public static final int VERSION_CODE = 129;
  public static final String VERSION_NAME = "1.5.3";
  // Fields from build type: release
  public static final String BUILD_TIME = "20211207154727";
  public static final String GIT_COMMITID = "a02ef197ebdb861a142a87a75b751cf0766139a4";
  public static final Boolean showConfigureLog = true;
}
