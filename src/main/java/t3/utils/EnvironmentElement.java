package t3.utils;

/**
 * One name the shell's completion can offer: its text, its kind (such as "fieldKey") and a
 * description.
 */
public class EnvironmentElement {
  private final String name;
  private final String kind;
  private final String description;

  public EnvironmentElement(String name, String kind, String description) {
    this.name = name;
    this.kind = kind;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public String getKind() {
    return kind;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return name;
  }
}
