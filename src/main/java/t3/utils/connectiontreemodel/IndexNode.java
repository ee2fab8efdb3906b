/*
 * Holds an index name and its collection. A null parent throws at construction, because the
 * constructor registers the node with it.
 */
package t3.utils.connectiontreemodel;

/** An index; creating it adds it to its collection. */
public class IndexNode {
  private final String name;
  private final CollectionNode parent;

  public IndexNode(String name, CollectionNode parent) {
    this.name = name;
    this.parent = parent;
    parent.getIndexes().add(this);
  }

  public String getName() {
    return name;
  }

  public CollectionNode getParent() {
    return parent;
  }

  @Override
  public String toString() {
    return name;
  }
}
