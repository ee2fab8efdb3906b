package t3.utils.connman;

/** A server's address. */
public class ServerDescription {
  private final String host;
  private final int port;

  public ServerDescription(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  /** A MongoDB server of a replica set, with its state there (PRIMARY, SECONDARY...). */
  public static class DBServerDescription extends ServerDescription {
    private final String state;

    public DBServerDescription(String host, int port, String state) {
      super(host, port);
      this.state = state;
    }

    public String getState() {
      return state;
    }

    @Override
    public String toString() {
      return getHost() + ":" + getPort() + " (" + state + ")";
    }
  }
}
