package com.garrilio.test.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garrilio.test.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean ARIA_DEFAULT = false;
  public static final String ARIA_PORT = "5443";
  public static final String ARIA_PROTOCOL = "https";
  public static final String ARIA_TYPE = "dns";
  public static final String ARIA_URL = "demo-server.example";
  public static final String CA_PORT = "7777";
  public static final String CA_PROTOCOL = "http";
  public static final String CA_TYPE = "ip";
  public static final String CA_URL = "203.0.113.10";
}
