package com.zalvora.notificationclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvora.notificationclient.bark";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bark";
  public static final int VERSION_CODE = 1492;
  public static final String VERSION_NAME = "4.0-19";
}
