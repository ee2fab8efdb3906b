/*
 * Builds the whole tree of one connection at construction. It walks the server's database names
 * and adds a DatabaseNode for each, then each collection of that database, then each index of that
 * collection. Last, it adds a replica-set node when the server reported a set name. Every node
 * keeps its parent, so any node can reach the Connection.
 */
package t3.utils.connectiontreemodel;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.Connection;

/** A connection in the tree: the server's databases, and its replica set when it has one. */
public class ConnectionNode {
  private final Connection connection;
  private final List<DatabaseNode> databases = new ArrayList<>();
  private final ReplicaSetNode replicaSetNode;

  /** Reads the databases, their collections and their indexes from the server. */
  public ConnectionNode(Connection connection) {
    this.connection = connection;
    MongoClient client = (MongoClient) connection.getClient();
    for (String dbName : client.listDatabaseNames()) {
      DatabaseNode databaseNode = addDatabase(dbName);
      DB db = client.getDB(dbName);
      for (String collName : db.getCollectionNames()) {
        CollectionNode collectionNode = databaseNode.addCollection(collName);
        // The IndexNode isn't stored here, because its constructor appends it to the collection's
        // index list.
        for (DBObject index : db.getCollection(collName).getIndexInfo())
          new IndexNode(String.valueOf(index.get("name")), collectionNode);
      }
    }
    // Left null for a standalone server; the members are the connection's cached server list.
    replicaSetNode = connection.getReplicaSetName() == null ? null : new ReplicaSetNode(this,
      connection.getReplicaSetName(), connection.getServers());
  }

  public Connection getConnection() {
    return connection;
  }

  public List<DatabaseNode> getDatabases() {
    return databases;
  }

  /**
   * First database with that exact name, or null.
   */
  public DatabaseNode getDatabase(String name) {
    for (DatabaseNode databaseNode : databases) {
      if (databaseNode.getName().equals(name))
        return databaseNode;
    }
    return null;
  }

  public DatabaseNode addDatabase(String name) {
    DatabaseNode databaseNode = new DatabaseNode(name, this);
    databases.add(databaseNode);
    return databaseNode;
  }

  public ReplicaSetNode getReplicaSetNode() {
    return replicaSetNode;
  }

  @Override
  public String toString() {
    return connection.getConnectionInfo().toString();
  }
}
