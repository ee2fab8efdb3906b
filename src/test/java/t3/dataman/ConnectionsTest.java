/*
 * Exercises connections through the controller and the open-connections tree: databases and
 * indexes, recent connections, replica-set members, disconnecting, refreshing, a refused port and
 * a saved connection. nodes reads the tree viewer's input list, so tests compare its size before
 * and after to tell whether a node was added or removed.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;

import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import standin.MongoStandIn;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.connman.mongodb.ConnectionManagerMongo;

class ConnectionsTest extends TestSupport {

  private static List<?> nodes() {
    return (List<?>) window.getOpenConnectionsTree().getConnTreeViewer().getInput();
  }

  @Test
  void connectShowsDatabasesCollectionsAndIndexes() {
    // The index is created before connect so that the node reads it, and the default _id_ index is
    // checked alongside it.
    client.getDB("shop").getCollection("items").createIndex(new BasicDBObject("sku", 1));
    ConnectionNode node = connect(port);
    DatabaseNode shop = node.getDatabase("shop");
    assertTrue(shop.getCollection("items").hasIndex("sku_1"));
    assertTrue(shop.getCollection("items").hasIndex("_id_"));
    controller.closeConnection(node.getConnection());
  }

  @Test
  void recentConnectionsConnectAndClear() {
    ConnectionNode node = connect(port);
    controller.closeConnection(node.getConnection());
    // After a close, the first recent entry's id reconnects through connectTo, and the newest node
    // must carry that same id.
    UUID id = controller.getRecentConnections().iterator().next().getConnectionInfo().getId();
    controller.connectTo(id);
    assertEquals(id, lastNode().getConnection().getConnectionInfo().getId());
    assertTrue(lastNode().getConnection().isConnected());
    controller.closeConnection(lastNode().getConnection());
    controller.clearRecentConnections();
    assertTrue(controller.getRecentConnections().isEmpty());
  }

  @Test
  void connectToAReplicaSetMember() throws Exception {
    int second = freePort();
    List<String> members = List.of("127.0.0.1:" + port, "127.0.0.1:" + second);
    // Starts a second server on a free port that reports itself and the main port as the members
    // of replica set rs0, so connecting to it lists two members.
    MongoServer member = MongoStandIn.start(second, "rs0", members);
    try {
      int before = nodes().size();
      ConnectionNode node = connect(second);
      assertEquals(2, node.getReplicaSetNode().getMembers().size());
      DBServerDescription other = node.getReplicaSetNode().getMembers().get(0);
      // Member 0 is the main port, and connecting to it while the second node stays open raises
      // the node count by two in all.
      controller.connectTo(node.getConnection().getConnectionInfo(), window.getProgressTracker(),
        other);
      waitUntil(() -> nodes().size() == before + 2);
      assertEquals(port, lastNode().getConnection().getConnectionInfo().getPort());
      controller.closeConnection(lastNode().getConnection());
      // Connecting to the same member again must leave a single recent entry for it, placed first.
      controller.connectTo(node.getConnection().getConnectionInfo(), window.getProgressTracker(),
        other);
      waitUntil(() -> nodes().size() == before + 2);
      ConnectionInfo memberInfo = lastNode().getConnection().getConnectionInfo();
      assertEquals(1, controller.getRecentConnections().stream().filter(r -> r.getConnectionInfo()
        .getName().equals(memberInfo.getName())).count());
      assertEquals(memberInfo.getId(), controller.getRecentConnections().iterator().next()
        .getConnectionInfo().getId());
      controller.closeConnection(lastNode().getConnection());
      controller.closeConnection(node.getConnection());
    } finally {
      member.shutdownNow();
    }
  }

  @Test
  void disconnectRemovesTheNode() {
    int before = nodes().size();
    ConnectionNode node = connect(port);
    controller.closeConnection(node.getConnection());
    assertEquals(before, nodes().size());
    // The closed node object remains, but its connection reports that it is not connected.
    assertFalse(node.getConnection().isConnected());
  }

  @Test
  void refreshKeepsExpandedDatabasesAndReadsNewOnes() {
    client.getDB("kept").getCollection("c").insert(new BasicDBObject("a", 1));
    ConnectionNode node = connect(port);
    TreeViewer tree = window.getOpenConnectionsTree().getConnTreeViewer();
    // kept is expanded before fresh exists, so the refresh must both keep that state and add the
    // new database.
    tree.setExpandedState(node.getDatabase("kept"), true);
    client.getDB("fresh").getCollection("c").insert(new BasicDBObject("a", 1));
    controller.refreshConnection(node.getConnection(), node.getDatabase("kept"));
    // The refresh replaces the node with a new object, so a change in lastNode marks the refresh's
    // end.
    waitUntil(() -> lastNode() != node);
    ConnectionNode refreshed = lastNode();
    assertNotSame(node, refreshed);
    assertNotNull(refreshed.getDatabase("fresh"));
    assertTrue(tree.getExpandedState(refreshed.getDatabase("kept")));
    controller.closeConnection(refreshed.getConnection());
  }

  @Test
  void aRefusedPortShowsItsMessageAndAddsNoNode() throws Exception {
    int before = nodes().size();
    String[] message = new String[1];
    // The handler is set before connect: it reads the error dialog's second label, presses OK,
    // then cancels the Connection Manager that follows.
    whenDialog("Connection Failed", error -> {
      message[0] = find(error, Label.class).get(1).getText();
      press(error, "OK");
      whenDialog("Connection Manager", manager -> press(manager, "Cancel"));
    });
    connect(freePort());
    assertTrue(message[0].startsWith("Couldn't connect to 127.0.0.1:"), message[0]);
    assertEquals(before, nodes().size());
  }

  @Test
  void aSavedConnectionSurvivesARestartOfTheManager() {
    whenDialog("Connection Manager", manager -> {
      // The new connection is answered with name, host and port, and a fresh
      // ConnectionManagerMongo must read it back as the last saved entry.
      whenDialog("New Connection", answer("OK", "Kept", "127.0.0.1", "27999"));
      press(manager, "New Connection...");
      press(manager, "Cancel");
    });
    controller.connect();
    List<ConnectionInfo> all = new ConnectionManagerMongo().getSavedConnections();
    ConnectionInfo saved = all.get(all.size() - 1);
    assertEquals("Kept 127.0.0.1 27999", saved.getName() + " " + saved.getHost() + " " + saved
      .getPort());
  }
}
