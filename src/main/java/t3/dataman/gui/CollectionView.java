/*
 * Builds one collection's tab: a grid of query boxes and buttons over a sash holding the documents
 * tree and a controller-made search pane, with a message line below. Run, Enter in any box, or a
 * caller of runQuery turns the boxes into a DocsViewController.Query for the controller's docs
 * view controller, and the callback swaps in the documents found. As SearchPane.Owner it lets the
 * search pane write query, projection and sort back into the boxes and resolve dragged field paths
 * through getDragField. taskId holds the id of the latest find or explain so Cancel can stop it.
 */
package t3.dataman.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.TypeIconTreeLabelProvider;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * The tab of one collection: the find's query, projection, sort, skip and limit, the documents
 * found, and the query builder beside them.
 */
public class CollectionView implements SearchPane.Owner, ConnectionView {
  private final DatabaseController controller;
  private final AppWindow appWindow;
  private final Connection connection;
  private final String database;
  private final String collection;
  private final Composite control;
  private final Text query;
  private final Text fields;
  private final Text sort;
  private final Text skip;
  private final Text limit;
  private final Label message;
  private final SashForm sash;
  private final TreeViewer results;
  private final SearchPane searchPane;
  private final DBValueConverter converter;
  private final DocsTableViewComparator comparator;
  /**
   * Replaced wholesale by each successful find; the tree's input is set to the same list each
   * time.
   */
  private List<Document> documents = new ArrayList<>();
  /** The field of the row being dragged. */
  private Field dragged;
  /**
   * Stays -1 until the first find or explain; cancel does nothing while it is negative.
   */
  private int taskId = -1;

