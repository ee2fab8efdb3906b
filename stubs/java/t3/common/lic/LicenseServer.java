package t3.common.lic;

/**
 * STAND-IN for the licence server, which can't be had here. It always refuses: no licence is
 * valid, so only the free edition runs.
 */
public final class LicenseServer {
  private LicenseServer() {
  }

  public static boolean verify(String product) {
    return false;
  }
}
