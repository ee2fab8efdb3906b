package t3.utils.jar;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class JarReader {
  private JarReader() {
  }

  /** Reads the manifest of the jar that holds the class; fails when the class is not in a jar. */
  public static Metadata getManifestMetadata(Class<?> cls) throws IOException, URISyntaxException {
    String location = Paths.get(cls.getProtectionDomain().getCodeSource().getLocation().toURI())
      .toString();
    try (JarFile jar = new JarFile(location)) {
      Manifest manifest = jar.getManifest();
      if (manifest == null)
        throw new IOException("No manifest in " + location);
      return new Metadata(manifest.getMainAttributes());
    }
  }
}
