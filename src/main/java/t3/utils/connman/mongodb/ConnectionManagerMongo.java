/*
 * Opens MongoDB clients for connection details and keeps two plain-text lists in the common
 * settings folder: one line per saved connection, and one per recent connection with its last-use
 * time in milliseconds after a tab. Connector.connect builds the client, registers the Connection
 * and calls addRecent, which rewrites the recent file with the new entry first.
 * connectWithProgress and showConnectingToRecent run that call under a progress dialog and show
 * any failure. refreshConnection builds a new Connection on the existing client in a daemon thread
 * and posts the outcome back to the UI thread. The recent-list methods are synchronized on the
 * manager, so one read-then-rewrite of the recent file cannot interleave with another.
 */
package t3.utils.connman.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.Daemon3TThread;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.IProgressTracker;
import t3.utils.connman.RecentConnection;
import t3.utils.connman.ServerDescription.DBServerDescription;

/**
 * Connections to MongoDB servers. The saved connections are kept in "connections.txt" and the
 * recent ones, newest first, in "recent_connections.txt", both in the settings folder.
 */
public class ConnectionManagerMongo implements ConnectionManager {
  /**
   * In milliseconds, used both as the client's server selection timeout and as its socket connect
   * timeout.
   */
  private static final int TIMEOUT_MS = 3000;

  /** Opens connections to a server, or straight to one member of its replica set. */
  public class Connector {
    public Connection connect(ConnectionInfo info, IProgressTracker tracker,
      DBServerDescription targetServer) throws ConnectionManagerException {
      // Without a target server the details are used as they are, their id included.
      ConnectionInfo target = info;
      if (targetServer != null) {
        // For example, name "Prod", host "db2" and port 27018 give "Prod - db2:27018"; the
        // name-based UUID is built from the parent id plus this name, so the same member always
        // gets the same id.
        String name = info.getName() + " - " + targetServer.getHost() + ":" + targetServer
          .getPort();
        // One id for each member of a saved connection, so that it has one recent entry.
        target = new ConnectionInfo(UUID.nameUUIDFromBytes((info.getId() + name).getBytes(
          StandardCharsets.UTF_8)), name, targetServer.getHost(), targetServer.getPort());
      }
      if (tracker != null)
        tracker.start("Connecting to " + target.getHost() + ":" + target.getPort());
      MongoClient client = null;
      try {
        // primaryPreferred lets reads go through even when the one server given is a secondary, as
        // when connecting straight to a member.
        client = new MongoClient(new ServerAddress(target.getHost(), target.getPort()),
          MongoClientOptions.builder().serverSelectionTimeout(TIMEOUT_MS).connectTimeout(TIMEOUT_MS)
            .readPreference(ReadPreference.primaryPreferred()).build());
        Connection connection = new Connection(target, client);
        // Registration and the recent entry happen only after the client exists; if either throws,
        // the catch below closes that client.
        connection.register();
        addRecent(target);
        return connection;
      } catch (RuntimeException e) {
        // client is still null when the MongoClient constructor itself threw, so there is nothing
        // to close.
        if (client != null)
          client.close();
        Logger.debug(e, "Couldn't connect to " + target);
        throw new ConnectionManagerException("Couldn't connect to " + target.getHost() + ":"
          + target.getPort() + ":\n" + e.getMessage(), e);
      } finally {
        // Runs on success and on failure alike, pairing every start call above with one done call.
        if (tracker != null)
          tracker.done();
      }
    }
  }

  private final Connector connector = new Connector();

  public Connector getConnector() {
    return connector;
  }

  /** Opens the connection manager dialog; the connection the user opened, or null. */
  public Connection show(Shell shell) {
    ConnectionManagerDialog dialog = new ConnectionManagerDialog(shell, this);
    dialog.open();
    return dialog.getConnection();
  }

  /** Connects with a progress dialog; a failure is shown and gives null. */
  public Connection connectWithProgress(ConnectionInfo info, Shell shell) {
    // A one-element array because the lambda cannot assign a local variable.
    Connection[] result = new Connection[1];
    try {
      // fork=true runs the work off the UI thread and cancelable=false hides the cancel button;
      // run returns only when the work has ended.
      new ProgressMonitorDialog(shell).run(true, false, monitor -> {
        try {
          result[0] = connector.connect(info, new IProgressTracker() {
            @Override
            public void start(String task) {
              monitor.beginTask(task, org.eclipse.core.runtime.IProgressMonitor.UNKNOWN);
            }

            @Override
            public void done() {
              monitor.done();
            }
          }, null);
        } catch (ConnectionManagerException e) {
          // The runnable may throw only InvocationTargetException or InterruptedException, so the
          // failure is wrapped here and unwrapped through getCause below.
          throw new InvocationTargetException(e);
        }
      });
    } catch (InvocationTargetException e) {
      MessageDialog.openError(shell, "Connection Failed", e.getCause().getMessage());
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the result stays null.
      Thread.currentThread().interrupt();
    }
    return result[0];
  }

