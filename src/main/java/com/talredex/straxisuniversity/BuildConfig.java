package com.talredex.straxisuniversity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.m360mobile.vermontng";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vermontng";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "2.71";
}
