package t3.utils.document;

/** The BSON types, each with the name shown to users and its MongoDB type number. */
public enum FieldType {
  NUMBER("Double", 1),
  STRING("String", 2),
  OBJECT("Object", 3),
  ARRAY("Array", 4),
  BINARY("Binary", 5),
  UNDEFINED("Undefined", 6),
  OBJECT_ID("ObjectId", 7),
  BOOLEAN("Boolean", 8),
  DATE("Date", 9),
  NULL("Null", 10),
  REGEX("Regular Expression", 11),
  DBREF("DBRef", 12),
  CODE("JavaScript", 13),
  SYMBOL("Symbol", 14),
  CODE_WITH_SCOPE("JavaScript with Scope", 15),
  NUMBER_INT("Int32", 16),
  TIMESTAMP("Timestamp", 17),
  NUMBER_LONG("Int64", 18),
  DECIMAL("Decimal128", 19),
  MIN_KEY("MinKey", -1),
  MAX_KEY("MaxKey", 127);

  private final String displayName;
  private final int mongoTypeId;

  FieldType(String displayName, int mongoTypeId) {
    this.displayName = displayName;
    this.mongoTypeId = mongoTypeId;
  }

  public int getMongoTypeId() {
    return mongoTypeId;
  }

  @Override
  public String toString() {
    return displayName;
  }

  /** The type shown as text, or UNDEFINED for text that names none. */
  public static FieldType fromString(String text) {
    for (FieldType type : values()) {
      if (type.displayName.equals(text))
        return type;
    }
    return UNDEFINED;
  }
}
