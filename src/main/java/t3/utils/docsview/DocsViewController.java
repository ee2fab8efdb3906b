package t3.utils.docsview;

import java.util.List;

import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.document.Document;

/** Runs the finds of a collection view as tasks off the UI thread. */
public interface DocsViewController {

  /** What a find, all JSON text, asks for. */
  class Query {
    public String query = "{}";
    public String fields = "{}";
    public String sort = "{}";
    public int skip;
    public int limit;
  }

  /** Hears, on the UI thread, how a task ended. */
  interface Callback<T> {
    void done(int taskId, T result);

    void failed(int taskId, String errMsg);
  }

  /** Starts the find; returns the task's id. */
  int find(Connection connection, String database, String collection, Query query,
    Callback<List<Document>> callback);

  /** Starts an explain of the same find; returns the task's id. */
  int explain(Connection connection, String database, String collection, Query query,
    Callback<QueryResult> callback);

  void cancelTask(int taskId);

  void shutDown();
}
