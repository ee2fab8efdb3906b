/*
 * Implements the MongoDB side of the desktop client's database controller. It keeps the list of
 * open connection nodes that feeds the connection tree, asks the user to confirm or name things
 * through JFace dialogs, and talks to the server through the legacy MongoClient/DB/DBCollection
 * API. Most write operations follow one pattern: check the tree nodes and prompt the user, then
 * pass two objects to CommandDispatcher.runCommand, an UpdateCommand that does the server work and
 * a UiUpdater that reports the outcome to the AppWindow. GridFS, docs-view, user-management,
 * map-reduce and stored-JS work goes to dedicated controllers held in fields. setAppWindow has to
 * run before any method that uses the window, because the window, the background operation
 * controller and the update manager are only set there.
 */
package t3.dataman.mongodb.app;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.WriteConcern;
import com.mongodb.gridfs.GridFS;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.bson.BSONObject;
import org.bson.types.BasicBSONList;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.DatabaseController;
import t3.dataman.gui.SearchPane;
import t3.dataman.gui.collection.ValidatorInfo;
import t3.dataman.gui.megashell.MegaShell;
import t3.dataman.mongodb.gui.autocomplete.MongoDbJavaScriptContentAssistProcessor;
import t3.dataman.mongodb.gui.autocomplete.MongoDbShellAutoCompleter;
import t3.dataman.mongodb.gui.querybuilder.SearchPaneMongo;
import t3.utils.DBValueConverter;
import t3.utils.Daemon3TThread;
import t3.utils.Index.IndexInfo;
import t3.utils.MongoUtils;
import t3.utils.QueryResult;
import t3.utils.StringHelpers;
import t3.utils.Triple;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connectiontreemodel.ReplicaSetNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.IProgressTracker;
import t3.utils.connman.RecentConnection;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsTableViewComparatorMongo;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.docsview.mongodb.editors.CellEditorProviderMongo;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.gridfsview.mongodb.GridFsViewController;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonParseException;
import t3.utils.mapreduce.MapReduceController;
import t3.utils.mapreduce.MongoMapReduceController;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.commanddispatcher.CommandDispatcher;
import t3.utils.mongodb.commanddispatcher.UiUpdater;
import t3.utils.mongodb.commanddispatcher.UpdateCommand;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.mongodb.schemascanner.SchemaScannerMongoDB;
import t3.utils.online.updates.UpdateManager;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.storedjs.MongoStoredJSManagementController;
import t3.utils.storedjs.StoredJSManagementController;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.UserManagementControllerMongoDB_2_4;
import t3.utils.userrolemanagement.UserManagementControllerMongoDB_2_6;

/**
 * Holds one controller instance per feature area for the whole session. Fields that depend on the
 * window start as null and are filled by setAppWindow.
 */
public class AppController implements DatabaseController
{
  // Open connections...
  private final List<ConnectionNode> openConnections = new ArrayList<>();

  // GUI...
  private AppWindow appWindow = null;

  // The ConnectionManager...
  private ConnectionManagerMongo connManager = new ConnectionManagerMongo();

  // The cell editor providers...
  private CellEditorProviderMongo cellEditorProvider = new CellEditorProviderMongo();

  /**
   * Shared parser used by validateJson. create30Options builds its own JsonParserMongoDB instead
   * of using this instance.
   */
  private JsonParserMongoDB jsonParser = new JsonParserMongoDB();

  // The controller for docs views...
  private DocsViewControllerMongo docsViewControllerMongo = new DocsViewControllerMongo(cellEditorProvider);
  // The controller for gridfs views...
  private GridFsViewController gridFsViewController = new GridFsViewController();

  // The controller for user and role management...
  private UserManagementControllerMongoDB_2_6 userManagementController_2_6 = new
    UserManagementControllerMongoDB_2_6();
  /**
   * Two user-management controllers are kept side by side. Callers pick one through the _2_6 or
   * _2_4 getter; nothing in this class chooses between them.
   */
  private UserManagementControllerMongoDB_2_4 userManagementController_2_4 = new
    UserManagementControllerMongoDB_2_4();

  /**
   * Taken from the window in setAppWindow. It is null until then, and
   * getBackgroundOperationController returns it as is.
   */
  private BackgroundOperationController backgroundOperationController;

  private UpdateManager updateManager = null;

  private StoredJSManagementController storedJSManagementController = new MongoStoredJSManagementController();

  private MapReduceController mapReduceController = new MongoMapReduceController();

  /**
   * @return the storedJSManagementController
   */
  public StoredJSManagementController getStoredJSManagementController() {
    return storedJSManagementController;
  }

  public MapReduceController getMapReduceController() {
    return mapReduceController;
  }

  /**
   * Must run before connect, refresh or any dialog-based operation, because each of them reads
   * appWindow. The controller is registered on the window first. The still-empty openConnections
   * list is then handed over as the tree content, and later add and remove calls on that same list
   * object are followed by updateConnectionTree calls.
   */
  public void setAppWindow(AppWindow appWindow) {
    this.appWindow = appWindow;
    appWindow.setController(this);
    // Set (empty) content for connections tree...
    appWindow.setConnectionTreeContent(openConnections);
    // Read from a public field of the window, so it is only available once a window exists.
    backgroundOperationController = appWindow.backgroundOperationController;
    // Created here rather than at the field declaration because its constructor needs the window.
    updateManager = new UpdateManager(appWindow, AppController.class);
  }

  /**
   * Linear search by reference identity, not equals, so only the exact Connection object held in a
   * node matches; returns -1 when none does. Callers use the index to remove a node and, in
   * refreshConnection, to replace a node at the same position.
   */
  private int findConnection(Connection connection) {
    int size = openConnections.size();
    for (int i = 0; i < size; ++i) {
      ConnectionNode curr = openConnections.get(i);
      if (curr.getConnection() == connection)
        return i;
    }
    return -1;
  }

  // ---------------------------------------------------------------------------------------------------------------
  // Controller Interface Implementations
  // ---------------------------------------------------------------------------------------------------------------

  @Override
  public ConnectionManager getConnectionManager() {
    return connManager;
  }

  @Override
  public UserManagementController getUserManagementController_2_6() {
    return userManagementController_2_6;
  }

  @Override
  public UserManagementController getUserManagementController_2_4() {
    return userManagementController_2_4;
  }

  @Override
  public SchemaScanner getSchemaScanner() {
    // A new scanner is built on every call, so no scan state carries over between callers.
    return new SchemaScannerMongoDB();
  }

  @Override
  public SearchPane createSearchPane(Composite parent, SearchPane.Owner owner) {
    return new SearchPaneMongo(parent, owner);
  }

