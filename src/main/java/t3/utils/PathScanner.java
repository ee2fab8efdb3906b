package t3.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Finds the shell's executable on the PATH. */
public final class PathScanner {
  private static volatile String shell = "mongo";

  private PathScanner() {
  }

  public static void setShell(String exeName) {
    shell = exeName;
  }

  /** The first executable of that name on the PATH, or "" when there is none. */
  public static String findShell() {
    String path = System.getenv("PATH");
    if (path == null)
      return "";
    for (String dir : path.split(File.pathSeparator)) {
      if (dir.isEmpty())
        continue;
      Path candidate = Paths.get(dir, shell);
      if (Files.isRegularFile(candidate) && Files.isExecutable(candidate))
        return candidate.toAbsolutePath().toString();
    }
    return "";
  }
}
