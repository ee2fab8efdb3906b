/*
 * Drives the controller's tree actions against the server: adding and dropping databases,
 * collections, validators, GridFS buckets and indexes. Actions that ask for input or confirmation
 * open a dialog, so each test arms its answer with whenDialog before calling the action. The timer
 * that whenDialog sets then finds and answers the dialog while it is open. Each test starts from a
 * freshly dropped "tree" database with two one-document collections and a new connection node,
 * which is closed afterwards. Outcomes are checked both in the node tree and directly on the
 * server through the MongoClient.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import t3.dataman.gui.collection.ValidatorInfo;
import t3.utils.Index.IndexInfo;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.mongodb.MongoConverter;

class TreeActionsTest extends TestSupport {
  /**
   * The node of the connection opened for the current test; it is replaced before each test.
   */
  private ConnectionNode node;
  private DB db;

  @BeforeEach
  void connectToAFreshDatabase() {
    // Dropping first removes whatever earlier tests left; the two inserts then recreate the
    // collections "items" and "other".
    client.dropDatabase("tree");
    db = client.getDB("tree");
    db.getCollection("items").insert(new BasicDBObject("a", 1));
    db.getCollection("other").insert(new BasicDBObject("a", 1));
    node = connect(port);
  }

  @AfterEach
  void disconnect() {
    // Closing the connection means the next test's connect adds a fresh node, which lastNode then
    // returns.
    controller.closeConnection(node.getConnection());
  }

  private DatabaseNode tree() {
    return node.getDatabase("tree");
  }

  /** The message of the next message dialog of that title, pressed away, once the action has run. */
  @SuppressWarnings("unchecked")
  private static String message(String title, Runnable action) {
    // One-element arrays let the lambdas hand their results back; the handler refers to itself
    // through its array so that it can re-arm itself.
    String[] message = new String[1];
    Consumer<Shell>[] handler = new Consumer[1];
    // A dialog with a Text field is an input prompt of the same title, not the message, so the
    // handler passes it by and waits for the next one. Otherwise it takes the second Label's text
    // as the message and presses OK.
    handler[0] = dialog -> {
      if (!find(dialog, Text.class).isEmpty()) {
        whenDialog(title, handler[0]);
        return;
      }
      message[0] = find(dialog, Label.class).get(1).getText();
      press(dialog, "OK");
    };
    // The handler is armed before the action runs, because the action may sit in the dialog's own
    // loop until the dialog is answered. waitUntil covers dialogs that appear only after the
    // action returns.
    whenDialog(title, handler[0]);
    action.run();
    waitUntil(() -> message[0] != null);
    return message[0];
  }

  private ValidatorInfo validator() {
    ValidatorInfo[] read = new ValidatorInfo[1];
    // The validator arrives through a callback, so the UI is run until the callback has filled the
    // slot.
    controller.getValidator(node.getConnection(), "tree", "items", info -> read[0] = info);
    waitUntil(() -> read[0] != null);
    return read[0];
  }

  private DBObject options(String collection) {
    // The reply holds a cursor whose firstBatch has the one collection matching the name; its
    // "options" hold what was set when the collection was created. If no collection matches,
    // get(0) throws.
    DBObject reply = db.command(new BasicDBObject("listCollections", 1).append("filter",
      new BasicDBObject("name", collection)));
    List<?> batch = (List<?>) ((DBObject) reply.get("cursor")).get("firstBatch");
    return (DBObject) ((DBObject) batch.get(0)).get("options");
  }

  @Test
  void addAndDropADatabase() {
    // The answer types "added" into the prompt's first text field and presses OK.
    whenDialog(answer("OK", "added"));
    controller.addDatabase(node);
    waitUntil(() -> node.getDatabase("added") != null);
    // Giving the database a collection makes it exist on the server, so the final check that its
    // name is gone shows the drop reached the server.
    client.getDB("added").getCollection("c").insert(new BasicDBObject("a", 1));
    whenDialog(dialog -> press(dialog, "Drop Database"));
    controller.dropDatabases(List.of(node.getDatabase("added")));
    waitUntil(() -> node.getDatabase("added") == null);
    assertFalse(client.getDatabaseNames().contains("added"));
  }

  @Test
  void illegalDatabaseNamesPromptAgain() {
    List<String> prompts = new ArrayList<>();
    // The first answer gives a name with a slash. When the "Illegal Database Name" notice is
    // acknowledged, a handler for the reopened prompt is armed; it records the text the prompt
    // holds and cancels.
    whenDialog(answer("OK", "a/b"));
    whenDialog("Illegal Database Name", info -> {
      press(info, "OK");
      whenDialog("Add Database", input -> {
        prompts.add(find(input, Text.class).get(0).getText());
        press(input, "Cancel");
      });
    });
    controller.addDatabase(node);
    // The single entry shows the prompt came back once, holding the rejected "a/b", and that
    // cancelling ends the action.
    assertEquals(List.of("a/b"), prompts);
    assertNull(node.getDatabase("a/b"));
  }

  @Test
  void addACappedCollectionWithAValidatorAndReadItBack() throws Exception {
    ValidatorInfo info = new ValidatorInfo();
    info.validator = controller.validateJson("{a: {$exists: true}}");
    info.validationLevel = "moderate";
    info.validationAction = "warn";
    // The options read back show capped as true and max as 10; the validator is stored as given.
    controller.addCollection(tree(), "capped", true, 4096, 10, true, false, false, "", info);
    waitUntil(() -> tree().contains("capped"));
    DBObject options = options("capped");
    assertEquals(true, options.get("capped"));
    assertEquals(10, ((Number) options.get("max")).intValue());
    assertEquals("{\"a\": {\"$exists\": true}}", options.get("validator").toString());
    ValidatorInfo stored = new ValidatorInfo();
    stored.validator = controller.validateJson("{b: 1}");
    // Only the validator is set on the ValidatorInfo sent for "items". Reading it back yields a
    // level of "strict" and an empty error message.
    controller.addValidator(node.getConnection(), "tree", "items", stored, msg -> null);
    // validator() asks the server again on every poll, so the loop ends once the new validator
    // with field b is visible.
    waitUntil(() -> validator().validator.getField("b") != null);
    assertEquals("strict", validator().validationLevel);
    assertEquals("", validator().errorMessage);
  }

  /** A 2.6 server gets neither the 3.0 storage engine nor the 3.2 validator. */
  @Test
  void theOptionsSentFollowTheServerVersion() throws Exception {
    // This connection reports every version with a major below 3 as reached, so checks for 2.x
    // pass while checks for 3.0 and 3.2 fail.
    Connection old = new Connection(node.getConnection().getConnectionInfo(), (com.mongodb.MongoClient)
      node.getConnection().getClient()) {
      @Override
      public boolean isVersionOrLater(int major, int minor) {
        return major < 3;
      }
    };
    // The new node wraps the same client, so the collection is still created on the real server.
    DatabaseNode oldTree = new ConnectionNode(old).getDatabase("tree");
    ValidatorInfo info = new ValidatorInfo();
    info.validator = controller.validateJson("{a: 1}");
    controller.addCollection(oldTree, "old", false, 0, 0, true, true, true, "{wiredTiger: {}}",
      info);
    waitUntil(() -> oldTree.contains("old"));
    // Only "capped" is sent: the storage-engine JSON and the validator are both left out for this
    // version.
    assertEquals("{\"capped\": false}", options("old").toString());
  }

  @Test
  void badStorageEngineJsonFailsBeforeAnythingIsSent() {
    // The malformed storage-engine text "{bad" is reported in a failure dialog, and the collection
    // does not exist afterwards.
    assertEquals("Invalid storage engine configuration.", message("Collection Operation Failed",
      () -> controller.addCollection(tree(), "bad", false, 0, 0, true, false, false, "{bad",
        null)));
    assertFalse(db.collectionExists("bad"));
  }

  @Test
  void clearRenameAndDropCollections() {
    CollectionNode items = tree().getCollection("items");
    // Each confirmation is armed just before its own action, because each whenDialog answers only
    // the next dialog it finds.
    whenDialog(dialog -> press(dialog, "Clear Collection"));
    controller.clearCollections(List.of(items));
    waitUntil(() -> db.getCollection("items").count() == 0);
    whenDialog(answer("OK", "renamed"));
    controller.renameCollection(items);
    // Renaming changes the same CollectionNode in place, so the node held before the rename shows
    // the new name.
    waitUntil(() -> items.getName().equals("renamed"));
    assertTrue(db.collectionExists("renamed"));
    whenDialog(dialog -> press(dialog, "Drop Collections"));
    controller.dropCollections(List.of(items, tree().getCollection("other")));
    waitUntil(() -> tree().getCollections().isEmpty());
    assertFalse(db.collectionExists("other"));
  }

  @Test
  void aFailedDropMidwayStillReportsWhatWasDropped() {
    // This collection belongs to a database node with no connection. It is listed after "other",
    // so "other" is dropped first; the failure on "orphan" is then reported, and the earlier drop
    // still shows in both the tree and the server.
    CollectionNode orphan = new DatabaseNode("tree", null).addCollection("orphan");
    whenDialog(dialog -> press(dialog, "Drop Collections"));
    assertEquals("No connection found for collection 'orphan'", message(
      "Collection Operation Failed", () -> controller.dropCollections(List.of(tree()
        .getCollection("other"), orphan))));
    assertFalse(tree().contains("other"));
    assertFalse(db.collectionExists("other"));
  }

  @Test
  void addAGridFsBucketAndRefuseAnExistingName() {
    whenDialog(answer("OK", "files"));
    controller.addGridFSBucket(tree());
    // A bucket named "files" appears as the two collections files.files and files.chunks.
    waitUntil(() -> tree().contains("files.files") && tree().contains("files.chunks"));
    // The name prompt and the refusal share the title "Add GridFS Bucket". message() passes over
    // the prompt because it has a text field, leaving it to the answer armed inside the action.
    assertEquals("A bucket 'files' already exists!", message("Add GridFS Bucket", () -> {
      whenDialog(answer("OK", "files"));
      controller.addGridFSBucket(tree());
    }));
  }

  @Test
  void createReadModifyAndDropAnIndex() throws Exception {
    IndexInfo info = new IndexInfo();
    info.setDocFields(controller.validateJson("{a: 1}"));
    info.setDocOptions(controller.validateJson("{unique: true}"));
    String[] created = new String[1];
    // Both callbacks write to the same slot: success stores the index name, failure the error. The
    // keys {a: 1} give the default name a_1.
    controller.createIndex(node.getConnection(), "tree", "items", info, false, null,
      name -> created[0] = name, err -> created[0] = err);
    waitUntil(() -> tree().getCollection("items").hasIndex("a_1"));
    assertEquals("a_1", created[0]);
    IndexInfo[] read = new IndexInfo[1];
    controller.getIndexInfo(node.getConnection(), "tree", "items", "a_1", i -> read[0] = i);
    waitUntil(() -> read[0] != null);
    assertEquals(true, read[0].getDocOptions().getField("unique").getValue());
    read[0].setDocOptions(controller.validateJson("{name: 'a_desc'}"));
    read[0].setDocFields(controller.validateJson("{a: -1}"));
    // With the true flag and "a_1" given, the old index is replaced: a_desc appears and a_1 is
    // gone.
    controller.createIndex(node.getConnection(), "tree", "items", read[0], true, "a_1",
      name -> created[0] = name, err -> created[0] = err);
    waitUntil(() -> tree().getCollection("items").hasIndex("a_desc"));
    assertFalse(tree().getCollection("items").hasIndex("a_1"));
    whenDialog(dialog -> press(dialog, "Drop Index"));
    controller.dropIndices(List.of(tree().getCollection("items").getIndex("a_desc")));
    waitUntil(() -> !tree().getCollection("items").hasIndex("a_desc"));
    // One index is left, the _id index that MongoDB keeps on every collection.
    assertEquals(1, db.getCollection("items").getIndexInfo().size());
  }

  /** A text index's _fts/_ftsx keys read back as one "text" key per weighted field. */
  @Test
  void textIndexKeysReadBackAsTheirWeightedFields() {
    // Builds a text index by hand in the server's stored key layout: prefix key a, the _fts/_ftsx
    // pair, then suffix key z, with the weights title and body.
    db.getCollection("items").createIndex(new BasicDBObject("a", 1).append("_fts", "text")
      .append("_ftsx", 1).append("z", 1), new BasicDBObject("name", "text").append("weights",
        new BasicDBObject("title", 1).append("body", 1)));
    IndexInfo[] read = new IndexInfo[1];
    controller.getIndexInfo(node.getConnection(), "tree", "items", "text", i -> read[0] = i);
    waitUntil(() -> read[0] != null);
    // On read-back, the _fts/_ftsx pair becomes one "text" key per weighted field, in the weights'
    // order, between the prefix and the suffix.
    assertEquals("{\"a\": 1, \"title\": \"text\", \"body\": \"text\", \"z\": 1}", MongoConverter
      .convertToDBObject(read[0].getDocFields()).toString());
  }
}
