/*
 * Keeps one shared licence state for the process. initialize records the application class and
 * edition and clears the verified flag, so it must run before the other calls. verifyLicense asks
 * LicenseServer about that class unless the edition is free. handleExpiredLicense throws unless
 * the edition is free or a verification has succeeded since the last initialize.
 */
package t3.common.lic;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * The licence check. The free edition needs no licence; every other edition must be verified by
 * the licence server, and a refusal is a SecurityException.
 */
public final class LicenseManager {
  private static final LicenseManager INSTANCE = new LicenseManager();

  private Class<?> appClass;
  private boolean free;
  private boolean verified;

  private LicenseManager() {
  }

  public static LicenseManager getInstance() {
    return INSTANCE;
  }

  public void initialize(Class<?> appClass, boolean free) {
    this.appClass = appClass;
    this.free = free;
    this.verified = false;
  }

  public void verifyLicense(Display display) {
    if (appClass == null)
      throw new SecurityException("The licence check was not initialized");
    if (free)
      return;
    // The server is asked about the fully qualified class name; if it refuses, verified stays
    // false and later calls to handleExpiredLicense throw.
    if (!LicenseServer.verify(appClass.getName()))
      throw new SecurityException("The licence server refused the licence");
    verified = true;
  }

  public void handleExpiredLicense(Display display, boolean exitOnExpired) {
    if (!free && !verified)
      throw new SecurityException("No valid licence");
  }

  public void setNotificationArea(Label notificationArea) {
    notificationArea.setText(free ? "Free edition" : "Licensed edition");
    notificationArea.getParent().layout();
  }
}
