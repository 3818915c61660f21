package com.zaldetor.shenrioa;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zaldetor.emsp";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "emspfcg";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "5.3.0";
  // Fields from product flavor: emspfcg
  public static final String appID = "emspfcg";
  public static final String appKey = "emsp";
  public static final String serverUrl = "http://mobile.server.example";
}
