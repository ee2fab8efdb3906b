package t3.utils.json;

import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;

public final class JSONEscapers {
  private JSONEscapers() {
  }

  /** Quotes text for a /regex/ literal: each regex metacharacter and the slash get a backslash. */
  public static final Escaper REGEX_QUOTE_ESCAPER;

  static {
    Escapers.Builder builder = Escapers.builder();
    for (char c : "\\/.*+?^$|()[]{}".toCharArray())
      builder.addEscape(c, "\\" + c);
    REGEX_QUOTE_ESCAPER = builder.build();
  }
}
