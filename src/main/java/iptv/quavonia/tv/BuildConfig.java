package iptv.quavonia.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "iptv.quavonia.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "box";
  public static final int VERSION_CODE = 2005001;
  public static final String VERSION_NAME = "2.5.1";
}
