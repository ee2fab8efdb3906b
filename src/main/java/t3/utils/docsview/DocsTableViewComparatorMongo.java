/*
 * Orders cell values by a rank for each kind of value, then values of the same rank by their own
 * order: numbers as doubles, strings and symbols by text, arrays by element count, and ObjectIds,
 * booleans, dates and timestamps by their own compareTo. Any other pair of the same rank is
 * ordered by its String.valueOf text.
 */
package t3.utils.docsview;

import java.util.Date;
import java.util.List;

import org.bson.types.BSONTimestamp;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import t3.utils.mongodb.MongoConverter;

/**
 * Orders values as MongoDB orders BSON types: MinKey, null, numbers, strings and symbols, objects,
 * arrays, binary data, ObjectId, booleans, dates, timestamps, regular expressions, MaxKey; values
 * of one kind by their own order.
 */
public class DocsTableViewComparatorMongo extends DocsTableViewComparator {

  /**
   * Any type not listed, through the default case, gets rank 4, between strings and objects.
   */
  private static int rank(Object value) {
    // The base comparator hands an array field's children over as a List, so lists take the array
    // rank before typeOf is asked.
    if (value instanceof List)
      return 6;
    switch (MongoConverter.typeOf(value)) {
      case MIN_KEY:
        return 0;
      case NULL:
      case UNDEFINED:
        return 1;
      case NUMBER:
      case NUMBER_INT:
      case NUMBER_LONG:
      case DECIMAL:
        return 2;
      case STRING:
      case SYMBOL:
        return 3;
      case OBJECT:
      case DBREF:
        return 5;
      case ARRAY:
        return 6;
      case BINARY:
        return 7;
      case OBJECT_ID:
        return 8;
      case BOOLEAN:
        return 9;
      case DATE:
        return 10;
      case TIMESTAMP:
        return 11;
      case REGEX:
        return 12;
      case MAX_KEY:
        return 14;
      default:
        return 4;
    }
  }

  /**
   * Decimal128 goes through BigDecimal to a double, so two decimals that differ only beyond double
   * precision compare as equal.
   */
  private static double toDouble(Object number) {
    return number instanceof Decimal128 ? ((Decimal128) number).bigDecimalValue().doubleValue()
      : ((Number) number).doubleValue();
  }

  @Override
  protected int compareValues(Object v1, Object v2) {
    int r1 = rank(v1);
    int r2 = rank(v2);
    // Different ranks decide the order alone, so any number sorts before any string whatever their
    // values.
    if (r1 != r2)
      return Integer.compare(r1, r2);
    switch (r1) {
      case 2:
        return Double.compare(toDouble(v1), toDouble(v2));
      case 3:
        return v1.toString().compareTo(v2.toString());
      case 6:
        // Only the sizes count: [9] sorts before [1, 2].
        return Integer.compare(((List<?>) v1).size(), ((List<?>) v2).size());
      case 8:
        return ((ObjectId) v1).compareTo((ObjectId) v2);
      case 9:
        return Boolean.compare((Boolean) v1, (Boolean) v2);
      case 10:
        return ((Date) v1).compareTo((Date) v2);
      case 11:
        return ((BSONTimestamp) v1).compareTo((BSONTimestamp) v2);
      default:
        // The remaining ranks, such as objects, binary data and regular expressions, are compared
        // by their text form.
        return String.valueOf(v1).compareTo(String.valueOf(v2));
    }
  }

}