  @Override
  public void connect() {
    // connManager.show opens the connection dialog, and a null result means no connection was
    // made. The welcome page is refreshed in both cases.
    Connection connection = connManager.show(appWindow.getShell());
    if (connection != null)
      addToConnectionsTree(connection);
    refreshWelcomePage();
  }

  @Override
  public void connectTo(ConnectionInfo connectionInfo, IProgressTracker progressTracker,
    DBServerDescription targetServer) {
    // The connect runs on a daemon thread so the driver call does not hold the UI thread. Only the
    // result handling goes back through Display.syncExec, which runs it on the SWT UI thread and
    // blocks this worker until it finishes. A ConnectionManagerException leaves connection null
    // and its message goes into the error dialog; other exception types are not caught here.
    Thread connectThread = new Daemon3TThread(() -> {
      Connection connection = null;
      String errorMessage = "";
      try {
        connection = connManager.getConnector().connect(connectionInfo, progressTracker,
          targetServer);
      } catch (ConnectionManagerException ex) {
        errorMessage = ex.getMessage();
      }
      // connection and errorMessage are reassigned above, so the lambda below needs these
      // effectively final copies.
      Connection finalConnection = connection;
      String finalErrorMessage = errorMessage;
      Display.getDefault().syncExec(() -> {
        if (finalConnection != null)
          addToConnectionsTree(finalConnection);
        else
          MessageDialog.openInformation(appWindow.getShell(), "Error Connecting to Replica Member",
            finalErrorMessage);
      });
    }, "AppController::connect");
    connectThread.start();
  }

  private void refreshWelcomePage() {
    appWindow.refreshWelcomePage();
  }

  @Override
  public void connectTo(UUID connectionUUID) {
    // Reconnects to a saved recent connection by its UUID through the manager's own dialog. As in
    // connect, a null result means there is nothing to add.
    Connection connection = connManager.showConnectingToRecent(connectionUUID, appWindow
      .getShell());
    if (connection != null)
      addToConnectionsTree(connection);
    refreshWelcomePage();
  }

  /**
   * Each call wraps the connection in a fresh ConnectionNode appended at the end of the list, with
   * no duplicate check. Connecting to the same server twice gives two separate tree entries.
   */
  private void addToConnectionsTree(Connection connection) {
    ConnectionNode connectionNode = new ConnectionNode(connection);
    openConnections.add(connectionNode);
    appWindow.updateConnectionTree();
    appWindow.showAndSelectConnection(connectionNode);
  }

  @Override
  public void closeConnection(Connection connection) {
    // Connections that are not in the list are ignored. Tabs for the connection are closed before
    // its node leaves the list and before the manager closes it, so views are torn down while the
    // connection still exists.
    int removeIndex = findConnection(connection);
    if (removeIndex < 0)
      return;
    appWindow.closeTabs(connection);
    openConnections.remove(removeIndex);
    connManager.closeConnection(connection);
    appWindow.updateConnectionTree();
  }

  /**
   * Refreshes one connection while keeping the user's tree state. It records which paths under
   * this connection were expanded and which item was selected, asks the manager to refresh, and in
   * the callback swaps in a new node and re-expands and reselects what it can.
   */
  @Override
  public void refreshConnection(Connection connection, Object selItem) {
    Connection.updateServersNow();
    // A selected index is treated as a selection of its parent collection, so the collection
    // branch below restores it.
    if (selItem instanceof IndexNode)
      selItem = ((IndexNode) selItem).getParent();

    final Object selectedItem = selItem;
    final TreePath[] paths = appWindow.getOpenConnectionsTree().getConnTreeViewer()
      .getExpandedTreePaths();
    // Expanded paths are keyed by joining the toString of each segment after the root with dots.
    // For a path root > shop > orders the key is "shop.orders"; for root > shop it is "shop". A
    // path that is only the connection gives an empty name and is not stored. Only paths whose
    // root is this exact Connection object are recorded.
    final HashSet<String> expandedPaths = new HashSet<>();

    for (TreePath path : paths) {
      if (path.getFirstSegment() instanceof ConnectionNode) {
        Connection root = ((ConnectionNode) path.getFirstSegment()).getConnection();
        if (root == connection) {
          StringBuilder pathNameBuilder = new StringBuilder();
          for (int i = 1; i < path.getSegmentCount(); i++) {
            if (i > 1)
              pathNameBuilder.append('.');
            pathNameBuilder.append(path.getSegment(i).toString());
          }
          String pathName = pathNameBuilder.toString();
          if (!pathName.isEmpty())
            expandedPaths.add(pathName);
        }
      }
    }

    // The collection selection is handed to the tree by database and collection name rather than
    // by node, because the refresh builds a new ConnectionNode.
    if (selectedItem instanceof CollectionNode) {
      CollectionNode selCollNode = (CollectionNode) selectedItem;
      appWindow.getOpenConnectionsTree().setPreviousSelection(selCollNode.getDatabaseName(),
        selCollNode.getName());
    }

    connManager.refreshConnection(connection, appWindow.getProgressTracker(), new ConnectionManager
      .RefreshCallback() {
      @Override
      public void connectionRefreshed(Connection old, Connection refreshed) {
        // A null refreshed connection, or an old one that is no longer in the list (for example
        // because closeConnection removed it meanwhile), leaves the tree untouched.
        if (refreshed == null)
          return;
        int oldIndex = findConnection(old);
        if (oldIndex < 0)
          return;
        // The old client is closed only when the refresh produced a different client object;
        // closing a shared client would also cut off the refreshed connection. Copying into old
        // keeps the object that other holders reference, while the new tree node wraps refreshed.
        if (old.getClient() != refreshed.getClient())
          connManager.closeConnection(old);
        old.copyFrom(refreshed);
        ConnectionNode refreshedConnectionNode = new ConnectionNode(refreshed);
        // Inserting at oldIndex and then removing oldIndex + 1, where the old node has moved,
        // keeps the node's position in the tree. For example, with [A, B, C] and B refreshed at
        // index 1, the add gives [A, B', B, C] and remove(2) gives [A, B', C].
        openConnections.add(oldIndex, refreshedConnectionNode);
        openConnections.remove(oldIndex + 1);
        TreeViewer tv = appWindow.getOpenConnectionsTree().getConnTreeViewer();
        // Setting the input to null and back makes the viewer drop its current items and rebuild
        // them from the list.
        tv.setInput(null);
        tv.setInput(openConnections);
        // The connection node is always expanded. Only database names and the replica set node's
        // label are matched against the saved keys, so deeper keys such as "shop.orders" are not
        // re-expanded.
        tv.setExpandedState(refreshedConnectionNode, true);
        for (DatabaseNode databaseNode : refreshedConnectionNode.getDatabases()) {
          if (expandedPaths.contains(databaseNode.getName()))
            tv.setExpandedState(databaseNode, true);
          // A selected database is matched by name rather than by identity, because the databases
          // are read from the new connection node.
          if ((selectedItem instanceof DatabaseNode) && ((DatabaseNode) selectedItem).getName()
            .equals(databaseNode.getName()))
            tv.setSelection(new StructuredSelection(databaseNode));
        }
        ReplicaSetNode replicaSetNode = refreshedConnectionNode.getReplicaSetNode();
        if (replicaSetNode != null && expandedPaths.contains(replicaSetNode.toString()))
          tv.setExpandedState(replicaSetNode, true);
      }
    });
  }

