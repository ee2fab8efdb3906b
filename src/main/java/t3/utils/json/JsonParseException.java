package t3.utils.json;

/** Text that is not the JSON asked for. */
public class JsonParseException extends Exception {
  private static final long serialVersionUID = 1L;

  public JsonParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
