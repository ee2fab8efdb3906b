/*
 * A database in the tree: its name, its connection node and its collections, kept in the order
 * they were added.
 */
package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.Connection;

public class DatabaseNode {
  private final String name;
  private final ConnectionNode parent;
  private final List<CollectionNode> collections = new ArrayList<>();

  public DatabaseNode(String name, ConnectionNode parent) {
    this.name = name;
    this.parent = parent;
  }

  public String getName() {
    return name;
  }

  public ConnectionNode getParent() {
    return parent;
  }

  /**
   * Null-safe: a database without a parent node has no connection.
   */
  public Connection getConnection() {
    return parent == null ? null : parent.getConnection();
  }

  public List<CollectionNode> getCollections() {
    return collections;
  }

  /**
   * Exact-name linear search; contains is the same lookup tested against null.
   */
  public CollectionNode getCollection(String name) {
    for (CollectionNode collectionNode : collections) {
      if (collectionNode.getName().equals(name))
        return collectionNode;
    }
    return null;
  }

  public boolean contains(String collectionName) {
    return getCollection(collectionName) != null;
  }

  /**
   * Makes the node with this database as its parent and appends it. Adding the same name twice
   * makes a duplicate, and lookups then find the first one.
   */
  public CollectionNode addCollection(String name) {
    CollectionNode collectionNode = new CollectionNode(name, this);
    collections.add(collectionNode);
    return collectionNode;
  }

  @Override
  public String toString() {
    return name;
  }
}
