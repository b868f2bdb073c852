package com.beldedex.flip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beldedex.flip";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.26.20";
  public static final int VERSION_CODE = 110;
  public static final String API_URL = "https://app.example/api/v1/";
}