  public CollectionView(Composite parent, DatabaseController controller, AppWindow appWindow,
    Connection connection, String database, String collection) {
    this.controller = controller;
    this.appWindow = appWindow;
    this.connection = connection;
    this.database = database;
    this.collection = collection;
    this.converter = controller.createDBValueConverter();
    this.comparator = controller.createColComparator();
    control = new Composite(parent, SWT.NONE);
    // Eleven columns lay the boxes out in rows: query label plus a box spanning 10 fill row one,
    // projection fills row two, and sort (1+3), skip (1+1), limit (1+1) and the three buttons make
    // 11 on row three.
    GridLayoutFactory.fillDefaults().margins(4, 4).numColumns(11).applyTo(control);
    query = field("Query:", "{}", 10);
    fields = field("Projection:", "{}", 10);
    sort = field("Sort:", "{}", 3);
    skip = field("Skip:", "0", 1);
    limit = field("Limit:", "50", 1);
    button("Run", this::runQuery);
    button("Explain", this::explain);
    button("Cancel", this::cancel);
    sash = new SashForm(control, SWT.HORIZONTAL);
    GridDataFactory.fillDefaults().grab(true, true).span(11, 1).applyTo(sash);
    results = new TreeViewer(sash, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
    results.getTree().setHeaderVisible(true);
    String[] titles = { "Key", "Value", "Type" };
    for (int i = 0; i < titles.length; i++) {
      TreeViewerColumn column = new TreeViewerColumn(results, SWT.NONE);
      column.getColumn().setText(titles[i]);
      // The Value column starts 300 wide and Key and Type 180.
      column.getColumn().setWidth(i == 1 ? 300 : 180);
      // Copied into an effectively final local so each header's listener sorts by its own column
      // index.
      int index = i;
      column.getColumn().addListener(SWT.Selection, e -> sortBy(index));
    }
    results.setContentProvider(new ITreeContentProvider() {
      @Override
      public Object[] getElements(Object input) {
        // The input is the documents list, so each document becomes a top-level row.
        return ((List<?>) input).toArray();
      }

      @Override
      public Object[] getChildren(Object element) {
        // Only ObjectField elements expand; every other element is a leaf.
        return element instanceof ObjectField ? ((ObjectField) element).getFields().toArray()
          : new Object[0];
      }

      @Override
      public Object getParent(Object element) {
        return element instanceof Field ? ((Field) element).getParent() : null;
      }

      @Override
      public boolean hasChildren(Object element) {
        // Delegates to getChildren, so an object with no fields shows no expander.
        return getChildren(element).length > 0;
      }
    });
    results.setLabelProvider(new TypeIconTreeLabelProvider(converter));
    // Starts on the empty list until the first find returns.
    results.setInput(documents);
    addDragSource();
    MenuManager menu = new MenuManager();
    menu.add(new Action("Go to Referenced Document") {
      @Override
      public void run() {
        followDbRef();
      }
    });
    results.getTree().setMenu(menu.createContextMenu(results.getTree()));
    // The search pane is created inside the sash, beside the results, with this view as its owner.
    searchPane = controller.createSearchPane(sash, this);
    // Results to search pane width ratio is 3:2.
    sash.setWeights(3, 2);
    message = new Label(control, SWT.WRAP);
    GridDataFactory.fillDefaults().grab(true, false).span(11, 1).applyTo(message);
    // The controller is told once at creation and again on every later activation of this tab's
    // composite.
    control.addListener(SWT.Activate, e -> controller.collectionViewGotFocus());
    controller.collectionViewGotFocus();
  }

  private Text field(String label, String value, int span) {
    new Label(control, SWT.NONE).setText(label);
    Text text = new Text(control, SWT.BORDER);
    text.setText(value);
    // Boxes spanning several columns grab extra width with a 200 width hint; skip and limit stay
    // at 50.
    GridDataFactory.fillDefaults().grab(span > 1, false).span(span, 1).hint(span > 1 ? 200 : 50,
      SWT.DEFAULT).applyTo(text);
    // DefaultSelection fires on Enter, so pressing Enter in any box runs the query.
    text.addListener(SWT.DefaultSelection, e -> runQuery());
    return text;
  }

  private void button(String text, Runnable action) {
    Button button = new Button(control, SWT.PUSH);
    button.setText(text);
    button.addListener(SWT.Selection, e -> action.run());
  }

  /**
   * A dragged row carries its field's path (a document's own name for a document row), and its
   * field is kept for the drop.
   */
  private void addDragSource() {
    DragSource source = new DragSource(results.getTree(), DND.DROP_COPY | DND.DROP_MOVE);
    source.setTransfer(new Transfer[] { TextTransfer.getInstance() });
    source.addDragListener(new DragSourceAdapter() {
      @Override
      public void dragSetData(DragSourceEvent event) {
        // Only the first selected row is dragged; a selection that is not a Field sends an empty
        // string and clears dragged.
        Object selected = results.getStructuredSelection().getFirstElement();
        dragged = selected instanceof Field ? (Field) selected : null;
        event.data = dragged != null ? dragged.getPathName() : "";
      }
    });
  }

  public Control getControl() {
    return control;
  }

  @Override
  public Connection getConnection() {
    return connection;
  }

  public String getDatabase() {
    return database;
  }

  public String getCollection() {
    return collection;
  }

  public TreeViewer getResults() {
    return results;
  }

  public SearchPane getSearchPane() {
    return searchPane;
  }

  public String getMessage() {
    return message.getText();
  }

  public int getTaskId() {
    return taskId;
  }

  public void showSearchPane() {
    sash.setMaximizedControl(null);
  }

  @Override
  public void hideSearchPane() {
    sash.setMaximizedControl(results.getControl());
  }

  @Override
  public Field getDragField(String path) {
    // Tries three ways in order: the field cached at drag start if its path still matches, then a
    // document whose own name equals the path, then a walk of each document by dot-separated
    // parts. For a.b the walk takes field a, then its field b, and the first document where it
    // ends on a field wins; reaching a non-object field gives null for that document.
    if (dragged != null && dragged.getPathName().equals(path))
      return dragged;
    for (Document doc : documents) {
      if (doc.getName().equals(path))
        return doc;
    }
    for (Document doc : documents) {
      Field field = doc;
      // The dot is escaped because split takes a regular expression.
      for (String part : path.split("\\.")) {
        field = field instanceof ObjectField ? ((ObjectField) field).getField(part) : null;
      }
      if (field != null)
        return field;
    }
    return null;
  }

  @Override
  public DBValueConverter getDBValueConverter() {
    return converter;
  }

  @Override
  public CellEditorProvider getCellEditorProvider() {
    return controller.getCellEditorProvider();
  }

  @Override
  public void setQueryBase(String json) {
    query.setText(json);
  }

  @Override
  public void setQueryFields(String json) {
    fields.setText(json);
  }

  @Override
  public void setQuerySort(String json) {
    sort.setText(json);
  }

  private DocsViewController.Query currentQuery() {
    DocsViewController.Query q = new DocsViewController.Query();
    q.query = query.getText();
    q.fields = fields.getText();
    q.sort = sort.getText();
    // Skip and limit are read leniently through parseInt, so bad input becomes 0 rather than an
    // error.
    q.skip = parseInt(skip.getText());
    q.limit = parseInt(limit.getText());
    return q;
  }

  private static int parseInt(String text) {
    try {
      // Surrounding spaces are trimmed, so " 20 " gives 20; text such as ten or a blank box throws
      // NumberFormatException and yields 0.
      return Integer.parseInt(text.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  @Override
  public void runQuery() {
    message.setText("Running...");
    // find returns the task id that cancel later uses; the query is read from the boxes at this
    // moment.
    taskId = controller.getDocsViewController().find(connection, database, collection,
      currentQuery(), new DocsViewController.Callback<List<Document>>() {
        @Override
        public void done(int id, List<Document> found) {
          // The tab may have closed before the result arrives, and its disposed widgets must not
          // be touched then.
          if (control.isDisposed())
            return;
          documents = found;
          results.setInput(documents);
          // The search pane's drag is enabled only when the find returned at least one document.
          searchPane.enableDrag(!found.isEmpty());
          message.setText(found.size() + " document(s)");
        }

        @Override
        public void failed(int id, String errMsg) {
          if (!control.isDisposed())
            message.setText(errMsg);
        }
      });
  }

  private void explain() {
    message.setText("Explaining...");
    taskId = controller.getDocsViewController().explain(connection, database, collection,
      currentQuery(), new DocsViewController.Callback<QueryResult>() {
        @Override
        public void done(int id, QueryResult result) {
          message.setText("");
          controller.showExplainResult(result);
        }

        @Override
        public void failed(int id, String errMsg) {
          if (!control.isDisposed())
            message.setText(errMsg);
        }
      });
  }

  private void cancel() {
    // Only the latest task is cancelled, since each find or explain overwrites taskId.
    if (taskId >= 0)
      controller.cancelTask(taskId);
  }

  private void sortBy(int column) {
    // The same comparator is set to the clicked column and reinstalled, then refresh re-sorts the
    // rows.
    comparator.setColumn(column);
    results.setComparator(comparator);
    results.refresh();
  }

  /** Opens the referenced collection's tab with its document's query run. */
  private void followDbRef() {
    Object selected = results.getStructuredSelection().getFirstElement();
    // Only a selected Field of type DBREF is followed; other rows or an empty selection are
    // ignored.
    if (!(selected instanceof Field) || ((Field) selected).getType() != FieldType.DBREF)
      return;
    Triple<Object, String, String> ref = controller.getDbRef((Field) selected);
    // The ref's database falls back to this tab's database when it is null or empty, so a ref
    // naming only collection orders opens orders in the current database.
    String refDatabase = ref.second == null || ref.second.isEmpty() ? database : ref.second;
    // The query matches the referenced id, written with this view's JSON serializer, and the new
    // tab opens on the same connection.
    appWindow.openCollectionTab(connection, refDatabase, ref.third, "{_id: " + converter
      .getJsonSerializer().serialize(ref.first).text + "}");
  }
}
