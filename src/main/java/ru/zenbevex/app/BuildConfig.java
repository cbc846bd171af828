package ru.zenbevex.app;

/**
 * Constants baked in at build time, including the flag for the
 * self-update check.
 */
public final class BuildConfig {
  public static final String SITE = "https://app-global.example";
  public static final boolean SELF_UPDATE = true;
  public static final String VERSION_NAME = "0.12.11";
  public static final int VERSION_CODE = 40;
  public static final String FLAVOR = "worldSite";
  public static final String FLAVOR_site = "world";
  public static final String FLAVOR_channel = "site";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenbevex.app";
}
