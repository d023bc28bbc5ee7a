package com.galdeno.softphone;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.galdeno.softphone";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;

  // Default SIP configuration
  public static final String DEFAULT_SIP_DOMAIN = "pbx.vendor.example";
  public static final int DEFAULT_SIP_TLS_PORT = 5061;

  // OTA configuration
  public static final String OTA_BASE_URL = "https://panel.vendor.example";

  // App version
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
}
