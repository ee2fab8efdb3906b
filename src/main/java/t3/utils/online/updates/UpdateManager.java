package t3.utils.online.updates;

import t3.dataman.gui.AppWindow;

/** Looks for new versions of the program. */
public class UpdateManager {
  private final AppWindow appWindow;
  private final Class<?> appClass;

  public UpdateManager(AppWindow appWindow, Class<?> appClass) {
    this.appWindow = appWindow;
    this.appClass = appClass;
  }
}
