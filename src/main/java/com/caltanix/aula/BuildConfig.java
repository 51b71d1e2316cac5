package com.caltanix.aula;

/**
 * Constantes compiladas por variante de compilación.
 */
public final class BuildConfig {
  // Settings read from system properties, so runs and tests can point the app at this machine.
  public static final String API_BASE_URL = System.getProperty("caltanix.api_base_url", "https://academy.example");
  public static final String APP_VERSION_URL = System.getProperty("caltanix.app_version_url", "https://updates.example/app-version.json");
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.caltanix.aula";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "0.15.0-native";
}
