package t3.utils.mongodb.json.parser;

import com.mongodb.BasicDBObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import t3.utils.json.JsonParseException;

/**
 * Reads shell-style JSON (ObjectId(), ISODate(), NumberLong(), /regex/i, unquoted keys) with the
 * driver's own reader. An ISODate with no zone is read in the display time zone.
 */
public class JsonParserMongoDB {
  private static final Pattern LOCAL_DATE = Pattern.compile(
    "ISODate\\(\\s*[\"'](\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d(:\\d\\d(\\.\\d{1,3})?)?)[\"']\\s*\\)");
  private static volatile TimeZone timeZone = TimeZone.getDefault();

  public static void resetTimezone(TimeZone zone) {
    timeZone = zone;
  }

  public BasicDBObject parse(String json) throws JsonParseException {
    return parse(json, false);
  }

  /** With allowEmpty, blank text gives an empty document instead of an error. */
  public BasicDBObject parse(String json, boolean allowEmpty) throws JsonParseException {
    if (allowEmpty && (json == null || json.trim().isEmpty()))
      return new BasicDBObject();
    try {
      return BasicDBObject.parse(withZones(json));
    } catch (RuntimeException e) {
      throw new JsonParseException(e.getMessage(), e);
    }
  }

  private static String withZones(String json) {
    Matcher m = LOCAL_DATE.matcher(json);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      LocalDateTime local = LocalDateTime.parse(m.group(1));
      String zoned = local.atZone(timeZone.toZoneId()).format(
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
      m.appendReplacement(out, Matcher.quoteReplacement("ISODate(\"" + zoned + "\")"));
    }
    m.appendTail(out);
    return out.toString();
  }
}
