package t3.utils;

/** The answer of an explained query, as JSON text. */
public class QueryResult {
  private final String json;

  public QueryResult(String json) {
    this.json = json;
  }

  public String getJson() {
    return json;
  }
}
