/*
 * Shows the manager's saved connections in a list and edits that same list in place. New, Edit and
 * Delete change the list, write it back through the manager and redraw it. Connect, or a
 * double-click, asks the manager to connect to the selected entry while showing progress. The
 * dialog closes only when a Connection comes back, and getConnection then returns it.
 * ConnectionEditDialog edits one entry's name, host and port.
 */
package t3.utils.connman.mongodb;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;

/** Lists the saved connections; the user adds, edits, deletes them and connects to one. */
public class ConnectionManagerDialog extends Dialog {
  private final ConnectionManagerMongo manager;
  /**
   * The manager's list, changed directly; its order matches the rows of the list widget, so a
   * selection index also indexes this list.
   */
  private final List<ConnectionInfo> saved;
  /**
   * Fully qualified because java.util.List is imported for the saved entries.
   */
  private org.eclipse.swt.widgets.List list;
  private Connection connection;

  public ConnectionManagerDialog(Shell parent, ConnectionManagerMongo manager) {
    super(parent);
    this.manager = manager;
    this.saved = manager.getSavedConnections();
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Connection Manager");
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    GridLayoutFactory.fillDefaults().numColumns(2).margins(10, 10).applyTo(area);
    list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
    GridDataFactory.fillDefaults().grab(true, true).hint(360, 200).applyTo(list);
    Composite buttons = new Composite(area, SWT.NONE);
    GridLayoutFactory.fillDefaults().applyTo(buttons);
    GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(buttons);
    addButton(buttons, "&New Connection...", () -> edit(null));
    addButton(buttons, "&Edit...", () -> {
      if (list.getSelectionIndex() >= 0)
        edit(saved.get(list.getSelectionIndex()));
    });
    addButton(buttons, "De&lete", () -> {
      if (list.getSelectionIndex() >= 0) {
        saved.remove(list.getSelectionIndex());
        save();
      }
    });
    // Double-clicking a row fires the default selection, which connects just like the Connect
    // button.
    list.addListener(SWT.DefaultSelection, e -> okPressed());
    fill();
    return area;
  }

  private static void addButton(Composite parent, String text, Runnable action) {
    Button button = new Button(parent, SWT.PUSH);
    button.setText(text);
    GridDataFactory.fillDefaults().applyTo(button);
    button.addListener(SWT.Selection, e -> action.run());
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, "&Connect", true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  private void fill() {
    list.removeAll();
    for (ConnectionInfo info : saved)
      list.add(info.toString());
  }

  /**
   * Writes the whole list back, then redraws it so rows and indexes stay in step.
   */
  private void save() {
    manager.setSavedConnections(saved);
    fill();
  }

  /**
   * Null opens a blank entry and appends the result. A non-null entry is changed in place by the
   * child dialog, so only saving is left. Cancel changes nothing.
   */
  private void edit(ConnectionInfo info) {
    ConnectionEditDialog dialog = new ConnectionEditDialog(getShell(), info);
    if (dialog.open() != OK)
      return;
    if (info == null)
      saved.add(dialog.getResult());
    save();
  }

  /** Connects to the selected connection; a failure shows its message and keeps the dialog. */
  @Override
  protected void okPressed() {
    // With no selection, Connect does nothing and the dialog stays open.
    if (list.getSelectionIndex() < 0)
      return;
    connection = manager.connectWithProgress(saved.get(list.getSelectionIndex()), getShell());
    if (connection != null)
      super.okPressed();
  }

  /**
   * Null after Cancel, or when the last attempt to connect failed.
   */
  public Connection getConnection() {
    return connection;
  }

  /** The name, host and port of one connection. */
  static class ConnectionEditDialog extends Dialog {
    private final ConnectionInfo info;
    private Text name;
    private Text host;
    private Text port;
    private ConnectionInfo result;

    ConnectionEditDialog(Shell parent, ConnectionInfo info) {
      super(parent);
      this.info = info;
    }

    @Override
    protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText(info == null ? "New Connection" : "Edit Connection");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
      Composite area = (Composite) super.createDialogArea(parent);
      GridLayoutFactory.fillDefaults().numColumns(2).margins(10, 10).applyTo(area);
      // A new entry starts with localhost and port 27017, MongoDB's default port.
      name = field(area, "Name:", info == null ? "New Connection" : info.getName());
      host = field(area, "Server:", info == null ? "localhost" : info.getHost());
      port = field(area, "Port:", info == null ? "27017" : String.valueOf(info.getPort()));
      return area;
    }

    private static Text field(Composite parent, String label, String value) {
      new Label(parent, SWT.NONE).setText(label);
      Text text = new Text(parent, SWT.BORDER);
      text.setText(value);
      GridDataFactory.fillDefaults().grab(true, false).hint(240, SWT.DEFAULT).applyTo(text);
      return text;
    }

    @Override
    protected void okPressed() {
      int portNumber;
      try {
        // The port is checked before the other fields, so a bad port is reported first. For
        // example, " 27017 " is trimmed to 27017, while "abc" shows the error and keeps the dialog
        // open.
        portNumber = Integer.parseInt(port.getText().trim());
      } catch (NumberFormatException e) {
        MessageDialog.openError(getShell(), "Invalid Port", "The port must be a number.");
        return;
      }
      if (name.getText().trim().isEmpty() || host.getText().trim().isEmpty()) {
        MessageDialog.openError(getShell(), "Missing Value", "Name and server must not be empty.");
        return;
      }
      // An existing entry is changed in place and also returned, so the caller's list already
      // holds the new values. A new entry gets a fresh random id.
      result = info == null ? new ConnectionInfo(name.getText().trim(), host.getText().trim(),
        portNumber) : info;
      result.setName(name.getText().trim());
      result.setHost(host.getText().trim());
      result.setPort(portNumber);
      super.okPressed();
    }

    ConnectionInfo getResult() {
      return result;
    }
  }
}
