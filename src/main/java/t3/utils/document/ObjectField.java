package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/** A field that holds fields: an embedded document or an array (whose names are the indexes). */
public class ObjectField extends Field {
  private final ArrayList<Field> fields = new ArrayList<>();

  public ObjectField(ObjectField parent, String name, FieldType type) {
    super(parent, name, type, null);
  }

  /** The children, in order; the list itself, so changes to it change this field. */
  public List<Field> getFields() {
    return fields;
  }

  public Field getField(String name) {
    for (Field field : fields) {
      if (field.getName().equals(name))
        return field;
    }
    return null;
  }

  public int getNumChildren() {
    return fields.size();
  }
}
