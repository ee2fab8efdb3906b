/*
 * Reads the OS name once and lowercases it, then tests its prefix; a missing property matches
 * neither test.
 */
package t3.utils;

public final class OperatingSystem {
  private static final String OS = System.getProperty("os.name", "").toLowerCase();

  private OperatingSystem() {
  }

  public static boolean isWindows() {
    return OS.startsWith("windows");
  }

  public static boolean isMac() {
    return OS.startsWith("mac");
  }
}