  @Override
  public MegaShellContentAssistProcessor createShellContentAssistProcessor(MegaShell shell) {
    // Each shell gets its own assist processor, built around an auto-completer created for that
    // shell.
    return new MongoDbJavaScriptContentAssistProcessor(MongoDbShellAutoCompleter.create(shell));
  }

  @Override
  public void cancelTask(int taskId) {
    // Task ids here are those of the docs-view controller; only that controller is asked to
    // cancel.
    docsViewControllerMongo.cancelTask(taskId);
  }

  @Override
  public void collectionViewGotFocus() {
    appWindow.enableToolbarCollectionView();
  }

  @Override
  public DBValueConverter createDBValueConverter() {
    return new MongoConverter();
  }

  @Override
  public void resetTimezone() {
    // The converter and the parser are reset to the same display time zone, so dates shown and
    // dates parsed back from JSON use one zone.
    MongoConverter.resetTimezone(AppProperties.INSTANCE.getDateDisplayTimeZone());
    JsonParserMongoDB.resetTimezone(AppProperties.INSTANCE.getDateDisplayTimeZone());
  }

  @Override
  public CellEditorProvider getCellEditorProvider() {
    return cellEditorProvider;
  }

  @Override
  public DocsViewController getDocsViewController() {
    return docsViewControllerMongo;
  }

  @Override
  public BackgroundOperationController getBackgroundOperationController() {
    return backgroundOperationController;
  }

  @Override
  public DocsTableViewComparator createColComparator() {
    return new DocsTableViewComparatorMongo();
  }

  @Override
  public void clearCollections(List<CollectionNode> collectionNodes) {
    // Null or empty input returns before any dialog opens.
    if (collectionNodes == null || collectionNodes.size() == 0)
      return;
    final List<CollectionNode> clearedCollections = new ArrayList<>();
    {
      int res;
      // A single node gets a dialog that names it; several nodes get a count. The first button
      // returns 0, so any other result cancels the whole operation.
      if (collectionNodes.size() == 1) {
        res = MessageDialogs.openDialog(appWindow.getShell(), "Clear Collection", "Clear " +
          "collection '" + collectionNodes.get(0).getName() + "' ?\n\n" +
          "This operation cannot be undone.", MessageDialog.QUESTION, "&Clear Collection", "&Cancel", false);
      } else {
        res = MessageDialogs.openDialog(appWindow.getShell(), "Clear Collections", "Clear " +
          collectionNodes.size() + " collections?\n\n" +
          "This operation cannot be undone.", MessageDialog.QUESTION, "&Clear Collections", "&Cancel", false);
      }
      if (res != 0)
        return;
    }
    // All collections are cleared in one command. An IllegalStateException on a node without a
    // database or connection stops the loop, so later nodes are not touched and earlier ones stay
    // cleared.
    UpdateCommand updateCommand = new UpdateCommand() {
      @Override
      public void run() {
        for (CollectionNode collectionNode : collectionNodes) {
          DatabaseNode databaseNode = collectionNode.getParent();
          if (databaseNode == null)
            throw new IllegalStateException("Couldn't determine database of collection '" +
              collectionNode.getName() + "'");
          Connection connection = databaseNode.getConnection();
          if (connection == null)
            throw new IllegalStateException("No connection available for collection '" +
              collectionNode.getName() + "'");
          MongoClient client = (MongoClient) connection.getClient();
          DB db = client.getDB(databaseNode.getName());
          DBCollection collection = db.getCollection(collectionNode.getName());
          // Removing with an empty query deletes every document but keeps the collection and its
          // indexes. ACKNOWLEDGED makes the call wait for the server to acknowledge the write.
          collection.remove(new BasicDBObject(), WriteConcern.ACKNOWLEDGED);
          // A node is recorded only after its remove call returned, so the list holds exactly the
          // collections that were processed.
          clearedCollections.add(collectionNode);
        }
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        // The window is told about each cleared collection even when a later one failed. Any error
        // message is reported after that.
        for (CollectionNode cleared : clearedCollections) {
          appWindow.collectionCleared(cleared);
        }
        if (!errMsg.isEmpty()) {
          appWindow.collectionOperationFailed(errMsg);
        }
      }
    };
    // The second argument is null here and in every other runCommand call in this class.
    CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
  }

  @Override
  public void dropCollections(List<CollectionNode> collectionNodes) {
    if (collectionNodes == null || collectionNodes.size() == 0)
      return;
    final List<CollectionNode> droppedCollections = new ArrayList<>();
    {
      int res;
      if (collectionNodes.size() == 1) {
        res = MessageDialogs.openDialog(appWindow.getShell(), "Drop Collection", "Drop " +
          "collection '" + collectionNodes.get(0).getName() + "' ?\n\n" +
          "This operation cannot be undone.", MessageDialog.QUESTION, "&Drop Collection", "&Cancel", false);
      } else {
        res = MessageDialogs.openDialog(appWindow.getShell(), "Drop Collections", "Drop " +
          collectionNodes.size() + " collections?\n\n" +
          "This operation cannot be undone.", MessageDialog.QUESTION, "&Drop Collections", "&Cancel", false);
      }
      if (res != 0)
        return;
    }
    UpdateCommand updateCommand = new UpdateCommand() {
      @Override
      public void run() {
        // Unlike clearCollections, the connection is reached through the database's ConnectionNode
        // parent, with a separate check for a missing parent.
        for (CollectionNode collectionNode : collectionNodes) {
          DatabaseNode databaseNode = collectionNode.getParent();
          if (databaseNode == null)
            throw new IllegalStateException("Couldn't determine database of collection '" +
              collectionNode.getName() + "'");
          ConnectionNode connectionNode = databaseNode.getParent();
          if (connectionNode == null)
            throw new IllegalStateException("No connection found for collection '" +
              collectionNode.getName() + "'");
          Connection connection = connectionNode.getConnection();
          if (connection == null)
            throw new IllegalStateException("No connection available for collection '" +
              collectionNode.getName() + "'");
          MongoClient client = (MongoClient) connection.getClient();
          DB db = client.getDB(databaseNode.getName());
          DBCollection collection = db.getCollection(collectionNode.getName());
          // drop removes the collection together with its documents and indexes.
          collection.drop();
          droppedCollections.add(collectionNode);
        }
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        // collectionsDropped receives the list even after a failure, so the tree loses only the
        // collections that were actually dropped before the loop stopped.
        appWindow.collectionsDropped(droppedCollections);
        if (!errMsg.isEmpty()) {
          appWindow.collectionOperationFailed(errMsg);
        }
      }
    };
    CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
  }

