/*
 * A collection in the connection tree: its name (which can be renamed), its database node, and the
 * index nodes that add themselves to it.
 */
package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;

public class CollectionNode {
  private String name;
  private final DatabaseNode parent;
  private final List<IndexNode> indexes = new ArrayList<>();

  public CollectionNode(String name, DatabaseNode parent) {
    this.name = name;
    this.parent = parent;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public DatabaseNode getParent() {
    return parent;
  }

  public String getDatabaseName() {
    return parent.getName();
  }

  public List<IndexNode> getIndexes() {
    return indexes;
  }

  /**
   * Linear search by exact name that returns the first match or null; hasIndex turns null into
   * false.
   */
  public IndexNode getIndex(String name) {
    for (IndexNode indexNode : indexes) {
      if (indexNode.getName().equals(name))
        return indexNode;
    }
    return null;
  }

  public boolean hasIndex(String name) {
    return getIndex(name) != null;
  }

  @Override
  public String toString() {
    return name;
  }
}
