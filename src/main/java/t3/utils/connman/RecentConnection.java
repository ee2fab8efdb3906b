/*
 * Pairs a connection's saved details with the time it was last used; it prints as the connection's
 * own label.
 */
package t3.utils.connman;

import java.util.Date;

/** A connection the user made, and when. */
public class RecentConnection {
  private final ConnectionInfo info;
  private final Date lastUsed;

  public RecentConnection(ConnectionInfo info, Date lastUsed) {
    this.info = info;
    this.lastUsed = lastUsed;
  }

  public ConnectionInfo getConnectionInfo() {
    return info;
  }

  public Date getLastUsed() {
    return lastUsed;
  }

  @Override
  public String toString() {
    return info.toString();
  }
}