  @Override
  public void dropIndices(List<IndexNode> indexNodes) {
    if (indexNodes == null || indexNodes.size() == 0)
      return;
    final List<IndexNode> droppedIndices = new ArrayList<>();
    {
      int res;
      if (indexNodes.size() == 1) {
        res = MessageDialogs.openDialog(appWindow.getShell(), "Drop Index", "Drop index " +
          indexNodes.get(0).getName() + " ?\n\n" +
          "This operation cannot be undone.", MessageDialog.QUESTION, "&Drop Index", "&Cancel", false);
      } else {
        res = MessageDialogs.openDialog(appWindow.getShell(), "Drop Indices", "Drop " +
          indexNodes.size() + " indices?\n\n" +
          "This operation cannot be undone.", MessageDialog.QUESTION, "&Drop Indices", "&Cancel", false);
      }
      if (res != 0)
        return;
    }
    UpdateCommand updateCommand = new UpdateCommand() {
      @Override
      public void run() {
        // Index nodes are dropped by name. The chain from index to collection, database and
        // connection must be complete, or the loop stops with an IllegalStateException and leaves
        // later indexes in place.
        for (IndexNode indexNode : indexNodes) {
          CollectionNode collectionNode = indexNode.getParent();
          if (collectionNode == null)
            throw new IllegalStateException("Couldn't determine collection of this index");
          DatabaseNode databaseNode = collectionNode.getParent();
          if (databaseNode == null)
            throw new IllegalStateException("Couldn't determine database of this collection");
          Connection connection = databaseNode.getConnection();
          if (connection == null)
            throw new IllegalStateException("Currently not connected");
          MongoClient client = (MongoClient) connection.getClient();
          DB db = client.getDB(databaseNode.getName());
          DBCollection collection = db.getCollection(collectionNode.getName());
          collection.dropIndex(indexNode.getName());
          droppedIndices.add(indexNode);
        }
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        // The dropped indices are reported before any error, as with collections.
        appWindow.indicesDropped(droppedIndices);
        if (!errMsg.isEmpty()) {
          appWindow.collectionOperationFailed(errMsg);
        }
      }
    };
    CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
  }

  /**
   * Finds the tree node for a collection, matching connections by their ConnectionInfo id rather
   * than by identity. Only the first connection node with a matching id is searched: if its
   * database or collection is missing, the loop breaks and null is returned without trying other
   * nodes with the same id.
   */
  private CollectionNode getCollectionNode(Connection connection, String databaseName, String collectionName) {
    for (ConnectionNode connectionNode : openConnections) {
      if (!connectionNode.getConnection().getConnectionInfo().getId().equals(
        connection.getConnectionInfo().getId())) {
        continue;
      }
      DatabaseNode databaseNode = connectionNode.getDatabase(databaseName);
      if (databaseNode != null) {
        CollectionNode collectionNode = databaseNode.getCollection(collectionName);
        if (collectionNode != null) {
          return collectionNode;
        }
      }
      break;
    }
    return null;
  }

  @Override
  public void createIndex(Connection connection, String databaseName, String collectionName,
    IndexInfo indexInfo, boolean isModify, String originalIndexName, Function<String, ?>
    successCallback, Function<String, ?> failureCallback) {
    // Index fields and options arrive as Documents from the UI and are converted to driver
    // DBObjects before the shared implementation runs.
    DBObject fieldsBson = MongoConverter.convertToDBObject(indexInfo.getDocFields());
    DBObject optionsBson = MongoConverter.convertToDBObject(indexInfo.getDocOptions());
    createIndex(connection, databaseName, collectionName, fieldsBson, optionsBson, isModify,
      originalIndexName, successCallback, failureCallback);
  }

  private void createIndex(Connection connection, String databaseName, String collectionName,
    DBObject fieldsBson, DBObject optionsBson, boolean isModify, String originalIndexName,
    Function<String, ?> successCallback, Function<String, ?> failureCallback) {
    // Without an explicit name, one is generated from the key document, so indexName below is
    // always set. The read-back check and the tree update both rely on it.
    if (!optionsBson.containsField("name")) {
      optionsBson.put("name", MongoUtils.genIndexName(fieldsBson));
    }
    final String indexName = (String) optionsBson.get("name");
    // A one-element array lets the command record whether the original index was dropped, because
    // anonymous classes only capture effectively final locals. The UiUpdater reads the flag
    // afterwards.
    final boolean[] originalDropped = new boolean[]{false};
    UpdateCommand updateCommand = new UpdateCommand() {
      @Override
      public void run() {
        MongoClient client = (MongoClient) connection.getClient();
        DB db = client.getDB(databaseName);
        DBCollection collection = db.getCollection(collectionName);
        // When modifying, the original is dropped only if an index with that name still exists on
        // the server. It is dropped before the new build so the new definition can reuse the same
        // name or key pattern.
        if (isModify) {
          List<DBObject> indices = collection.getIndexInfo();
          for (DBObject index : indices) {
            if (originalIndexName.equals(index.get("name"))) {
              collection.dropIndex(originalIndexName);
              originalDropped[0] = true;
            }
          }
        }
        collection.createIndex(fieldsBson, optionsBson);
        // Check that the new index is actually present...
        boolean isNewIndexCreated = false;
        // The thrown message allows for a build that returns without error yet leaves no index
        // under indexName. The index list is read back and a missing name is turned into an
        // exception.
        List<DBObject> indices = collection.getIndexInfo();
        for (DBObject index : indices) {
          if (indexName.equals(index.get("name"))) {
            isNewIndexCreated = true;
            break;
          }
        }
        if (!isNewIndexCreated) {
          throw new IllegalArgumentException("The build returned no error, but the new index was not created.\nProbably, another index with the exact same key set already exists.");
        }
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        // The collection node is looked up when the UI runs. If the tree has no such node, the
        // tree steps are skipped but the callbacks still run.
        CollectionNode collectionNode = getCollectionNode(connection, databaseName, collectionName);
        // The dropped original is removed from the tree even when the new build failed, because
        // the drop already happened on the server.
        if (originalDropped[0] && collectionNode != null) {
          List<IndexNode> droppedIndices = new ArrayList<>();
          IndexNode droppedIndex = collectionNode.getIndex(originalIndexName);
          if (droppedIndex != null) {
            droppedIndices.add(droppedIndex);
            appWindow.indicesDropped(droppedIndices);
          }
        }
        if (errMsg.isEmpty()) {
          // hasIndex keeps the same name from being added twice, for example when a modified index
          // keeps its old name. The new node is not stored; it is created with collectionNode as
          // its parent, and then that branch and its label are refreshed in the viewer.
          if (collectionNode != null && !collectionNode.hasIndex(indexName)) {
            new IndexNode(indexName, collectionNode);
            appWindow.getOpenConnectionsTree().getConnTreeViewer().refresh(collectionNode,
              true);
            appWindow.getOpenConnectionsTree().getConnTreeViewer().update(collectionNode, null);
          }
          // successCallback receives the final index name, including a generated one.
          successCallback.apply(indexName);
        } else {
          failureCallback.apply(errMsg);
        }
      }
    };
    CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
  }

