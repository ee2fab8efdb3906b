package t3.utils;

public final class StringHelpers {
  private StringHelpers() {
  }

  /** True when s holds at least one of the characters in chars. */
  public static boolean containsAny(String s, String chars) {
    for (int i = 0; i < chars.length(); i++) {
      if (s.indexOf(chars.charAt(i)) >= 0)
        return true;
    }
    return false;
  }
}
