/*
 * Runs single commands against one server and database by starting an external mongo shell process
 * per command with --eval. It collects the process's combined output and exit status. execute does
 * this on a new Daemon3TThread and passes a ShellOutput to the callback there. After each run,
 * shellStatus is replaced by a status built from the exit code; it is volatile, so other threads
 * read the newest one.
 */
package t3.dataman.gui.megashell;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import t3.utils.Daemon3TThread;
import t3.utils.properties.AppProperties;

/**
 * The mongo shell of one server and database. Each command runs the shell at AppProperties'
 * executable path as a new process, off the UI thread.
 */
public class MegaShell {
  private final String host;
  private final int port;
  private final String database;
  private volatile ShellStatus shellStatus;

  public MegaShell(String host, int port, String database) {
    this.host = host;
    this.port = port;
    this.database = database;
    // Starts as ok before any command has run.
    this.shellStatus = new ShellStatus(host + ":" + port, database, true);
  }

  public ShellStatus getShellStatus() {
    return shellStatus;
  }

  /** Runs the command; the callback gets the output on the shell's own thread. */
  public void execute(String command, Function<ShellOutput, Void> callback) {
    // The callback runs on the new thread, so any code there that touches SWT widgets has to
    // switch to the UI thread itself.
    new Daemon3TThread(() -> callback.apply(run(command)), "MegaShell::execute").start();
  }

  private ShellOutput run(String command) {
    String exe = Strings.nullToEmpty(AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
    boolean ok = false;
    String text;
    if (exe.isEmpty()) {
      text = "No mongo shell found. Put the shell on the PATH, or set its path in the settings.";
    } else {
      // Each part is its own argument with no shell in between, so the command reaches --eval
      // whole and needs no quoting.
      List<String> args = Arrays.asList(exe, "--quiet", "--host", host, "--port", String.valueOf(
        port), database, "--eval", command);
      try {
        // stderr is merged into stdout, so errors appear in the returned text and there is only
        // one pipe to drain.
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        // Closing stdin gives the shell end of input at once rather than leaving it waiting for
        // more.
        process.getOutputStream().close();
        // Output is read to its end before waitFor, so a full pipe can't stall the process.
        text = read(process.getInputStream());
        ok = process.waitFor() == 0;
      } catch (IOException e) {
        text = "Couldn't start the mongo shell '" + exe + "': " + e.getMessage();
      } catch (InterruptedException e) {
        // Restores the interrupt flag for whoever owns this thread.
        Thread.currentThread().interrupt();
        text = "Interrupted";
      }
    }
    // A missing path, a start error, an interrupt or a non-zero exit all make the new status not
    // ok.
    shellStatus = new ShellStatus(host + ":" + port, database, ok);
    return new ShellOutput(text, shellStatus);
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString(StandardCharsets.UTF_8);
  }
}