  @Override
  public void getIndexInfo(Connection connection, String databaseName, String collectionName,
    String indexName, Function<IndexInfo, ?> callback) {
    // The command fills this IndexInfo and the callback receives it afterwards. If no index has
    // the requested name, it stays as constructed.
    final IndexInfo indexInfo = new IndexInfo();
    UpdateCommand command = new UpdateCommand() {
      @Override
      public void run() {
        MongoClient client = (MongoClient) connection.getClient();
        DB db = client.getDB(databaseName);
        DBCollection collection = db.getCollection(collectionName);
        List<DBObject> indexInfos = collection.getIndexInfo();
        for (DBObject index : indexInfos) {
          Object rawName = index.get("name");
          // Entries whose name is not a String are skipped rather than compared.
          if (!(rawName instanceof String) || !indexName.equals(rawName))
            continue;
          // We got the correct index...
          Document indexInfoDoc = MongoConverter.convertToDocument(index, "");
          Field keys = indexInfoDoc.getField("key");
          if (keys instanceof ObjectField) {
            List<Field> indexKeys = ((ObjectField) keys).getFields();
            // A text index stores its keys as the pair _fts:"text", _ftsx:1 and lists the real
            // fields under "weights". When _ftsx follows _fts, one "text" key per weight is
            // inserted after _ftsx, and then both special keys are removed. Example: keys [a,
            // _fts, _ftsx] with weights {title, body} become [a, _fts, _ftsx, title, body];
            // remove(2) drops _ftsx and remove(1) drops _fts, leaving [a, title, body].
            boolean isPrevTextKey = false;
            for (int i = 0; i < indexKeys.size(); i++) {
              Field indexKey = indexKeys.get(i);
              if (indexKey.getName().equals("_fts") && indexKey.getValue().equals("text")) {
                isPrevTextKey = true;
              } else if (isPrevTextKey && indexKey.getName().equals("_ftsx")) {
                Field weights = indexInfoDoc.getField("weights");
                if (weights instanceof ObjectField) {
                  int offset = 0;
                  Collection<Field> weightFields = ((ObjectField) weights).getFields();
                  for (Field weightField : weightFields) {
                    Field textIndexKey = new Field(keys, weightField.getName(), FieldType.STRING, "text");
                    offset++;
                    // offset starts at 1, so each weight lands just after _ftsx and after the
                    // previous weight, keeping the order of the weights.
                    indexKeys.add(offset + i, textIndexKey);
                  }
                }
                // Remove the special keys _fts and _ftsx...
                indexKeys.remove(i);
                indexKeys.remove(i - 1);
                // The loop index is no longer valid once the list has changed, so the scan ends
                // here.
                break;
              }
            }
            indexInfo.setDocFields(new Document((ObjectField) keys));
          }
          // The key field is removed so the options document keeps only the remaining attributes,
          // such as name or weights.
          if (keys != null) {
            indexInfoDoc.removeField(keys);
          }
          indexInfo.setDocOptions(indexInfoDoc);
          break;
        }
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        if (errMsg.isEmpty()) {
          callback.apply(indexInfo);
        } else {
          // On failure the callback is not called; the error appears in this dialog instead.
          MessageDialog.openError(appWindow.getShell(), "Obtain Index Information", "Could not " +
            "obtain index information:\n" + errMsg);
        }
      }
    };
    CommandDispatcher.runCommand(command, null, uiUpdater);
  }

  @Override
  public Document validateJson(String json) throws JsonParseException {
    // Invalid JSON raises JsonParseException to the caller. A successful parse is converted back
    // into the generic Document model.
    BasicDBObject dbObj = jsonParser.parse(json, true);
    return MongoConverter.convertToDocument(dbObj, "");
  }

  @Override
  public void renameCollection(CollectionNode collectionNode) {
    // Each missing link in the node chain is reported through the window and ends the method
    // before any dialog opens.
    if (collectionNode == null)
      return;
    DatabaseNode databaseNode = collectionNode.getParent();
    if (databaseNode == null) {
      appWindow.collectionOperationFailed("Couldn't determine database of this collection");
      return;
    }
    ConnectionNode connectionNode = databaseNode.getParent();
    if (connectionNode == null) {
      appWindow.collectionOperationFailed("No connection found");
      return;
    }
    Connection connection = connectionNode.getConnection();
    if (connection == null) {
      appWindow.collectionOperationFailed("Currently not connected");
      return;
    }
    String msg = "Rename collection?\n\n" +
      "Warning:\nYou cannot use renaming with sharded collections.\n\n" +
      "Warning:\nThis operation obtains a global write lock and\n" +
      "will block other operations until it has completed.\n";
    // The dialog starts with the current name and has no input validator, so the server's answer
    // to the rename is the only check on the new name.
    InputDialog dlg = new InputDialog(appWindow.getShell(), "Rename Collection", msg,
      collectionNode.getName(), null);
    int res = dlg.open();
    if (res != Window.OK)
      return;
    final String newName = dlg.getValue();
    UpdateCommand updateCommand = new UpdateCommand() {
      @Override
      public void run() {
        MongoClient client = (MongoClient) connection.getClient();
        DB db = client.getDB(databaseNode.getName());
        DBCollection collection = db.getCollection(collectionNode.getName());
        // With dropTarget false, an existing collection named newName is not replaced and the
        // rename fails instead.
        collection.rename(newName, false);
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        if (errMsg.isEmpty()) {
          appWindow.collectionRenamed(collectionNode, newName);
        } else {
          appWindow.collectionOperationFailed(errMsg);
        }
      }
    };
    CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
  }

