package t3.utils.connman;

import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import t3.utils.connman.ServerDescription.DBServerDescription;

/** An open client to a server, what it is connected with, and what the server says of itself. */
public class Connection {
  private static final List<Connection> OPEN = new CopyOnWriteArrayList<>();

  private MongoClient client;
  private ConnectionInfo info;
  private List<Integer> version = Collections.emptyList();
  private String replicaSetName;
  private List<DBServerDescription> servers = Collections.emptyList();
  private volatile boolean connected = true;

  /** Reads the server's version and its replica-set description; fails when it can't be reached. */
  public Connection(ConnectionInfo info, MongoClient client) {
    this.info = info;
    this.client = client;
    CommandResult buildInfo = client.getDB("admin").command("buildInfo");
    buildInfo.throwOnError();
    List<Integer> v = new ArrayList<>();
    for (String part : buildInfo.getString("version", "0").split("\\.")) {
      try {
        v.add(Integer.parseInt(part.replaceAll("\\D.*", "")));
      } catch (NumberFormatException e) {
        v.add(0);
      }
    }
    version = v;
    readServers();
  }

  /** The replica set's name and members from the server's isMaster answer. */
  private void readServers() {
    CommandResult isMaster = client.getDB("admin").command(new BasicDBObject("isMaster", 1));
    replicaSetName = isMaster.getString("setName");
    List<DBServerDescription> members = new ArrayList<>();
    Object hosts = isMaster.get("hosts");
    if (replicaSetName != null && hosts instanceof List) {
      String primary = isMaster.getString("primary");
      for (Object host : (List<?>) hosts) {
        String address = String.valueOf(host);
        int colon = address.lastIndexOf(':');
        members.add(new DBServerDescription(address.substring(0, colon), Integer.parseInt(address
          .substring(colon + 1)), address.equals(primary) ? "PRIMARY" : "SECONDARY"));
      }
    }
    servers = members;
  }

  /** Re-reads the servers' descriptions of every open connection at once. */
  public static void updateServersNow() {
    for (Connection connection : OPEN) {
      try {
        connection.readServers();
      } catch (RuntimeException e) {
        Logger.debug(e, "Couldn't update the servers of " + connection.info);
      }
    }
  }

  public void register() {
    OPEN.add(this);
  }

  public void unregister() {
    OPEN.remove(this);
  }

  public void close() {
    connected = false;
    unregister();
    client.close();
  }

  public void copyFrom(Connection other) {
    client = other.client;
    info = other.info;
    version = other.version;
    replicaSetName = other.replicaSetName;
    servers = other.servers;
    connected = other.connected;
  }

  public Object getClient() {
    return client;
  }

  public ConnectionInfo getConnectionInfo() {
    return info;
  }

  public boolean isVersionOrLater(int major, int minor) {
    int serverMajor = version.isEmpty() ? 0 : version.get(0);
    int serverMinor = version.size() < 2 ? 0 : version.get(1);
    return serverMajor > major || (serverMajor == major && serverMinor >= minor);
  }

  public boolean isConnected() {
    return connected;
  }

  /** The replica set's name, or null when the server is not a member of one. */
  public String getReplicaSetName() {
    return replicaSetName;
  }

  public List<DBServerDescription> getServers() {
    return servers;
  }
}
