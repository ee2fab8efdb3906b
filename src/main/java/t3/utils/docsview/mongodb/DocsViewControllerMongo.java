/*
 * Runs finds and explains against MongoDB on a pool of daemon threads and reports each outcome to
 * a callback on the UI thread. start gives each task an id, records an empty cursor slot and a
 * cancel notice for it, then runs it; the running map is the shared switch between a task and
 * cancelTask. Whichever side removes a task's entry from running first decides the outcome: the
 * task thread delivers its result or error, or cancelTask reports "Cancelled" and closes the
 * cursor, so the callback hears exactly once. A find reads documents only while its entry is still
 * present.
 */
package t3.utils.docsview.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.widgets.Display;

import t3.utils.Daemon3TThread;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.mongodb.editors.CellEditorProviderMongo;
import t3.utils.document.Document;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

public class DocsViewControllerMongo implements DocsViewController {
  private final CellEditorProviderMongo cellEditorProvider;
  private final JsonParserMongoDB parser = new JsonParserMongoDB();
  /**
   * A cached pool makes threads as needed, so tasks never wait behind one another; the daemon
   * threads do not keep the application alive.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool(r -> new Daemon3TThread(
    r, "DocsViewControllerMongo::task"));
  /**
   * Task ids start at 1 and go up by one for each task.
   */
  private final AtomicInteger nextTaskId = new AtomicInteger(1);
  /** The cursors of running tasks, by task id; a cancelled task's entry is gone. */
  private final Map<Integer, AtomicReference<DBCursor>> running = new ConcurrentHashMap<>();
  /** What cancelling a running task tells its callback, by task id. */
  private final Map<Integer, Runnable> onCancel = new ConcurrentHashMap<>();

  public DocsViewControllerMongo(CellEditorProviderMongo cellEditorProvider) {
    this.cellEditorProvider = cellEditorProvider;
  }

  private DBCursor cursor(Connection connection, String database, String collection, Query query)
    throws Exception {
    DBCollection coll = ((MongoClient) connection.getClient()).getDB(database).getCollection(
      collection);
    BasicDBObject fields = parser.parse(query.fields, true);
    // An empty projection is passed as null so that all fields come back; MongoDB treats a limit
    // of 0 as no limit.
    return coll.find(parser.parse(query.query, true), fields.isEmpty() ? null : fields).sort(parser
      .parse(query.sort, true)).skip(query.skip).limit(query.limit);
  }

  @Override
  public int find(Connection connection, String database, String collection, Query query,
    Callback<List<Document>> callback) {
    return start(callback, (taskId) -> {
      DBCursor cursor = cursor(connection, database, collection, query);
      // The slot is gone when the task was cancelled before reaching here; the cursor is then not
      // stored, the loop below reads nothing and the finally block still closes it.
      AtomicReference<DBCursor> ref = running.get(taskId);
      if (ref != null)
        ref.set(cursor);
      List<Document> docs = new ArrayList<>();
      try {
        // Names count on from the skip, so with skip 20 the first document is named "(21)".
        int n = query.skip;
        // Checking running before each document stops the read soon after cancelTask removes the
        // entry.
        while (running.containsKey(taskId) && cursor.hasNext())
          docs.add(MongoConverter.convertToDocument(cursor.next(), "(" + (++n) + ")"));
      } finally {
        cursor.close();
      }
      return docs;
    });
  }

  @Override
  public int explain(Connection connection, String database, String collection, Query query,
    Callback<QueryResult> callback) {
    return start(callback, (taskId) -> {
      DBObject plan = cursor(connection, database, collection, query).explain();
      return new QueryResult(((BasicDBObject) plan).toJson(JsonWriterSettings.builder().outputMode(
        JsonMode.SHELL).indent(true).build()));
    });
  }

  private interface Task<T> {
    T run(int taskId) throws Exception;
  }

  private <T> int start(Callback<T> callback, Task<T> task) {
    // getAndIncrement gives every task a distinct id, even when called from several threads.
    int taskId = nextTaskId.getAndIncrement();
    // Must be called on the UI thread, since callbacks are posted to this display.
    Display display = Display.getCurrent();
    // Both entries are put before the task is handed to the pool, so the task can be cancelled at
    // once.
    running.put(taskId, new AtomicReference<>());
    onCancel.put(taskId, () -> display.asyncExec(() -> callback.failed(taskId, "Cancelled")));
    executor.execute(() -> {
      T result = null;
      String errMsg = null;
      try {
        result = task.run(taskId);
      } catch (Exception e) {
        // Falls back to toString for exceptions without a message, so failed never gets null.
        errMsg = e.getMessage() == null ? e.toString() : e.getMessage();
      }
      // A null return means cancelTask got there first and has already reported "Cancelled", so
      // the result is dropped.
      if (running.remove(taskId) == null)
        return;
      onCancel.remove(taskId);
      T finalResult = result;
      String finalErrMsg = errMsg;
      display.asyncExec(() -> {
        if (finalErrMsg != null)
          callback.failed(taskId, finalErrMsg);
        else
          callback.done(taskId, finalResult);
      });
    });
    return taskId;
  }

  /**
   * Stops the task: it ends at once as "Cancelled", its cursor is closed, so reading it stops, and
   * what its thread hands back later is dropped.
   */
  @Override
  public void cancelTask(int taskId) {
    // Removing the entry first is what claims the task; if the task thread removed it already, the
    // task has ended and nothing is done.
    AtomicReference<DBCursor> ref = running.remove(taskId);
    if (ref == null)
      return;
    // This entry is always present here, because only whoever removed the running entry removes
    // it.
    onCancel.remove(taskId).run();
    // Closing the cursor ends the read of a find still in progress; the slot is empty when the
    // task has not yet opened its cursor.
    if (ref.get() != null)
      ref.get().close();
  }

  @Override
  public void shutDown() {
    // The key set of a ConcurrentHashMap can be iterated while cancelTask removes entries from the
    // map.
    for (Integer taskId : running.keySet())
      cancelTask(taskId);
    // shutdownNow also interrupts the worker threads still running.
    executor.shutdownNow();
  }
}
