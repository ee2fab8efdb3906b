/*
 * Builds the main SWT shell and relays between the connection tree, the tabs and a
 * DatabaseController. Toolbar buttons, tree double-clicks and the rebuilt-on-demand context menu
 * call the controller or open views. The controller reports outcomes back through the public
 * methods at the end, which edit the tree model, refresh the tree and close affected tabs. The
 * controller is assigned after construction by setController, and the action lambdas read it only
 * when fired. Each tab stores its view object as item data, which currentView and closeTabs read
 * back, and background work reports through progressTracker, which posts its updates to the UI
 * thread.
 */
package t3.dataman.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.dataman.gui.collection.CollectionDialogs;
import t3.dataman.gui.megashell.ShellView;
import t3.schemaexplorer.gui.AnalysisController;
import t3.utils.MongoChef;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.IProgressTracker;
import t3.utils.connman.RecentConnection;
import t3.utils.connman.ServerDescription.DBServerDescription;

/**
 * The main window: a toolbar, the tree of open connections beside the tabs (a welcome page
 * first, then a tab per opened collection, GridFS bucket or shell), and a status line.
 */
public class AppWindow {
  public final BackgroundOperationController backgroundOperationController =
    new BackgroundOperationController();

  private final Shell shell;
  private final Label notificationBar;
  private final ToolItem queryBuilderItem;
  private final ToolItem schemaItem;
  private final OpenConnectionsTree openConnectionsTree;
  private final CTabFolder tabs;
  private final Composite welcomePage;
  private final Label status;
  private final ProgressBar progressBar;
  /**
   * Assigned by setController rather than the constructor; refreshWelcomePage treats null as
   * having no recent connections.
   */
  private DatabaseController controller;
  private AnalysisController analysisController;

  /**
   * Handed to background work through getProgressTracker; start shows the task text with the
   * running bar, and done clears the text and hides the bar.
   */
  private final IProgressTracker progressTracker = new IProgressTracker() {
    @Override
    public void start(String task) {
      showProgress(task, true);
    }

    @Override
    public void done() {
      showProgress("", false);
    }
  };

