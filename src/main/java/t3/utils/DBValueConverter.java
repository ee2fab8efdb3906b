package t3.utils;

/** Turns database values into the text shown and typed by the user. */
public interface DBValueConverter {

  JsonSerializer getJsonSerializer();

  interface JsonSerializer {
    JsonText serialize(Object value);
  }

  class JsonText {
    public final String text;

    public JsonText(String text) {
      this.text = text;
    }
  }
}