  /**
   * Options for every server version. size and max are written only for capped collections and
   * only when positive. autoIndexId is written only when false, so the server default applies
   * otherwise.
   */
  private static DBObject create24Options(DBObject createDoc, boolean capped, boolean autoIndexId, int size, int max) {
    if (capped) {
      createDoc.put("capped", true);
      if (size > 0)
        createDoc.put("size", size);
      if (max > 0)
        createDoc.put("max", max);
    }
    if (!autoIndexId)
      createDoc.put("autoIndexId", false);
    return createDoc;
  }

  /**
   * flags 1 is set only on request. create30Options may OR further bits into this same field.
   */
  private static DBObject create26Options(DBObject createDoc, boolean usePowerOf2Sizes) {
    if (usePowerOf2Sizes)
      createDoc.put("flags", 1);
    return createDoc;
  }

  private static DBObject create30Options(DBObject createDoc, boolean noPadding, String storageEngine) throws
    JsonParseException {
    // Reads any flags value already present and ORs in 2. With usePowerOf2Sizes on a 3.0 server,
    // flags goes from 1 to 1 | 2 = 3; without it, from 0 to 2. The Integer cast matches the int
    // that create26Options stores.
    if (noPadding) {
      Integer flagsI = (Integer) createDoc.get("flags");
      int flags = flagsI == null ? 0 : flagsI;
      flags |= 2;
      createDoc.put("flags", flags);
    }
    // The storage engine setting is parsed as JSON with a fresh parser. An empty document is left
    // out so the server default applies, and a parse error propagates to addCollection.
    if (!Strings.isNullOrEmpty(storageEngine)) {
      BasicDBObject dbObjectStorageEngine = new JsonParserMongoDB().parse(storageEngine);
      if (dbObjectStorageEngine.size() > 0) {
        createDoc.put("storageEngine", dbObjectStorageEngine);
      }
    }
    return createDoc;
  }

  private static DBObject create32Options(DBObject createDoc, ValidatorInfo validatorInfo) throws
    JsonParseException {
    // A null ValidatorInfo, or a validator with no children, adds nothing. Level and action are
    // sent only together with a non-empty validator.
    if (validatorInfo != null) {
      DBObject dbObjectValidator = MongoConverter.convertToDBObject(validatorInfo.validator);
      if (validatorInfo.validator.getNumChildren() > 0) {
        createDoc.put("validator", dbObjectValidator);
        createDoc.put("validationLevel", validatorInfo.validationLevel);
        createDoc.put("validationAction", validatorInfo.validationAction);
      }
    }
    return createDoc;
  }

  @Override
  public void addCollection(DatabaseNode databaseNode, String collectionName, boolean capped, int size, int max,
                            boolean autoIndexId, boolean usePowerOf2Sizes, boolean noPadding,
                            final String storageEngine, final ValidatorInfo validatorInfo) {
    // A null database node is ignored silently; a missing connection node or connection is
    // reported through the window.
    if (databaseNode == null)
      return;
    ConnectionNode connectionNode = databaseNode.getParent();
    if (connectionNode == null) {
      appWindow.collectionOperationFailed("No connection found");
      return;
    }
    Connection connection = connectionNode.getConnection();
    if (connection == null) {
      appWindow.collectionOperationFailed("Currently not connected");
      return;
    }
    // Options are added in ascending version order, each step only when the connected server is at
    // least that version, so an older server never receives the newer options. A parse failure
    // ends the method before any command is sent.
    final BasicDBObject newCollectionOptions = new BasicDBObject();
    create24Options(newCollectionOptions, capped, autoIndexId, size, max);
    if (connection.isVersionOrLater(2, 6))
      create26Options(newCollectionOptions, usePowerOf2Sizes);
    if (connection.isVersionOrLater(3, 0)) {
      try {
        create30Options(newCollectionOptions, noPadding, storageEngine);
      } catch (JsonParseException ex) {
        appWindow.collectionOperationFailed("Invalid storage engine configuration.");
        return;
      }
    }
    if (connection.isVersionOrLater(3, 2)) {
      try {
        create32Options(newCollectionOptions, validatorInfo);
      } catch (JsonParseException ex) {
        appWindow.collectionOperationFailed("Invalid validator.");
        return;
      }
    }
    UpdateCommand updateCommand = new UpdateCommand() {
      @Override
      public void run() {
        MongoClient client = (MongoClient) connection.getClient();
        DB db = client.getDB(databaseNode.getName());
        // All options built above go into this single createCollection call.
        db.createCollection(collectionName, newCollectionOptions);
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        if (errMsg.isEmpty()) {
          appWindow.collectionAdded(databaseNode, collectionName);
        } else {
          appWindow.collectionOperationFailed(errMsg);
        }
      }
    };
    CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
  }

  @Override
  public void addGridFSBucket(DatabaseNode databaseNode) {
    if (databaseNode == null)
      return;
    ConnectionNode connectionNode = databaseNode.getParent();
    if (connectionNode == null) {
      MessageDialog.openError(appWindow.getShell(), "Add GridFS Bucket", "No " +
        "connection found");
      return;
    }
    Connection connection = connectionNode.getConnection();
    if (connection == null) {
      MessageDialog.openError(appWindow.getShell(), "Add GridFS Bucket", "Currently not connected");
      return;
    }
    InputDialog dlg = new InputDialog(appWindow.getShell(), "Add GridFS Bucket", "Bucket "
      + "Name", "", null);
    int res = dlg.open();
    if (res != Window.OK)
      return;
    final String bucketName = dlg.getValue();
    // A bucket counts as existing when either its ".chunks" or ".files" collection is already
    // listed under the database node. Only the tree's current contents are checked here.
    if (databaseNode.contains(bucketName + ".chunks") || databaseNode.contains(bucketName
      + ".files")) {
      MessageDialog.openError(appWindow.getShell(), "Add GridFS Bucket", "A bucket '" +
        bucketName + "' already exists!");
      return;
    }
    UpdateCommand updateCommand = new UpdateCommand() {
      @Override
      public void run() {
        MongoClient client = (MongoClient) connection.getClient();
        DB db = client.getDB(databaseNode.getName());
        // Constructing GridFS for the bucket name is the only server-side step; the object itself
        // is not kept.
        new GridFS(db, bucketName);
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        if (errMsg.isEmpty()) {
          appWindow.gridFSBucketAdded(databaseNode, bucketName);
        } else {
          MessageDialog.openError(appWindow.getShell(), "Add GridFS Bucket", errMsg);
        }
      }
    };
    CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
  }

