package t3.utils;

import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;

/** The edition, read from the "Edition" entry of the program jar's manifest; none is the free one. */
public final class Edition {
  private static final String EDITION = read();

  private Edition() {
  }

  private static String read() {
    try {
      Metadata metadata = JarReader.getManifestMetadata(Edition.class);
      return metadata.getEdition();
    } catch (Exception e) {
      return "";
    }
  }

  public static boolean isEnterprise() {
    return "Enterprise".equalsIgnoreCase(EDITION);
  }

  public static boolean isPro() {
    return "Pro".equalsIgnoreCase(EDITION);
  }
}
