/*
 * Builds the program's Document tree from a driver BSON object and turns a tree back into
 * BasicDBObject and BasicDBList values. Lists become ARRAY fields whose children are named by
 * index, nested objects become OBJECT fields, and typeOf picks each leaf's FieldType from its Java
 * class. The serializer writes fields or raw values as shell-mode JSON, with dates in a static
 * time zone. resetTimezone changes that zone for every later call, and the GridFS date search
 * reads it too.
 */
package t3.utils.mongodb;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BsonUndefined;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import t3.utils.DBValueConverter;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Converts between the driver's BSON objects and the program's Documents, and writes values as
 * shell-style JSON, dates in the display time zone.
 */
public class MongoConverter implements DBValueConverter {
  /**
   * volatile, so a zone set on one thread is seen by background threads that format or parse
   * dates.
   */
  private static volatile TimeZone timeZone = TimeZone.getDefault();

  public static void resetTimezone(TimeZone zone) {
    timeZone = zone;
  }

  public static TimeZone getTimezone() {
    return timeZone;
  }

  public static Document convertToDocument(BSONObject bson, String name) {
    Document doc = new Document(name);
    addChildren(doc, bson);
    return doc;
  }

  private static void addChildren(ObjectField parent, BSONObject bson) {
    if (bson == null)
      return;
    // Fields are added in the order keySet yields the keys.
    for (String key : bson.keySet())
      parent.getFields().add(toField(parent, key, bson.get(key)));
  }

  private static Field toField(ObjectField parent, String name, Object value) {
    // The List test comes before the BSONObject test because BasicDBList is both; this order makes
    // arrays children named "0", "1", "2".
    if (value instanceof List) {
      ObjectField array = new ObjectField(parent, name, FieldType.ARRAY);
      List<?> list = (List<?>) value;
      for (int i = 0; i < list.size(); i++)
        array.getFields().add(toField(array, String.valueOf(i), list.get(i)));
      return array;
    }
    if (value instanceof BSONObject) {
      ObjectField object = new ObjectField(parent, name, FieldType.OBJECT);
      addChildren(object, (BSONObject) value);
      return object;
    }
    return new Field(parent, name, typeOf(value), value);
  }

  /** The BSON type of a value as the driver gives it. */
  public static FieldType typeOf(Object value) {
    if (value == null)
      return FieldType.NULL;
    if (value instanceof String)
      return FieldType.STRING;
    // Float counts as a double, while Short and Byte count as Int32.
    if (value instanceof Double || value instanceof Float)
      return FieldType.NUMBER;
    if (value instanceof Integer || value instanceof Short || value instanceof Byte)
      return FieldType.NUMBER_INT;
    if (value instanceof Long)
      return FieldType.NUMBER_LONG;
    if (value instanceof Decimal128)
      return FieldType.DECIMAL;
    if (value instanceof Boolean)
      return FieldType.BOOLEAN;
    if (value instanceof Date)
      return FieldType.DATE;
    if (value instanceof ObjectId)
      return FieldType.OBJECT_ID;
    if (value instanceof Pattern)
      return FieldType.REGEX;
    if (value instanceof BSONTimestamp)
      return FieldType.TIMESTAMP;
    if (value instanceof byte[] || value instanceof Binary || value instanceof UUID)
      return FieldType.BINARY;
    // CodeWScope extends Code, so it must be tested first, or code with scope would be typed as
    // plain JavaScript.
    if (value instanceof CodeWScope)
      return FieldType.CODE_WITH_SCOPE;
    if (value instanceof Code)
      return FieldType.CODE;
    if (value instanceof Symbol)
      return FieldType.SYMBOL;
    if (value instanceof MinKey)
      return FieldType.MIN_KEY;
    if (value instanceof MaxKey)
      return FieldType.MAX_KEY;
    if (value instanceof DBRef)
      return FieldType.DBREF;
    // toField turns lists and BSON objects into ObjectFields before typeOf is reached, so these
    // branches serve plain Maps and direct callers.
    if (value instanceof List)
      return FieldType.ARRAY;
    if (value instanceof BSONObject || value instanceof Map)
      return FieldType.OBJECT;
    return FieldType.UNDEFINED;
  }

  /**
   * A Document is always typed OBJECT, so this yields a BasicDBObject.
   */
  public static DBObject convertToDBObject(Document doc) {
    return (DBObject) toValue(doc);
  }

  /**
   * A leaf returns its stored value as it is. An ARRAY field's children go into a list by
   * position, with their names ignored. Any other object field becomes a document keyed by child
   * name, where a repeated name keeps the last value.
   */
  private static Object toValue(Field field) {
    if (!(field instanceof ObjectField))
      return field.getValue();
    ObjectField object = (ObjectField) field;
    if (object.getType() == FieldType.ARRAY) {
      BasicDBList list = new BasicDBList();
      for (Field child : object.getFields())
        list.add(toValue(child));
      return list;
    }
    BasicDBObject dbObject = new BasicDBObject();
    for (Field child : object.getFields())
      dbObject.put(child.getName(), toValue(child));
    return dbObject;
  }

  /**
   * BsonUndefined is written by hand as undefined. Dates are written as ISODate with formatDate's
   * zoned text instead of the driver's UTC form.
   */
  private static final JsonSerializer SERIALIZER = value -> {
    if (value instanceof Field)
      value = toValue((Field) value);
    if (value instanceof BsonUndefined)
      return new JsonText("undefined");
    JsonWriterSettings settings = JsonWriterSettings.builder().outputMode(JsonMode.SHELL)
      .dateTimeConverter((millis, writer) -> writer.writeRaw("ISODate(\"" + formatDate(new Date(
        millis)) + "\")")).build();
    // The first 6 characters are the opening brace, "v", the colon and a space, and the last is
    // the closing brace, so {"v": 5} yields 5.
    String json = new BasicDBObject("v", value).toJson(settings);
    // {"v": <value>}
    return new JsonText(json.substring(6, json.length() - 1));
  };

  /** A date as ISO text in the display time zone, with its offset, such as 2020-01-01T01:00:00.000+0100. */
  public static String formatDate(Date date) {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe; Z writes
    // the offset in the +0100 form.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    format.setTimeZone(timeZone);
    return format.format(date);
  }

  @Override
  public JsonSerializer getJsonSerializer() {
    return SERIALIZER;
  }
}
