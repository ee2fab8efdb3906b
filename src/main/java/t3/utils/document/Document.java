package t3.utils.document;

/** A top-level document: an object field with no parent. */
public class Document extends ObjectField {

  public Document(String name) {
    super(null, name, FieldType.OBJECT);
  }

  /** A document holding the fields of the given object field. */
  public Document(ObjectField from) {
    this(from.getName());
    getFields().addAll(from.getFields());
  }

  public void removeField(Field field) {
    getFields().remove(field);
  }

  public Field getIdField() {
    return getField("_id");
  }
}
