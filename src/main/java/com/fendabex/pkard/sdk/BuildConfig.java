package com.fendabex.pkard.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.fendabex.pkard.sdk";
  /**
   * @deprecated Use {@link #LIBRARY_PACKAGE_NAME} instead
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.fendabex.pkard.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1548;
  public static final String VERSION_NAME = "5.0.0";
  
  public static final boolean ERROR_LOG_ON = false;
  
  public static final boolean WTF_LOG_ON = false;

  public static final boolean WARN_LOG_ON = false;

  public static final boolean INFO_LOG_ON = false;

  public static final boolean DEBUG_LOG_ON = false;

  public static final boolean VERBOSE_LOG_ON = false;
}
