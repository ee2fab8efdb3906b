/*
 * Shows one GridFS bucket as a paged, sortable table with a search row and a row of file actions.
 * Every listing and file action is handed to the DatabaseController together with this view. As
 * the callbacks object, the view then gets the results back. filesRetrieved replaces the page and
 * the table rows, operationDone reports a message and lists again, and operationFailed reports an
 * error. reload builds the query fresh each time from the search combo and text, the From and
 * Limit fields and the current sort. Table row i always shows files.get(i), and the actions rely
 * on that to find the selected files.
 */
package t3.dataman.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.collection.FormDialog;
import t3.utils.connman.Connection;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.mongodb.MongoConverter;

/** The tab of one GridFS bucket: its files a page at a time, searched, sorted and worked on. */
public class GridFsView implements GridFsViewControllerCallbacks, ConnectionView {
  /** The search kinds, in the order of the search combo. */
  public static final String[] SEARCHES = { "Name contains", "Id", "Uploaded after",
    "Uploaded before", "Larger than (bytes)", "Smaller than (bytes)", "Content type contains",
    "MD5" };
  /**
   * Sort field of each table column, in the same order as the titles in the constructor. Column i
   * sorts by COLUMNS[i], so the two arrays must keep the same length and order.
   */
  private static final GridFsField[] COLUMNS = { GridFsField.NAME, GridFsField.SIZE,
    GridFsField.CONTENT_TYPE, GridFsField.UPLOAD_DATE, GridFsField.MD5, GridFsField.ID,
    GridFsField.METADATA };

  private final DatabaseController controller;
  private final Connection connection;
  private final String database;
  private final String bucket;
  private final Composite control;
  private final Combo searchKind;
  private final Text searchText;
  private final Text from;
  private final Text limit;
  private final Table table;
  private final Label status;
  /**
   * The page last listed, in table row order; filesRetrieved replaces it as a whole and nothing
   * edits it in place.
   */
  private List<GridFsFile> files = new ArrayList<>();
  /**
   * Count of all files the search matched, as reported with the last page; page stops moving
   * forward at it.
   */
  private long total;
  /** What the last finished job did, shown before the count of the listing that follows it. */
  private String done = "";
  private GridFsField sortField = GridFsField.NAME;
  /**
   * Either 1 or -1, passed with sortField on each reload.
   */
  private int sortOrder = 1;