  public Connection showConnectingToRecent(UUID id, Shell shell) {
    // The id is looked up in the recent file only; an unknown id gives null and no dialog is
    // opened.
    for (RecentConnection recent : getRecentConnections()) {
      if (recent.getConnectionInfo().getId().equals(id))
        return connectWithProgress(recent.getConnectionInfo(), shell);
    }
    return null;
  }

  @Override
  public void closeConnection(Connection connection) {
    connection.close();
  }

  /**
   * Re-reads the connection's server on the same client, off the UI thread, and hands the new
   * Connection (null on failure) to the callback on the UI thread.
   */
  @Override
  public void refreshConnection(Connection connection, IProgressTracker tracker,
    RefreshCallback callback) {
    // Must be called on the UI thread: elsewhere getCurrent returns null and the asyncExec below
    // has no display to post to.
    Display display = Display.getCurrent();
    if (tracker != null)
      tracker.start("Refreshing " + connection.getConnectionInfo().getName());
    new Daemon3TThread(() -> {
      Connection refreshed = null;
      try {
        // Reuses the old client, so no new socket is opened; the old connection is unregistered
        // only after the new one is built, so a failure here leaves it registered and hands null
        // to the callback.
        refreshed = new Connection(connection.getConnectionInfo(), (MongoClient) connection
          .getClient());
        connection.unregister();
        refreshed.register();
      } catch (RuntimeException e) {
        Logger.debug(e, "Couldn't refresh " + connection.getConnectionInfo());
      }
      Connection result = refreshed;
      // The callback gets the old connection and the new one, which is null when the refresh
      // failed.
      display.asyncExec(() -> {
        if (tracker != null)
          tracker.done();
        callback.connectionRefreshed(connection, result);
      });
    }, "ConnectionManagerMongo::refreshConnection").start();
  }

  public List<ConnectionInfo> getSavedConnections() {
    List<ConnectionInfo> saved = new ArrayList<>();
    // A missing or unreadable file gives an empty list.
    for (String line : readLines("connections.txt"))
      saved.add(ConnectionInfo.fromLine(line));
    return saved;
  }

  public void setSavedConnections(List<ConnectionInfo> connections) {
    List<String> lines = new ArrayList<>();
    for (ConnectionInfo info : connections)
      lines.add(info.toLine());
    writeLines("connections.txt", lines);
  }

  @Override
  public synchronized Collection<RecentConnection> getRecentConnections() {
    List<RecentConnection> recents = new ArrayList<>();
    for (String line : readLines("recent_connections.txt")) {
      // The last tab splits the line, so the time is always the text after it; for example
      // "…\t12345" gives Date(12345) and everything before the tab goes to
      // ConnectionInfo.fromLine.
      int tab = line.lastIndexOf('\t');
      recents.add(new RecentConnection(ConnectionInfo.fromLine(line.substring(0, tab)), new Date(
        Long.parseLong(line.substring(tab + 1)))));
    }
    return recents;
  }

  private synchronized void addRecent(ConnectionInfo info) {
    // Insertion order is kept: the new entry goes first and putIfAbsent skips any older line with
    // the same id, so if the file holds B then A, connecting to A writes A with the current time,
    // then B.
    Map<UUID, String> lines = new LinkedHashMap<>();
    lines.put(info.getId(), info.toLine() + "\t" + System.currentTimeMillis());
    for (RecentConnection recent : getRecentConnections()) {
      lines.putIfAbsent(recent.getConnectionInfo().getId(), recent.getConnectionInfo().toLine()
        + "\t" + recent.getLastUsed().getTime());
    }
    writeLines("recent_connections.txt", new ArrayList<>(lines.values()));
  }

  @Override
  public synchronized void clearRecentConnections() {
    writeLines("recent_connections.txt", new ArrayList<>());
  }

  /**
   * A null settings path, a missing file and a read error all give an empty list; the error is
   * only logged at debug level.
   */
  private static List<String> readLines(String name) {
    Path file = App.getPathCommonSettings(name);
    try {
      return file != null && Files.exists(file) ? Files.readAllLines(file) : new ArrayList<>();
    } catch (IOException e) {
      Logger.debug(e, "Couldn't read " + file);
      return new ArrayList<>();
    }
  }

  /**
   * Nothing is written when the settings path is null, and a write error is only logged, so
   * callers cannot tell that the file was not changed.
   */
  private static void writeLines(String name, List<String> lines) {
    Path file = App.getPathCommonSettings(name);
    try {
      if (file != null)
        Files.write(file, lines);
    } catch (IOException e) {
      Logger.debug(e, "Couldn't write " + file);
    }
  }
}
