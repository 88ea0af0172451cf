package com.garrobex.mobileorder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.garrobex.mobileorder";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 586;
  public static final String VERSION_NAME = "1.7.09";
  public static final boolean isGPlayVersion = false;
}
