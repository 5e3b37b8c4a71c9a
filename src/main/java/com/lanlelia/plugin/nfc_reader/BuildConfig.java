package com.lanlelia.plugin.nfc_reader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lanlelia.plugin.nfc_reader";
  public static final String BUILD_TYPE = "profile";
}
