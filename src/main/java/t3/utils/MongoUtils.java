package t3.utils;

import com.mongodb.DBObject;

import org.bson.BSONObject;

public final class MongoUtils {
  private MongoUtils() {
  }

  /** The name MongoDB gives an index by default: each key and its value joined by "_", as a_1_b_-1. */
  public static String genIndexName(DBObject keys) {
    StringBuilder name = new StringBuilder();
    for (String key : keys.keySet()) {
      if (name.length() > 0)
        name.append('_');
      name.append(key).append('_').append(keys.get(key));
    }
    return name.toString();
  }

  /** The value at a dotted path such as "a.b.c", or null where the path leaves the documents. */
  public static Object getEmbeddedField(BSONObject doc, String path) {
    Object current = doc;
    for (String part : path.split("\\.")) {
      if (!(current instanceof BSONObject))
        return null;
      current = ((BSONObject) current).get(part);
    }
    return current;
  }
}