  @Override
  public void addDatabase(ConnectionNode connectionNode) {
    if (connectionNode == null)
      return;
    Connection connection = connectionNode.getConnection();
    if (connection == null) {
      appWindow.databaseAddFailed("Currently not connected");
      return;
    }
    String dbName = "";
    final String illegal = "/\\.\" $";
    final String illegalOnWindowsOnly = "*<>:|?";
    // The dialog reopens until a name passes or the user cancels, and the last entry is prefilled
    // so it can be corrected. Checks run in this order: length 1 to 63, characters forbidden
    // everywhere, then characters only some platforms reject, where the user may confirm and keep
    // the name.
    while (true) {
      InputDialog dlg = new InputDialog(appWindow.getShell(), "Add Database", "Database " +
        "Name", dbName, null);
      int res = dlg.open();
      if (res != Window.OK)
        return;
      dbName = dlg.getValue();
      // An empty name, or one of 64 characters, fails here and reopens the dialog.
      if (Strings.isNullOrEmpty(dbName) || dbName.length() > 63) {
        MessageDialog.openInformation(appWindow.getShell(), "Illegal Database Name", dbName +
          "\n\nMongoDB database names must not be empty or longer than 63 characters.");
        continue;
      }
      if (StringHelpers.containsAny(dbName, illegal)) {
        MessageDialog.openInformation(appWindow.getShell(), "Illegal Database Name", dbName + "\n\n" +
          "The database name contains illegal characters. MongoDB database names must " +
          "not contain the following characters:\n\n" + illegal);
        continue;
      }
      if (StringHelpers.containsAny(dbName, illegalOnWindowsOnly)) {
        int answer = MessageDialogs.openDialog(appWindow.getShell(), "Database Name", dbName + "\n\nPlease " +
          "note:\nThe database name contains characters that can only be used with " +
          "MongoDB servers running on Mac OS or Linux.\nIf your MongoDB server " +
          "is running on Windows, please make sure your database name does " +
          "not contain any of the following characters:\n\n" + illegalOnWindowsOnly, MessageDialog.WARNING,
          "Add Database", IDialogConstants.CANCEL_LABEL, true);
        // Button 0 is "Add Database", which keeps the name. Any other result returns to the input
        // dialog rather than ending the method.
        if (answer != 0)
          continue;
      }
      break;
    }
    // dbName is reassigned inside the loop, so the command needs an effectively final copy.
    final String f_dbName = dbName;
    UpdateCommand updateCommand = new UpdateCommand() {
      @Override
      public void run() {
        MongoClient client = (MongoClient) connection.getClient();
        client.getDB(f_dbName);
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        if (errMsg.isEmpty()) {
          // The window is told about the new database only after the command reported no error.
          appWindow.databaseAdded(connectionNode, f_dbName);
        } else {
          appWindow.databaseAddFailed(errMsg);
        }
      }
    };
    CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
  }

  @Override
  public void dropDatabases(List<DatabaseNode> databaseNodes) {
    if (databaseNodes == null || databaseNodes.size() == 0)
      return;
    final List<DatabaseNode> droppedDatabases = new ArrayList<>();
    {
      int res;
      if (databaseNodes.size() == 1) {
        res = MessageDialogs.openDialog(appWindow.getShell(), "Drop Database", "Drop " +
          "database '" + databaseNodes.get(0).getName() + "' ?\n\n" +
          "This operation cannot be undone.", MessageDialog.QUESTION, "&Drop Database", "&Cancel", false);
      } else {
        res = MessageDialogs.openDialog(appWindow.getShell(), "Drop Databases", "Drop " +
          databaseNodes.size() + " databases?\n\n" +
          "This operation cannot be undone.", MessageDialog.QUESTION, "&Drop Databases", "&Cancel", false);
      }
      if (res != 0)
        return;
    }
    UpdateCommand updateCommand = new UpdateCommand() {
      @Override
      public void run() {
        // Each database is dropped through its own connection. A node without one stops the loop,
        // and earlier drops remain both on the server and in droppedDatabases.
        for (DatabaseNode databaseNode : databaseNodes) {
          Connection connection = databaseNode.getConnection();
          if (connection == null)
            throw new IllegalStateException("No connection available for database '" +
              databaseNode.getName() + "'");
          MongoClient client = (MongoClient) connection.getClient();
          DB db = client.getDB(databaseNode.getName());
          db.dropDatabase();
          droppedDatabases.add(databaseNode);
        }
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        // databasesDropped receives the partial list before any error is shown.
        appWindow.databasesDropped(droppedDatabases);
        if (!errMsg.isEmpty()) {
          appWindow.databaseDropFailed(errMsg);
        }
      }
    };
    CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
  }

  @Override
  public boolean retrieveFilesByName(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client,
    String partialName, int from, int limit, GridFsField sortField, int sortOrder) {
    // This and the GridFS methods that follow pass their arguments unchanged to
    // gridFsViewController and return its result, if it has one.
    return gridFsViewController.retrieveFilesByName(connection, database, bucket, client,
      partialName, from, limit, sortField, sortOrder);
  }

  @Override
  public boolean retrieveFilesById(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client,
                                   String id, int from, int limit, GridFsField sortField, int sortOrder) {
    return gridFsViewController.retrieveFilesById(connection, database, bucket, client, id,
                                                  from, limit, sortField, sortOrder);
  }

  @Override
  public boolean retrieveFilesByDate(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client,
                                     String dateString, boolean after, int from, int limit, GridFsField sortField,
                                     int sortOrder) {
    return gridFsViewController.retrieveFilesByDate(connection, database, bucket, client, dateString, after,
                                                    from, limit, sortField, sortOrder);
  }

  @Override
  public boolean retrieveFilesBySize(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client,
                                     String sizeString, boolean larger, int from, int limit, GridFsField sortField,
                                     int sortOrder) {
    return gridFsViewController.retrieveFilesBySize(connection, database, bucket, client, sizeString, larger, from, limit,
                                                    sortField, sortOrder);
  }

  @Override
  public boolean retrieveFilesByType(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client,
                                     String partialType, int from, int limit, GridFsField sortField, int sortOrder) {
    return gridFsViewController.retrieveFilesByType(connection, database, bucket, client, partialType, from,
                                                    limit, sortField, sortOrder);
  }

  @Override
  public boolean retrieveFilesByMD5(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client,
                                    String md5, int from, int limit, GridFsField sortField, int sortOrder) {
    return gridFsViewController.retrieveFilesByMD5(connection, database, bucket, client, md5, from, limit,
                                                   sortField, sortOrder);
  }