  public AppWindow(Display display) {
    shell = new Shell(display);
    shell.setText("3T " + MongoChef.getAppName());
    shell.setSize(1100, 720);
    // One column with fill defaults, so the toolbar, notification bar, sash and status line stack
    // top to bottom in the order they are created.
    GridLayoutFactory.fillDefaults().margins(4, 4).applyTo(shell);

    ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT);
    toolItem(toolBar, SWT.PUSH, "Connect", "Open the connection manager").addListener(SWT.Selection,
      e -> controller.connect());
    // The first selected tree node decides the shell's connection and database; with nothing
    // selected, getFirstElement yields null and openShell shows a hint instead of opening a tab.
    toolItem(toolBar, SWT.PUSH, "IntelliShell", "Open a shell on the selected server or database")
      .addListener(SWT.Selection, e -> openShell(selection().getFirstElement()));
    queryBuilderItem = toolItem(toolBar, SWT.PUSH, "Query Builder", "Show the query builder");
    // Stays disabled until enableToolbarCollectionView is called; once pressed it acts only when
    // the selected tab's data is a CollectionView.
    queryBuilderItem.setEnabled(false);
    queryBuilderItem.addListener(SWT.Selection, e -> {
      if (currentView() instanceof CollectionView)
        ((CollectionView) currentView()).showSearchPane();
    });
    schemaItem = toolItem(toolBar, SWT.PUSH, "Schema", "Schema analysis");
    // Enabled from outside through enableToolbarSchemaAnalysisTab.
    schemaItem.setEnabled(false);
    // Exposed through getNotificationBar so other code can write into it.
    notificationBar = new Label(shell, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(notificationBar);

    SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(sash);
    openConnectionsTree = new OpenConnectionsTree(sash);
    tabs = new CTabFolder(sash, SWT.BORDER | SWT.CLOSE);
    // Tree to tab width ratio is 1:3; the weights apply to the sash's children in creation order,
    // tree first.
    sash.setWeights(1, 3);
    // The welcome tab is created once and its page is refilled in place by refreshWelcomePage; it
    // carries no item data, so currentView returns null while it is selected.
    CTabItem welcomeTab = new CTabItem(tabs, SWT.NONE);
    welcomeTab.setText("Welcome");
    welcomePage = new Composite(tabs, SWT.NONE);
    GridLayoutFactory.swtDefaults().margins(20, 20).applyTo(welcomePage);
    welcomeTab.setControl(welcomePage);
    tabs.setSelection(welcomeTab);

    Composite statusLine = new Composite(shell, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(statusLine);
    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(statusLine);
    status = new Label(statusLine, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(status);
    // Indeterminate, so it only signals that work is running; showProgress toggles its visibility.
    progressBar = new ProgressBar(statusLine, SWT.INDETERMINATE);
    progressBar.setVisible(false);

    MenuManager menu = new MenuManager();
    // The menu is emptied before each showing, so fillContextMenu rebuilds it for whatever is
    // selected at that moment.
    menu.setRemoveAllWhenShown(true);
    menu.addMenuListener(this::fillContextMenu);
    Control tree = openConnectionsTree.getConnTreeViewer().getControl();
    tree.setMenu(menu.createContextMenu(tree));
    // Double-clicks act only on collection nodes; openCollection then chooses between a plain
    // collection tab and a GridFS bucket tab.
    openConnectionsTree.getConnTreeViewer().addDoubleClickListener(e -> {
      Object o = selection().getFirstElement();
      if (o instanceof CollectionNode)
        openCollection((CollectionNode) o);
    });
  }

  private static ToolItem toolItem(ToolBar toolBar, int style, String text, String tip) {
    ToolItem item = new ToolItem(toolBar, style);
    item.setText(text);
    item.setToolTipText(tip);
    return item;
  }

  private void showProgress(String task, boolean running) {
    // SWT widgets may only be touched on the UI thread, so the update is posted with asyncExec and
    // the tracker can be called from any thread; the disposed check skips the update if the window
    // closed before the runnable ran.
    shell.getDisplay().asyncExec(() -> {
      if (status.isDisposed())
        return;
      status.setText(task);
      progressBar.setVisible(running);
    });
  }

  public Shell getShell() {
    return shell;
  }

  public void open() {
    // The welcome page is filled before the shell is shown, so recent connections appear at once
    // if a controller has already been set.
    refreshWelcomePage();
    shell.open();
  }

  public Label getNotificationBar() {
    return notificationBar;
  }

  public void setAnalysisController(AnalysisController analysisController) {
    this.analysisController = analysisController;
  }

  public void enableToolbarSchemaAnalysisTab(Boolean enabled) {
    schemaItem.setEnabled(enabled);
  }

  public void setController(DatabaseController controller) {
    this.controller = controller;
  }

  public DatabaseController getController() {
    return controller;
  }

  public void setConnectionTreeContent(List<ConnectionNode> connections) {
    openConnectionsTree.getConnTreeViewer().setInput(connections);
  }

  public OpenConnectionsTree getOpenConnectionsTree() {
    return openConnectionsTree;
  }

  public IProgressTracker getProgressTracker() {
    return progressTracker;
  }

  /** The recent connections, newest first: a link each connects; Clear forgets them. */
  public void refreshWelcomePage() {
    // Every existing child is disposed before the page is recreated, so repeated calls don't stack
    // up duplicate labels and links.
    for (Control child : welcomePage.getChildren())
      child.dispose();
    new Label(welcomePage, SWT.NONE).setText("Welcome to " + MongoChef.getAppName()
      + ". Connect to a server with the Connect button.");
    new Label(welcomePage, SWT.NONE).setText("Recent connections:");
    // With no controller yet the loop sees an empty list, leaving only the two labels and the
    // Clear link.
    for (RecentConnection recent : controller == null ? new ArrayList<RecentConnection>()
      : controller.getRecentConnections()) {
      Link link = new Link(welcomePage, SWT.NONE);
      // Link treats & as a mnemonic marker, so each one is doubled to display literally; a
      // description containing a&b then shows a&b instead of underlining b.
      link.setText("<a>" + recent.getConnectionInfo().toString().replace("&", "&&") + "</a>");
      // The lambda captures this iteration's entry, so each link connects to its own recent
      // connection's id.
      link.addListener(SWT.Selection, e -> controller.connectTo(recent.getConnectionInfo()
        .getId()));
    }
    Link clear = new Link(welcomePage, SWT.NONE);
    clear.setText("<a>Clear</a>");
    clear.addListener(SWT.Selection, e -> {
      controller.clearRecentConnections();
      // The page rebuilds itself right after clearing so the emptied list shows immediately.
      refreshWelcomePage();
    });
    // layout(true) drops cached sizes so the freshly created children are measured and placed; new
    // widgets are not positioned until a layout runs.
    welcomePage.layout(true);
  }

  public void updateConnectionTree() {
    openConnectionsTree.getConnTreeViewer().refresh();
  }

  public void showAndSelectConnection(ConnectionNode connectionNode) {
    // The connection is expanded before selecting, and the reveal flag scrolls the tree so the
    // node is visible.
    openConnectionsTree.getConnTreeViewer().setExpandedState(connectionNode, true);
    openConnectionsTree.getConnTreeViewer().setSelection(new StructuredSelection(connectionNode),
      true);
  }

  public IStructuredSelection selection() {
    return openConnectionsTree.getConnTreeViewer().getStructuredSelection();
  }

  @SuppressWarnings("unchecked")
  private <T> List<T> selected(Class<T> type) {
    List<T> nodes = new ArrayList<>();
    for (Object o : selection().toList()) {
      if (type.isInstance(o))
        nodes.add((T) o);
    }
    return nodes;
  }

  /**
   * Wraps a Runnable in a JFace Action labelled with text, so each menu entry is a single line in
   * fillContextMenu.
   */
  private static void add(IMenuManager menu, String text, Runnable run) {
    menu.add(new Action(text) {
      @Override
      public void run() {
        run.run();
      }
    });
  }

  /**
   * Walks up from any tree node to its connection: a database's parent is the connection, a
   * collection's parent is its database, an index's parent is its collection. Null, server members
   * and anything else give null.
   */
  private ConnectionNode connectionNodeOf(Object node) {
    if (node instanceof ConnectionNode)
      return (ConnectionNode) node;
    if (node instanceof DatabaseNode)
      return ((DatabaseNode) node).getParent();
    if (node instanceof CollectionNode)
      return ((CollectionNode) node).getParent().getParent();
    if (node instanceof IndexNode)
      return ((IndexNode) node).getParent().getParent().getParent();
    return null;
  }

  /** The actions on the selected nodes, by the kind of the first one. */
  private void fillContextMenu(IMenuManager menu) {
    // Only the first selected node's type picks the menu; bulk entries such as Drop or Clear then
    // take every selected node of that type through selected, while single-node entries use the
    // first node alone.
    Object first = selection().getFirstElement();
    if (first instanceof ConnectionNode) {
      ConnectionNode node = (ConnectionNode) first;
      add(menu, "Add Database...", () -> controller.addDatabase(node));
      add(menu, "Open IntelliShell", () -> openShell(node));
      add(menu, "Refresh", () -> controller.refreshConnection(node.getConnection(), first));
      add(menu, "Disconnect", () -> controller.closeConnection(node.getConnection()));
    } else if (first instanceof DatabaseNode) {
      DatabaseNode node = (DatabaseNode) first;
      add(menu, "Add Collection...", () -> CollectionDialogs.addCollection(this, node));
      add(menu, "Add GridFS Bucket...", () -> controller.addGridFSBucket(node));
      add(menu, "Open IntelliShell", () -> openShell(node));
      add(menu, "Drop Database(s)", () -> controller.dropDatabases(selected(DatabaseNode.class)));
      add(menu, "Refresh", () -> controller.refreshConnection(node.getConnection(), first));
    } else if (first instanceof CollectionNode) {
      CollectionNode node = (CollectionNode) first;
      add(menu, "Open Collection", () -> openCollectionTab(node));
      // Both halves of a bucket, such as fs.files and fs.chunks, offer the bucket view; openGridFs
      // strips the suffix to get the bucket name.
      if (node.getName().endsWith(".files") || node.getName().endsWith(".chunks"))
        add(menu, "Open GridFS Bucket", () -> openGridFs(node));
      // A null index name asks for a new index; Edit Index below passes the existing index's name
      // instead.
      add(menu, "Add Index...", () -> CollectionDialogs.editIndex(this, node, null));
      add(menu, "Edit Validator...", () -> CollectionDialogs.editValidator(this, node));
      add(menu, "Rename Collection...", () -> controller.renameCollection(node));
      add(menu, "Clear Collection(s)", () -> controller.clearCollections(selected(
        CollectionNode.class)));
      add(menu, "Drop Collection(s)", () -> controller.dropCollections(selected(
        CollectionNode.class)));
      // The connection is found by walking up through the collection's database with
      // connectionNodeOf.
      add(menu, "Refresh", () -> controller.refreshConnection(connectionNodeOf(node)
        .getConnection(), first));
    } else if (first instanceof IndexNode) {
      IndexNode node = (IndexNode) first;
      add(menu, "Edit Index...", () -> CollectionDialogs.editIndex(this, node.getParent(), node
        .getName()));
      add(menu, "Drop Index(es)", () -> controller.dropIndices(selected(IndexNode.class)));
    } else if (first instanceof DBServerDescription) {
      DBServerDescription member = (DBServerDescription) first;
      // A replica-set member row is matched back to the open connection that lists it; if none
      // does, no menu item is added.
      ConnectionNode node = connectionOfMember(member);
      if (node != null)
        add(menu, "Connect to Member", () -> controller.connectTo(node.getConnection()
          .getConnectionInfo(), progressTracker, member));
    }
  }

  /** The connection whose replica set lists the member. */
  private ConnectionNode connectionOfMember(DBServerDescription member) {
    // Reads the tree input as the List of ConnectionNode given to setConnectionTreeContent;
    // members are matched with contains, so DBServerDescription's equals decides the match, and
    // the first connection listing the member wins.
    for (Object o : (List<?>) openConnectionsTree.getConnTreeViewer().getInput()) {
      ConnectionNode node = (ConnectionNode) o;
      if (node.getReplicaSetNode() != null && node.getReplicaSetNode().getMembers().contains(
        member))
        return node;
    }
    return null;
  }

  // ----- Tabs -----

  private CTabItem addTab(String title, Control control, Object view) {
    // Each added tab is closable, and disposing the tab also disposes its content control, so
    // closing a tab frees the view's widgets.
    CTabItem item = new CTabItem(tabs, SWT.CLOSE);
    item.setText(title);
    item.setControl(control);
    // The view object stored as item data is what currentView and both closeTabs methods read
    // back.
    item.setData(view);
    item.addListener(SWT.Dispose, e -> control.dispose());
    tabs.setSelection(item);
    return item;
  }

  private Object currentView() {
    return tabs.getSelection() == null ? null : tabs.getSelection().getData();
  }

  /** A double-click opens a bucket's files collection as the bucket, any other as a collection. */
  public void openCollection(CollectionNode node) {
    // Only a .files node opens as a bucket here; a .chunks node double-clicked opens as a plain
    // collection.
    if (node.getName().endsWith(".files"))
      openGridFs(node);
    else
      openCollectionTab(node);
  }

  public CollectionView openCollectionTab(CollectionNode node) {
    // The view works on the connection found by walking up from the node, and the tab is titled
    // with the collection name alone.
    CollectionView view = new CollectionView(tabs, controller, this, connectionNodeOf(node)
      .getConnection(), node.getDatabaseName(), node.getName());
    addTab(node.getName(), view.getControl(), view);
    return view;
  }

  /** Opens the tab of a collection by names, on the connection, and runs the query there. */
  public CollectionView openCollectionTab(Connection connection, String database,
    String collection, String query) {
    CollectionView view = new CollectionView(tabs, controller, this, connection, database,
      collection);
    addTab(collection, view.getControl(), view);
    // The query text is put into the query box before running, because runQuery reads its query
    // from the boxes; projection, sort, skip and limit keep their defaults.
    view.setQueryBase(query);
    view.runQuery();
    return view;
  }

  public GridFsView openGridFs(CollectionNode node) {
    // Cuts at the last dot, so fs.files gives fs and a.b.chunks gives a.b; callers in this class
    // pass only names ending in .files or .chunks, so a dot is always found.
    String bucket = node.getName().substring(0, node.getName().lastIndexOf('.'));
    GridFsView view = new GridFsView(tabs, controller, connectionNodeOf(node).getConnection(), node
      .getDatabaseName(), bucket);
    addTab(bucket + " (GridFS)", view.getControl(), view);
    return view;
  }

  /** A shell on the node's server, and on its database when the node is in one. */
  public ShellView openShell(Object node) {
    ConnectionNode connectionNode = connectionNodeOf(node);
    if (connectionNode == null) {
      MessageDialog.openInformation(shell, "IntelliShell", "Select a connection or database first.");
      return null;
    }
    // Only a DatabaseNode names its own database; shells opened from a connection, collection or
    // index start in the database named test.
    String database = node instanceof DatabaseNode ? ((DatabaseNode) node).getName() : "test";
    ShellView view = new ShellView(tabs, controller, connectionNode.getConnection(), database);
    addTab("IntelliShell: " + database, view.getControl(), view);
    return view;
  }

  public void closeTabs(Connection connection) {
    for (CTabItem item : tabs.getItems()) {
      // Connections are compared by identity, so only tabs on this exact Connection object close;
      // tabs whose data is not a ConnectionView stay open.
      if (item.getData() instanceof ConnectionView && ((ConnectionView) item.getData())
        .getConnection() == connection)
        item.dispose();
    }
  }

  /**
   * A null collection closes every collection tab of that database, as databasesDropped uses; a
   * name closes only that collection's tabs. Only CollectionView tabs are matched, and names are
   * compared with equals.
   */
  private void closeTabs(Connection connection, String database, String collection) {
    for (CTabItem item : tabs.getItems()) {
      if (item.getData() instanceof CollectionView) {
        CollectionView view = (CollectionView) item.getData();
        if (view.getConnection() == connection && view.getDatabase().equals(database) && (collection
          == null || view.getCollection().equals(collection)))
          item.dispose();
      }
    }
  }

  public void enableToolbarCollectionView() {
    queryBuilderItem.setEnabled(true);
  }

  public void showExplainResult(QueryResult result) {
    Text text = new Text(tabs, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
    // Explain output is shown as read-only scrollable JSON text in its own tab, whose data is the
    // result rather than a view.
    text.setText(result.getJson());
    addTab("Explain", text, result);
  }

  // ----- What the controller's tree actions report -----

  private void refresh(Object node) {
    openConnectionsTree.getConnTreeViewer().refresh(node);
  }

  public void collectionCleared(CollectionNode node) {
    status.setText("Collection '" + node.getName() + "' cleared");
  }

  /**
   * For each node, its open tabs close first, then it leaves its database's collection list and
   * that database row is refreshed; the tree shows the removal only after the refresh.
   */
  public void collectionsDropped(List<CollectionNode> nodes) {
    for (CollectionNode node : nodes) {
      closeTabs(node.getParent().getConnection(), node.getDatabaseName(), node.getName());
      node.getParent().getCollections().remove(node);
      refresh(node.getParent());
    }
  }

  public void collectionRenamed(CollectionNode node, String newName) {
    // The model name changes first and the row is then refreshed, so the tree shows the new name.
    node.setName(newName);
    refresh(node);
  }

  public void collectionAdded(DatabaseNode node, String name) {
    // After adding and refreshing, the database is expanded so the new collection is visible.
    node.addCollection(name);
    refresh(node);
    openConnectionsTree.getConnTreeViewer().setExpandedState(node, true);
  }

  public void collectionOperationFailed(String errMsg) {
    MessageDialog.openError(shell, "Collection Operation Failed", errMsg);
  }

  public void indicesDropped(List<IndexNode> nodes) {
    for (IndexNode node : nodes) {
      node.getParent().getIndexes().remove(node);
      refresh(node.getParent());
    }
  }

  public void gridFSBucketAdded(DatabaseNode node, String bucket) {
    // Adds whichever of the bucket's two collections the database doesn't already hold, so a
    // partly present bucket isn't duplicated; for bucket fs this checks fs.chunks, then fs.files.
    for (String name : new String[] { bucket + ".chunks", bucket + ".files" }) {
      if (!node.contains(name))
        node.addCollection(name);
    }
    refresh(node);
    openConnectionsTree.getConnTreeViewer().setExpandedState(node, true);
  }

  public void databaseAdded(ConnectionNode node, String name) {
    // A database that is already listed is not added again; the connection row is refreshed either
    // way.
    if (node.getDatabase(name) == null)
      node.addDatabase(name);
    refresh(node);
  }

  public void databaseAddFailed(String errMsg) {
    MessageDialog.openError(shell, "Add Database Failed", errMsg);
  }

  public void databasesDropped(List<DatabaseNode> nodes) {
    for (DatabaseNode node : nodes) {
      // A null collection name closes every collection tab of the database before its node leaves
      // the connection's list.
      closeTabs(node.getConnection(), node.getName(), null);
      node.getParent().getDatabases().remove(node);
      refresh(node.getParent());
    }
  }

  public void databaseDropFailed(String errMsg) {
    MessageDialog.openError(shell, "Drop Database Failed", errMsg);
  }
}
