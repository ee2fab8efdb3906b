/*
 * Wraps a jar manifest's main attributes and reads two values from them: the implementation
 * version, which must be present, and the Edition entry.
 */
package t3.utils.jar;

import java.util.jar.Attributes;

/** What the program jar's manifest says of it. */
public class Metadata {
  private final Attributes attributes;

  public Metadata(Attributes attributes) {
    this.attributes = attributes;
  }

  public String getLongVersionNumber() {
    String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
    if (version == null)
      throw new IllegalStateException("The manifest names no version");
    return version;
  }

  public String getEdition() {
    // String.valueOf turns a missing entry into the text "null" rather than null.
    return String.valueOf(attributes.getValue("Edition"));
  }
}
