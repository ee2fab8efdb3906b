/*
 * The replica-set node below a connection node. It holds the set's name and the member list passed
 * in, and labels itself "Replica Set: " plus the name, as "Replica Set: rs0".
 */
package t3.utils.connectiontreemodel;

import java.util.List;

import t3.utils.connman.ServerDescription.DBServerDescription;

/** The replica set a connection's server belongs to, with its members. */
public class ReplicaSetNode {
  private final ConnectionNode parent;
  private final String name;
  private final List<DBServerDescription> members;

  public ReplicaSetNode(ConnectionNode parent, String name, List<DBServerDescription> members) {
    this.parent = parent;
    this.name = name;
    this.members = members;
  }

  public ConnectionNode getParent() {
    return parent;
  }

  public List<DBServerDescription> getMembers() {
    return members;
  }

  @Override
  public String toString() {
    return "Replica Set: " + name;
  }
}
