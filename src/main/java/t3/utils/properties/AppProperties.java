/*
 * Keeps the program's settings in one Properties object behind a single enum constant. load
 * replaces what is in memory with the file's contents, the setter writes the whole set back to the
 * file at once, and the getters read only memory. Every public method and save are synchronized on
 * the constant, so a load and a save cannot interleave.
 */
package t3.utils.properties;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TimeZone;

import org.pmw.tinylog.Logger;

import t3.utils.App;

/** The program's settings, kept as "dataman.properties" in the settings folder. */
public enum AppProperties {
  INSTANCE;

  private static final String MEGA_SHELL_PATH = "megashell.executable";
  private static final String TIME_ZONE = "date.display.timezone";
  private static final String FONT = "font.fixed";

  private final Properties properties = new Properties();

  private Path file() {
    return App.getPathCommonSettings("dataman.properties");
  }

  public synchronized void load(Class<?> cls) {
    // Clearing first means a missing or unreadable file leaves no earlier values behind.
    properties.clear();
    Path file = file();
    if (file == null || !Files.exists(file))
      return;
    try (Reader in = Files.newBufferedReader(file)) {
      properties.load(in);
    } catch (IOException e) {
      // A read failure is only logged at debug level, so the settings stay empty or hold whatever
      // was read before the error.
      Logger.debug(e, "Couldn't read " + file);
    }
  }

  private synchronized void save() {
    Path file = file();
    if (file == null)
      return;
    try (Writer out = Files.newBufferedWriter(file)) {
      properties.store(out, null);
    } catch (IOException e) {
      Logger.debug(e, "Couldn't write " + file);
    }
  }

  public synchronized String getMegaShellExecutablePath() {
    return properties.getProperty(MEGA_SHELL_PATH);
  }

  public synchronized void setMegaShellExecutablePath(String path) {
    // A null path is stored as an empty string because Properties rejects null values, so a later
    // get returns "" rather than null.
    properties.setProperty(MEGA_SHELL_PATH, path == null ? "" : path);
    save();
  }

  /** The zone dates are shown and read in: the stored one, else this machine's. */
  public synchronized TimeZone getDateDisplayTimeZone() {
    String id = properties.getProperty(TIME_ZONE);
    // An unknown zone id is not an error, because TimeZone.getTimeZone falls back to GMT.
    return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
  }

  /** The fixed-width font as "name,height", or null for the system's. */
  public synchronized String getFixedFont() {
    return properties.getProperty(FONT);
  }
}
