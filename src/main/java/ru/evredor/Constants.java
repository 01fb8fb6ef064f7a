/*
 * Holds the fixed values the launcher shares: update credentials and key resource, system property
 * and file names, splash screen size, and the location of the running JVM's java binary.
 */
package ru.evredor;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * All constants used in application, including SystemProperties and Keys.
 *
 */
public class Constants {
  public static final String HTTP_AUTH_USERNAME = "kvp24update";
  public static final String HTTP_AUTH_PASSWORD = "<HTTP_AUTH_PASSWORD>";
  public static final String UPDATER_PUBLIC_KEY_PATH = "/update-sign.pub";
  public static final String UPDATER_PROP_APP_VERSION = "appVersion";
  public static final String SYS_PROP_INSTALL_DIR = "installDir";
  public static final String LOCALLY_SAVED_CONFIG_FILE = "update.xml";
  public static final String LAUNCHED_APP_PID_DIR = "run";
  public static final String LAUNCHED_APP_LOG_DIR = "logs";

  public static final int SPLASH_SCREEN_WIDTH = 512;
  public static final int SPLASH_SCREEN_HEIGHT = 320;

  /**
   * Resolves to bin/java under the java.home of the JVM running this code, so the forked
   * application uses the same runtime.
   */
  public static Path javaExecutablePath() {
    return Paths.get(
        System.getProperty("java.home"),
        "bin",
        "java");
  }
}
