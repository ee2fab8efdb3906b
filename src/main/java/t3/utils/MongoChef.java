package t3.utils;

public final class MongoChef {
  private MongoChef() {
  }

  /** The program's name, as its own messages spell it. */
  public static String getAppName() {
    return MongoChef.class.getSimpleName();
  }
}