  public GridFsView(Composite parent, DatabaseController controller, Connection connection,
    String database, String bucket) {
    this.controller = controller;
    this.connection = connection;
    this.database = database;
    this.bucket = bucket;
    control = new Composite(parent, SWT.NONE);
    // Nine columns hold the nine widgets of the search row; the actions row, table and status each
    // span all nine, so each gets a row of its own.
    GridLayoutFactory.fillDefaults().margins(4, 4).numColumns(9).applyTo(control);
    searchKind = new Combo(control, SWT.READ_ONLY);
    searchKind.setItems(SEARCHES);
    searchKind.select(0);
    searchText = new Text(control, SWT.BORDER);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(searchText);
    // Pressing Enter in the search text runs the search, the same as the Search button.
    searchText.addListener(SWT.DefaultSelection, e -> reload());
    button(control, "Search", this::reload);
    new Label(control, SWT.NONE).setText("From:");
    from = new Text(control, SWT.BORDER);
    from.setText("0");
    new Label(control, SWT.NONE).setText("Limit:");
    limit = new Text(control, SWT.BORDER);
    limit.setText("50");
    button(control, "<", () -> page(-1));
    button(control, ">", () -> page(1));
    Composite actions = new Composite(control, SWT.NONE);
    GridDataFactory.fillDefaults().span(9, 1).applyTo(actions);
    // Eight columns put all eight action buttons on one row.
    GridLayoutFactory.fillDefaults().numColumns(8).applyTo(actions);
    button(actions, "Add Files...", this::addFiles);
    button(actions, "Save To Folder...", this::saveToFolder);
    button(actions, "Remove", this::remove);
    button(actions, "Rename...", this::rename);
    button(actions, "Open", () -> selected().forEach(f -> controller.openFile(connection, database,
      bucket, this, f)));
    button(actions, "Edit Metadata...", this::editMetadata);
    button(actions, "Change Content Type...", this::changeContentType);
    button(actions, "Cancel", () -> controller.cancelGridFSOperation(this));
    // MULTI lets several files be saved, removed or opened at once; rename, metadata and content
    // type act only on the first selected file.
    table = new Table(control, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
    table.setHeaderVisible(true);
    GridDataFactory.fillDefaults().grab(true, true).span(9, 1).applyTo(table);
    String[] titles = { "Name", "Size", "Content Type", "Upload Date", "MD5", "Id", "Metadata" };
    for (int i = 0; i < titles.length; i++) {
      TableColumn column = new TableColumn(table, SWT.NONE);
      column.setText(titles[i]);
      column.setWidth(120);
      // Copied into a local so each listener keeps its own column's field.
      GridFsField field = COLUMNS[i];
      column.addListener(SWT.Selection, e -> sortBy(field));
    }
    status = new Label(control, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, false).span(9, 1).applyTo(status);
    // The first page is requested as soon as the tab is built.
    reload();
  }

  private static void button(Composite parent, String text, Runnable action) {
    Button button = new Button(parent, SWT.PUSH);
    button.setText(text);
    button.addListener(SWT.Selection, e -> action.run());
  }

  public Control getControl() {
    return control;
  }

  @Override
  public Connection getConnection() {
    return connection;
  }

  public List<GridFsFile> getFiles() {
    return files;
  }

  public long getTotal() {
    return total;
  }

  public String getStatus() {
    return status.getText();
  }

  public Table getTable() {
    return table;
  }

  /** Sets the search (an index of SEARCHES and its text) and runs it. */
  public void search(int kind, String text) {
    searchKind.select(kind);
    searchText.setText(text);
    reload();
  }

  public void setPage(int first, int size) {
    from.setText(String.valueOf(first));
    limit.setText(String.valueOf(size));
    reload();
  }

  /**
   * Surrounding spaces are trimmed, so " 20 " gives 20; blank, non-numeric or out-of-int-range
   * text such as "abc" gives the fallback.
   */
  private static int parseInt(Text text, int fallback) {
    try {
      return Integer.parseInt(text.getText().trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private void page(int direction) {
    // Size is at least 1, so a Limit of 0 or below can't leave the page where it is; setPage then
    // writes this size back into the Limit field.
    int size = Math.max(1, parseInt(limit, 50));
    int first = Math.max(0, parseInt(from, 0) + direction * size);
    // Forward stops once the next start would reach the total: with From 100, Limit 50 and 120
    // files, 150 is not below 120, so nothing happens. Backward always reloads, clamped at 0, so
    // From 20 with Limit 50 goes to 0.
    if (first < total || direction < 0)
      setPage(first, size);
  }

  /** Clicking the sorted column again reverses the order. */
  public void sortBy(GridFsField field) {
    // Another column starts again at 1, while the same column flips: clicking NAME while sorted by
    // NAME at 1 gives -1, and again gives 1.
    sortOrder = field == sortField ? -sortOrder : 1;
    sortField = field;
    reload();
  }

  /** Lists the page of files the search finds. */
  public void reload() {
    int first = parseInt(from, 0);
    int size = parseInt(limit, 50);
    String text = searchText.getText();
    // Cases follow the SEARCHES indexes; default takes 0 (Name contains) and also -1 when nothing
    // is selected.
    switch (searchKind.getSelectionIndex()) {
      case 1:
        controller.retrieveFilesById(connection, database, bucket, this, text, first, size,
          sortField, sortOrder);
        break;
      case 2:
      case 3:
        // Indexes 2 and 3 share one query; the flag is true for Uploaded after and false for
        // Uploaded before.
        controller.retrieveFilesByDate(connection, database, bucket, this, text, searchKind
          .getSelectionIndex() == 2, first, size, sortField, sortOrder);
        break;
      case 4:
      case 5:
        // Likewise, the flag is true for Larger than and false for Smaller than.
        controller.retrieveFilesBySize(connection, database, bucket, this, text, searchKind
          .getSelectionIndex() == 4, first, size, sortField, sortOrder);
        break;
      case 6:
        controller.retrieveFilesByType(connection, database, bucket, this, text, first, size,
          sortField, sortOrder);
        break;
      case 7:
        controller.retrieveFilesByMD5(connection, database, bucket, this, text, first, size,
          sortField, sortOrder);
        break;
      default:
        controller.retrieveFilesByName(connection, database, bucket, this, text, first, size,
          sortField, sortOrder);
    }
  }

  /**
   * Maps selected row indexes to files, relying on files matching the rows; the list is empty when
   * nothing is selected.
   */
  private List<GridFsFile> selected() {
    List<GridFsFile> selection = new ArrayList<>();
    for (int index : table.getSelectionIndices())
      selection.add(files.get(index));
    return selection;
  }

  private void addFiles() {
    FileDialog dialog = new FileDialog(control.getShell(), SWT.OPEN | SWT.MULTI);
    // A cancelled dialog returns null, and nothing is added.
    if (dialog.open() == null)
      return;
    List<File> chosen = new ArrayList<>();
    for (String name : dialog.getFileNames())
      chosen.add(new File(dialog.getFilterPath(), name));
    // Array slots let the rows callback hand its checkboxes to the OK check. They are read in
    // onOk, before FormDialog closes and disposes them.
    Button[] options = new Button[2];
    FormDialog form = new FormDialog(control.getShell(), "Add Files", f -> {
      options[0] = f.check("Keep the path in the file name", false);
      options[1] = f.check("Replace a file of the same name", false);
      f.onOk(() -> {
        controller.addFiles(connection, database, bucket, this, chosen, options[0].getSelection(),
          options[1].getSelection());
        // Returning true lets the form close at once; from here the upload belongs to the
        // controller.
        return true;
      });
    });
    form.open();
  }

  private void saveToFolder() {
    // Nothing happens without a selection, not even the folder dialog.
    if (selected().isEmpty())
      return;
    String dir = new DirectoryDialog(control.getShell()).open();
    if (dir != null)
      controller.writeOutFiles(connection, database, bucket, this, selected(), dir);
  }

  private void remove() {
    // The count in the question is the number of selected rows; nothing is removed unless the user
    // confirms.
    if (!selected().isEmpty() && MessageDialog.openConfirm(control.getShell(), "Remove Files",
      "Remove " + selected().size() + " file(s)? This cannot be undone."))
      controller.removeFiles(connection, database, bucket, this, selected());
  }

  private String ask(String title, String value) {
    // A null validator lets any text through; the title doubles as the message.
    InputDialog dialog = new InputDialog(control.getShell(), title, title, value, null);
    // null means the user cancelled, and callers treat that as no change.
    return dialog.open() == Window.OK ? dialog.getValue() : null;
  }

  private void rename() {
    if (selected().isEmpty())
      return;
    // Only the first selected file is renamed, starting from its current name.
    String name = ask("Rename", selected().get(0).getName());
    if (name != null)
      controller.renameFile(connection, database, bucket, this, selected().get(0), name);
  }

  private void editMetadata() {
    if (selected().isEmpty())
      return;
    // Starts from the current metadata text; the JSON is passed on as typed, with no check here.
    String json = ask("Metadata (JSON)", selected().get(0).getMetadata());
    if (json != null)
      controller.updateMetaData(connection, database, bucket, this, selected().get(0), json);
  }

  private void changeContentType() {
    if (selected().isEmpty())
      return;
    String type = ask("Content Type", selected().get(0).getContentType());
    if (type != null)
      controller.changeContentType(connection, database, bucket, this, selected().get(0), type);
  }

  @Override
  public void filesRetrieved(List<GridFsFile> page, long total) {
    // A result that arrives after the tab's widgets are disposed is dropped instead of touching
    // them.
    if (table.isDisposed())
      return;
    this.files = page;
    this.total = total;
    table.removeAll();
    for (GridFsFile file : page) {
      TableItem item = new TableItem(table, SWT.NONE);
      // String.valueOf turns a null content type, MD5 or id into the text "null"; a missing upload
      // date shows as empty.
      item.setText(new String[] { file.getName(), String.valueOf(file.getSize()), String.valueOf(
        file.getContentType()), file.getUploadDate() == null ? "" : MongoConverter.formatDate(file
          .getUploadDate()), String.valueOf(file.getMd5()), String.valueOf(file.getId()), file
            .getMetadata() });
    }
    // The last operation's message leads the count: with done "Saved; ", 48 files and a total of
    // 120, this reads "Saved; 48 of 120 file(s)".
    status.setText(done + page.size() + " of " + total + " file(s)");
    // Cleared so the message leads only the one listing that follows it.
    done = "";
  }

  @Override
  public void operationDone(String message) {
    if (table.isDisposed())
      return;
    status.setText(message);
    // The message shows now and is kept as a prefix. reload then lists the bucket again so the
    // table shows the change, and filesRetrieved joins the message and the count.
    done = message + "; ";
    reload();
  }

  @Override
  public void operationFailed(String errMsg) {
    if (table.isDisposed())
      return;
    // There is no reload on failure: the table keeps its page, and the message also opens a modal
    // error dialog.
    status.setText(errMsg);
    MessageDialog.openError(control.getShell(), "GridFS", errMsg);
  }
}
