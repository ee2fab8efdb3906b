package t3.utils.mongodb.commanddispatcher;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.Daemon3TThread;

public final class CommandDispatcher {
  private CommandDispatcher() {
  }

  /**
   * Runs the command on its own thread, then the updater on the display's UI thread (the default
   * display when null), with the failure's message, if any, in errMsg.
   */
  public static void runCommand(UpdateCommand command, Display display, UiUpdater uiUpdater) {
    Display uiDisplay = display == null ? Display.getDefault() : display;
    new Daemon3TThread(() -> {
      try {
        command.run();
        uiUpdater.errMsg = "";
      } catch (Throwable t) {
        Logger.debug(t, "Command failed");
        uiUpdater.errMsg = t.getMessage() == null ? t.toString() : t.getMessage();
      }
      if (!uiDisplay.isDisposed())
        uiDisplay.asyncExec(uiUpdater);
    }, "CommandDispatcher::runCommand").start();
  }
}
