package t3.utils.document;

/** One named value of a document. Creating it with a parent does not add it to the parent. */
public class Field {
  private final Field parent;
  private String name;
  private FieldType type;
  private Object value;

  public Field(String name, FieldType type, Object value) {
    this(null, name, type, value);
  }

  public Field(Field parent, String name, FieldType type, Object value) {
    this.parent = parent;
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public Field getParent() {
    return parent;
  }

  public String getName() {
    return name;
  }

  public FieldType getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  /** The dotted path from the document down to this field, such as "address.city". */
  public String getPathName() {
    if (parent == null || parent instanceof Document)
      return name;
    return parent.getPathName() + "." + name;
  }

  @Override
  public String toString() {
    return name;
  }
}
