package com.quadator.kneura;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quadator.kneura.thinker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "thinker";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
  public static final String APP_TYPE = "thinker";
}
