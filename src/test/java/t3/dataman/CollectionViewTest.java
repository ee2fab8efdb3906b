/*
 * Drives collection tabs of the main window against the database view through the real widgets:
 * query building, cancelling, explain, following a DBRef and column sorting. fill seeds the data
 * and connects one node once for the whole class, and close ends that connection after all tests.
 * run starts a query and waits for the status to end in document(s), and names reads each result's
 * _id in the order shown.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBRef;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.dataman.gui.CollectionView;
import t3.dataman.mongodb.gui.querybuilder.QueryBuilderDriver;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.document.Document;

class CollectionViewTest extends TestSupport {
  private static ConnectionNode node;

  @BeforeAll
  static void fill() {
    DB db = client.getDB("view");
    // Dropping first keeps the asserted counts, four fruits and one order, the same on every run.
    db.dropDatabase();
    // Each fruit's _id equals its name, so names can be compared with name lists, and the prices
    // order them kiwi, apple, pear, fig.
    for (String[] p : new String[][] { { "apple", "1.5" }, { "pear", "2" }, { "fig", "3" },
      { "kiwi", "0.5" } })
      db.getCollection("fruit").insert(new BasicDBObject("_id", p[0]).append("name", p[0]).append(
        "price", Double.parseDouble(p[1])).append("origin", new BasicDBObject("land", "x")));
    // The order's item is a DBRef to the fig fruit, which the DBRef test follows.
    db.getCollection("orders").insert(new BasicDBObject("_id", 1).append("item", new DBRef(
      "fruit", "fig")));
    // Each of the twenty documents holds a 5000-character string for the /a*b/ regex in the cancel
    // test to scan.
    for (int i = 0; i < 20; i++)
      db.getCollection("slow").insert(new BasicDBObject("s", "a".repeat(5000)));
    node = connect(port);
  }

  @AfterAll
  static void close() {
    controller.closeConnection(node.getConnection());
  }

  private static CollectionView open(String collection) {
    return window.openCollectionTab(node.getDatabase("view").getCollection(collection));
  }

  private static List<String> names(CollectionView view) {
    List<String> names = new ArrayList<>();
    for (Object doc : (List<?>) view.getResults().getInput())
      names.add(String.valueOf(((Document) doc).getIdField().getValue()));
    return names;
  }

  private static void run(CollectionView view) {
    view.runQuery();
    waitUntil(() -> view.getMessage().endsWith("document(s)"));
  }

  @Test
  void aQueryBuiltInTheQueryBuilderReturnsTheRightDocumentsInOrder() throws Exception {
    CollectionView view = open("fruit");
    run(view);
    QueryBuilderDriver builder = new QueryBuilderDriver(view.getSearchPane());
    builder.bar("$or");
    builder.criteria("name", "apple");
    // Item 1 is pear, and its child 2 is the price field, so dragging that selection into the
    // builder yields a price 2.0 criterion.
    TreeItem pear = view.getResults().getTree().getItem(1);
    pear.setExpanded(true);
    view.getResults().refresh();
    view.getResults().getTree().setSelection(pear.getItem(2));
    assertEquals("{ \"price\": 2.0 }", builder.dragCriteria(view.getResults().getTree()).getJson());
    builder.projection("name");
    builder.sort("price", false);
    builder.run();
    // The $or of name apple and price 2.0 matches exactly apple and pear, and sorting by price
    // with false puts pear (2.0) before apple (1.5).
    waitUntil(() -> view.getMessage().equals("2 document(s)"));
    assertEquals(List.of("pear", "apple"), names(view));
    Document first = (Document) ((List<?>) view.getResults().getInput()).get(0);
    // The projection on name leaves _id and name.
    assertEquals(2, first.getNumChildren());
  }

  @Test
  void cancelEndsAFindAtOnceBeforeTheServerAnswersAndRunWorksAgain() {
    CollectionView view = open("slow");
    view.setQueryBase("{s: /a*b/}");
    view.runQuery();
    settle(200);
    long cancelled = System.currentTimeMillis();
    // settle gives the find time to reach the server, and Cancelled must then show within 300 ms
    // of cancelTask, after which the same view must run a new query to its count.
    controller.cancelTask(view.getTaskId());
    waitUntil(() -> view.getMessage().equals("Cancelled"));
    assertTrue(System.currentTimeMillis() - cancelled < 300);
    view.setQueryBase("{s: 'b'}");
    run(view);
    assertEquals("0 document(s)", view.getMessage());
  }

  @Test
  void explainShowsTheResultInItsTab() {
    CollectionView view = open("fruit");
    view.setQueryBase("{name: 'fig'}");
    press((org.eclipse.swt.widgets.Composite) view.getControl(), "Explain");
    CTabFolder tabs = find(window.getShell(), CTabFolder.class).get(0);
    waitUntil(() -> tabs.getSelection().getText().equals("Explain"));
    String json = ((Text) tabs.getSelection().getControl()).getText();
    assertTrue(json.contains("\"nReturned\": 1"), json);
    // Only fig is returned, but all four fruits are examined because no index on name was created.
    assertTrue(json.contains("\"totalDocsExamined\": 4"), json);
  }

  @Test
  void followingADbRefOpensItsDocument() {
    CollectionView orders = open("orders");
    run(orders);
    TreeItem order = orders.getResults().getTree().getItem(0);
    order.setExpanded(true);
    orders.getResults().refresh();
    // Child 1 of the order is its item DBRef, and firing every context-menu item after the Show
    // event must open and select a fruit tab showing fig.
    orders.getResults().getTree().setSelection(order.getItem(1));
    orders.getResults().getTree().getMenu().notifyListeners(SWT.Show, new Event());
    for (MenuItem item : orders.getResults().getTree().getMenu().getItems())
      item.notifyListeners(SWT.Selection, new Event());
    CTabFolder tabs = find(window.getShell(), CTabFolder.class).get(0);
    CollectionView fruit = (CollectionView) tabs.getSelection().getData();
    assertEquals("fruit", fruit.getCollection());
    waitUntil(() -> fruit.getMessage().endsWith("document(s)"));
    assertEquals(List.of("fig"), names(fruit));
  }

  @Test
  void clickingAColumnHeaderSortsTheRowsAndAgainReversesThem() {
    CollectionView view = open("fruit");
    run(view);
    // One header click sorts the rows alphabetically, and the replaceAll keeps only the text after
    // the last space of each row's first cell.
    view.getResults().getTree().getColumn(1).notifyListeners(SWT.Selection, new Event());
    List<String> shown = new ArrayList<>();
    for (TreeItem item : view.getResults().getTree().getItems())
      shown.add(item.getText(0).replaceAll(".* ", ""));
    assertEquals(List.of("apple", "fig", "kiwi", "pear"), shown);
    view.getResults().getTree().getColumn(1).notifyListeners(SWT.Selection, new Event());
    assertTrue(view.getResults().getTree().getItem(0).getText(0).endsWith("pear"));
  }
}
