package com.zalroren.finance;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalroren.finance";
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE = "https://app.lender.example";
  public static final String VERSION_NAME = "1.4.0";
  public static final int VERSION_CODE = 9;
}
