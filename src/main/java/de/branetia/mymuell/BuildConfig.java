package de.branetia.mymuell;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jumomind.ksr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ksr";
  public static final int VERSION_CODE = 1059;
  public static final String VERSION_NAME = "9.14.3";
}
