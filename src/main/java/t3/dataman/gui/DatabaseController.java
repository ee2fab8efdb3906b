/*
 * Declares everything the main window and its views ask of the database side, so they depend on
 * this interface and not on an implementation. Several methods act as factories: CollectionView
 * gets its value converter, column comparator and search pane from them when it is built. Many
 * operations return nothing and take callbacks instead: Function callbacks for index and validator
 * work, and a GridFsViewControllerCallbacks client for GridFS work. Tree actions receive the
 * selected nodes directly.
 */
package t3.dataman.gui;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.collection.ValidatorInfo;
import t3.dataman.gui.megashell.MegaShell;
import t3.utils.DBValueConverter;
import t3.utils.Index.IndexInfo;
import t3.utils.QueryResult;
import t3.utils.Triple;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.IProgressTracker;
import t3.utils.connman.RecentConnection;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.userrolemanagement.UserManagementController;

/**
 * Every action the main window and its views ask of the database side.
 */
public interface DatabaseController {
  ConnectionManager getConnectionManager();

  UserManagementController getUserManagementController_2_6();

  UserManagementController getUserManagementController_2_4();

  SchemaScanner getSchemaScanner();

  /**
   * CollectionView calls this with its sash as the parent and itself as the owner.
   */
  SearchPane createSearchPane(Composite parent, SearchPane.Owner owner);

  void connect();

  /**
   * AppWindow's Connect to Member passes the member's connection info, its own progress tracker
   * and the member as targetServer.
   */
  void connectTo(ConnectionInfo connectionInfo, IProgressTracker progressTracker, DBServerDescription targetServer);

  /**
   * The welcome page's recent-connection links call this with the stored connection's id.
   */
  void connectTo(UUID connectionUUID);

  void closeConnection(Connection connection);

  /**
   * selItem is the tree node the Refresh entry was chosen on.
   */
  void refreshConnection(Connection connection, Object selItem);

  MegaShellContentAssistProcessor createShellContentAssistProcessor(MegaShell shell);

  /**
   * Takes the id returned by DocsViewController's find or explain; CollectionView calls this only
   * with a non-negative id.
   */
  void cancelTask(int taskId);

  /**
   * CollectionView calls this once when built and again each time its composite is activated.
   */
  void collectionViewGotFocus();

  /**
   * Each CollectionView asks for its own converter once, at construction.
   */
  DBValueConverter createDBValueConverter();

  void resetTimezone();

  CellEditorProvider getCellEditorProvider();

  DocsViewController getDocsViewController();

  BackgroundOperationController getBackgroundOperationController();

  /**
   * Each CollectionView gets its own comparator and reconfigures it per clicked column.
   */
  DocsTableViewComparator createColComparator();

  /**
   * Receives every selected collection node, in selection order, from AppWindow's context menu.
   */
  void clearCollections(List<CollectionNode> collectionNodes);

  void dropCollections(List<CollectionNode> collectionNodes);

  /**
   * Receives every selected index node, in selection order, from AppWindow's context menu.
   */
  void dropIndices(List<IndexNode> indexNodes);

  /**
   * Outcomes arrive through successCallback or failureCallback, each given a String, rather than
   * as a return value.
   */
  void createIndex(Connection connection, String databaseName, String collectionName, IndexInfo indexInfo, boolean isModify, String originalIndexName, Function<String, ?> successCallback, Function<String, ?> failureCallback);

  void getIndexInfo(Connection connection, String databaseName, String collectionName, String indexName, Function<IndexInfo, ?> callback);

  /**
   * Turns JSON text into a Document; text that does not parse is reported through
   * JsonParseException.
   */
  Document validateJson(String json) throws JsonParseException;

  void renameCollection(CollectionNode collectionNode);

  void addCollection(DatabaseNode databaseNode, String collectionName, boolean capped, int size, int max, boolean autoIndexId, boolean usePowerOf2Sizes, boolean noPadding, String storageEngine, ValidatorInfo validatorInfo);

  void addGridFSBucket(DatabaseNode databaseNode);

  void addDatabase(ConnectionNode connectionNode);

  /**
   * Receives every selected database node, in selection order, from AppWindow's context menu.
   */
  void dropDatabases(List<DatabaseNode> databaseNodes);

  /**
   * The six retrieveFilesBy methods share one tail: from and limit page the files, sortField and
   * sortOrder order them, and client is the GridFS view's callbacks object; only the criterion
   * differs.
   */
  boolean retrieveFilesByName(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, String partialName, int from, int limit, GridFsField sortField, int sortOrder);

  boolean retrieveFilesById(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, String id, int from, int limit, GridFsField sortField, int sortOrder);

  /**
   * after chooses the side of the date, as larger does for the size below.
   */
  boolean retrieveFilesByDate(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, String dateString, boolean after, int from, int limit, GridFsField sortField, int sortOrder);

  boolean retrieveFilesBySize(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, String sizeString, boolean larger, int from, int limit, GridFsField sortField, int sortOrder);

  boolean retrieveFilesByType(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, String partialType, int from, int limit, GridFsField sortField, int sortOrder);

  boolean retrieveFilesByMD5(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, String md5, int from, int limit, GridFsField sortField, int sortOrder);

  void writeOutFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, List<GridFsFile> files, String targetDir);

  void removeFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, List<GridFsFile> files);

  void addFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, List<File> files, boolean includePath, boolean replaceExisting);

  void openFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, GridFsFile file);

  void renameFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, GridFsFile file, String newName);

  boolean updateMetaData(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, GridFsFile file, String newMetaData);

  void changeContentType(Connection connection, String database, String bucket, GridFsViewControllerCallbacks client, GridFsFile file, String mimeType);

  void cancelGridFSOperation(GridFsViewControllerCallbacks client);

  /**
   * The welcome page's Clear link calls this and then rebuilds the page.
   */
  void clearRecentConnections();

  /**
   * AppWindow shows these in the collection's iteration order, one link each.
   */
  Collection<RecentConnection> getRecentConnections();

  void dispose();

  /**
   * CollectionView's Explain hands its finished result here.
   */
  void showExplainResult(QueryResult result);

  /**
   * CollectionView reads first as the referenced id, second as the database (null or empty meaning
   * the current one) and third as the collection name.
   */
  Triple<Object, String, String> getDbRef(Field dbRef);

  /**
   * The validator arrives through callback rather than as a return value.
   */
  void getValidator(Connection connection, String databaseName, String collectionName, Function<ValidatorInfo, ?> callback);

  void addValidator(Connection connection, String databaseName, String collectionName, ValidatorInfo validatorInfo, Function<String, ?> callback);
}
