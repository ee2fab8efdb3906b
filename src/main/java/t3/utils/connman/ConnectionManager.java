package t3.utils.connman;

import java.util.Collection;

/** Opens, refreshes and closes connections, and remembers the recent ones. */
public interface ConnectionManager {

  interface RefreshCallback {
    /** Called on the UI thread; refreshed is null when the refresh failed. */
    void connectionRefreshed(Connection old, Connection refreshed);
  }

  void closeConnection(Connection connection);

  void refreshConnection(Connection connection, IProgressTracker tracker, RefreshCallback callback);

  Collection<RecentConnection> getRecentConnections();

  void clearRecentConnections();
}
