package com.caltanix.aula;

/**
 * Constantes compiladas por variante de compilación.
 */
public final class BuildConfig {
  public static final String API_BASE_URL = "https://academy.example";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.caltanix.aula";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "0.15.0-native";
}
