package t3.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.Level;
import org.pmw.tinylog.writers.FileWriter;

/**
 * The program's place on this machine: the settings folder "$HOME/.3T", its log and the
 * agreement the user accepts once.
 */
public final class App {
  public enum T3Tools {
    DM
  }

  private static final String EULA_ACCEPTED = "eula_accepted";
  private static T3Tools currentTool;

  private App() {
  }

  public static void setCurrentTool(T3Tools tool) {
    currentTool = tool;
  }

  /** Logs into "<settings folder>/dataman.log"; without a settings folder tinylog keeps its console. */
  public static void configureLogging() {
    Path log = getPathCommonSettings("dataman.log");
    if (log != null)
      Configurator.defaultConfig().writer(new FileWriter(log.toString(), false, true))
        .level(Level.DEBUG).activate();
  }

  /** "$HOME/.3T", made when missing, or null when it can't be made or written. */
  public static Path getPathCommonSettings() {
    String home = System.getProperty("user.home");
    if (home == null)
      return null;
    Path path = Paths.get(home, ".3T");
    try {
      Files.createDirectories(path);
    } catch (IOException | RuntimeException e) {
      return null;
    }
    return Files.isWritable(path) ? path : null;
  }

  /** A file in the settings folder, or null without one. */
  public static Path getPathCommonSettings(String file) {
    Path dir = getPathCommonSettings();
    return dir == null ? null : dir.resolve(file);
  }

  /**
   * Shows the agreement (the resource eula.txt beside this class) until the user accepts it once;
   * declining ends the program.
   */
  public static void displayEula(Class<?> cls, Shell shell) {
    Path accepted = getPathCommonSettings(EULA_ACCEPTED);
    if (accepted != null && Files.exists(accepted))
      return;
    String text;
    try (InputStream in = App.class.getResourceAsStream("eula.txt")) {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException | NullPointerException e) {
      text = "License agreement";
    }
    MessageDialog dialog = new MessageDialog(shell, MongoChef.getAppName() + " - License Agreement",
      null, text, MessageDialog.NONE, 0, "&Accept", "&Decline");
    if (dialog.open() != 0)
      System.exit(0);
    try {
      Files.writeString(accepted, cls.getName());
    } catch (IOException | NullPointerException e) {
      // Not remembered: the agreement is shown again next time.
    }
  }
}
