package com.elvevio.tridentity_headless;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.elvevio.tridentity_headless";
  public static final String BUILD_TYPE = "release";

  public static final String BASE_URL_QA =  "https://staging.example:8443/tdy-qa/";
  public static final String BASE_URL_UAT = "https://staging.example:8443/tdy-uat/";
  public static final String BASE_URL_DEV =  "https://staging.example:8443/tdy/";
  public static final String BASE_URL_PROD =  "https://api.example/tdy-prod/";

    public static final String VERSION_NAME = "1.0.01.02-SNAPSHOT";
}
