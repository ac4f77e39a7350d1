package net.garlenix.www;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.garlenix.www";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7021;
  public static final String VERSION_NAME = "7.0.21";
}