  @Override
  public void writeOutFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, List<GridFsFile> files,
    String targetDir) {
    gridFsViewController.writeOutFiles(connection, database, bucket, client, files, targetDir);
  }

  @Override
  public void removeFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, List<GridFsFile> files) {
    gridFsViewController.removeFiles(connection, database, bucket, client, files);
  }

  @Override
  public void addFiles(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, List<File> files, boolean includePath,
    boolean replaceExisting) {
    gridFsViewController.addFiles(connection, database, bucket, client, files, includePath,
      replaceExisting);
  }

  @Override
  public void openFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, GridFsFile file) {
    gridFsViewController.openFile(connection, database, bucket, client, file);
  }

  @Override
  public void renameFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, GridFsFile file, String newName) {
    gridFsViewController.renameFile(connection, database, bucket, client, file, newName);
  }

  @Override
  public boolean updateMetaData(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, GridFsFile file,
    String newMetaData) {
    return gridFsViewController.updateMetaData(connection, database, bucket, client, file, newMetaData);
  }

  @Override
  public void changeContentType(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client,
                                GridFsFile file, String mimeType) {
    gridFsViewController.changeContentType(connection, database, bucket, client, file, mimeType);
  }

  /**
   * The operation to cancel is identified by its callbacks object.
   */
  @Override
  public void cancelGridFSOperation(GridFsViewControllerCallbacks client) {
    gridFsViewController.cancelOperation(client);
  }

  @Override
  public void clearRecentConnections() {
    // Recent connections are kept by the connection manager; this controller neither caches nor
    // filters them.
    connManager.clearRecentConnections();
  }

  @Override
  public Collection<RecentConnection> getRecentConnections() {
    return connManager.getRecentConnections();
  }

  @Override
  public void dispose() {
    // Only non-null connections that still report themselves as connected are closed.
    // openConnections itself is left unchanged.
    for (ConnectionNode connectionNode : openConnections) {
      Connection connection = connectionNode.getConnection();
      if (null != connection && connection.isConnected()) {
        connManager.closeConnection(connection);
      }
    }
    // The docs-view controller is shut down after the connections are closed.
    docsViewControllerMongo.shutDown();
  }

  @Override
  public void showExplainResult(QueryResult result) {
    appWindow.showExplainResult(result);
  }

  @Override
  public Triple<Object, String, String> getDbRef(Field dbRef) {
    // Defaults to (null, "", "") and is returned unchanged when the field is not typed DBREF or
    // its value is not a driver DBRef. Otherwise it holds the id, database name and collection
    // name, in that order.
    Triple<Object, String, String> res = new Triple<>(null, "", "");
    if (dbRef.getType() != FieldType.DBREF)
      return res;
    if (!(dbRef.getValue() instanceof DBRef))
      return res;
    DBRef refVal = (DBRef) dbRef.getValue();
    res.first = refVal.getId();
    res.second = refVal.getDatabaseName();
    res.third = refVal.getCollectionName();
    return res;
  }

  @Override
  public void getValidator(final Connection connection, final String databaseName,
    final String collectionName, final Function<ValidatorInfo, ?> callback) {
    final ValidatorInfo validatorInfo = new ValidatorInfo();
    UpdateCommand command = new UpdateCommand() {
      @Override
      public void run() {
        MongoClient client = (MongoClient) connection.getClient();
        DB db = client.getDB(databaseName);
        // Runs the listCollections command filtered by collection name and reads the collection's
        // options from the first batch of its cursor. Each entry's name is still compared before
        // use.
        BasicDBObject filter = new BasicDBObject("name", collectionName);
        BasicDBObject listCollections = new BasicDBObject();
        listCollections.append("listCollections", 1);
        listCollections.append("filter", filter);
        CommandResult result = db.command(listCollections);
        // A failed command result is turned into an exception that carries the server's error
        // message.
        if (!result.ok()) {
          throw new IllegalArgumentException(result.getErrorMessage());
        }
        // The dotted path walks from result to cursor to firstBatch. Anything other than a BSON
        // list leaves validatorInfo as constructed.
        Object rawFirstBatch = MongoUtils.getEmbeddedField(result, "cursor.firstBatch");
        if (rawFirstBatch instanceof BasicBSONList) {
          BasicBSONList firstBatch = (BasicBSONList) rawFirstBatch;
          int sz = firstBatch.size();
          for (int i = 0; i < sz; i++) {
            Object rawElement = firstBatch.get(i);
            if (rawElement instanceof DBObject) {
              DBObject elementDoc = (DBObject) rawElement;
              if (collectionName.equals(elementDoc.get("name"))) {
                Object rawValidator = MongoUtils.getEmbeddedField(elementDoc, "options.validator");
                validatorInfo.validator = MongoConverter.convertToDocument((BSONObject) rawValidator, "");
                Object rawLevel = MongoUtils.getEmbeddedField(elementDoc, "options.validationLevel");
                Object rawAction = MongoUtils.getEmbeddedField(elementDoc, "options.validationAction");
                // Level and action are overwritten only when the server returned them as strings;
                // otherwise the ValidatorInfo values stay as they were.
                if (rawLevel instanceof String)
                  validatorInfo.validationLevel = (String)rawLevel;
                if (rawAction instanceof String)
                  validatorInfo.validationAction = (String)rawAction;
                // The search ends at the first entry whose name matches.
                return;
              }
            }
          }
        }
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        // The callback always runs. errMsg is copied into errorMessage, so callers find success or
        // failure in that field rather than through a separate error path.
        validatorInfo.errorMessage = errMsg;
        callback.apply(validatorInfo);
      }
    };
    CommandDispatcher.runCommand(command, null, uiUpdater);
  }

  @Override
  public void addValidator(final Connection connection, final String databaseName,
    final String collectionName, final ValidatorInfo validatorInfo, final Function<String, ?> callback) {
    UpdateCommand command = new UpdateCommand() {
      @Override
      public void run() {
        MongoClient client = (MongoClient) connection.getClient();
        DB db = client.getDB(databaseName);
        // A single collMod command sets validator, level and action together. The validator
        // Document is converted to a DBObject first.
        BasicDBObject collMod = new BasicDBObject();
        collMod.append("collMod", collectionName);
        collMod.append("validator", MongoConverter.convertToDBObject(validatorInfo.validator));
        collMod.append("validationLevel", validatorInfo.validationLevel);
        collMod.append("validationAction", validatorInfo.validationAction);
        CommandResult result = db.command(collMod);
        if (!result.ok()) {
          throw new IllegalArgumentException(result.getErrorMessage());
        }
      }
    };
    UiUpdater uiUpdater = new UiUpdater() {
      @Override
      public void run() {
        // The callback receives errMsg as is; the other callers in this class treat an empty
        // message as success.
        callback.apply(errMsg);
      }
    };
    CommandDispatcher.runCommand(command, null, uiUpdater);
  }

}
