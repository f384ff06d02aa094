package com.elvevio.tridentity.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.elvevio.tridentity.sdk";
  public static final String BUILD_TYPE = "release";

  public static final String BIOMETRIC_KEYSTORE_SECRET_ALIAS = "tridentity_biometric_secret";
}
