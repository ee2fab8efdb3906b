/*
 * A JFace dialog whose content comes from a caller's rows consumer, which runs in createDialogArea
 * when open() builds the dialog. Each row builder adds a label and a control to a two-column grid
 * and returns the control. The caller keeps that control to read it in its onOk check. The
 * builders use area, which is set only in createDialogArea, so they may be called only from the
 * rows consumer.
 */
package t3.dataman.gui.collection;

import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog of labelled fields, built row by row once it is created; OK closes it only when the
 * check set with onOk passes.
 */
public class FormDialog extends Dialog {
  private final String title;
  private final java.util.function.Consumer<FormDialog> rows;
  private Composite area;
  /**
   * The default check lets OK close the dialog when the caller sets none.
   */
  private BooleanSupplier onOk = () -> true;

  public FormDialog(Shell parent, String title, java.util.function.Consumer<FormDialog> rows) {
    super(parent);
    this.title = title;
    this.rows = rows;
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(title);
  }

  @Override
  protected boolean isResizable() {
    return true;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    area = (Composite) super.createDialogArea(parent);
    GridLayoutFactory.fillDefaults().numColumns(2).margins(10, 10).applyTo(area);
    rows.accept(this);
    return area;
  }

  public Text text(String label, String value, boolean multiLine) {
    new Label(area, SWT.NONE).setText(label);
    Text text = new Text(area, SWT.BORDER | (multiLine ? SWT.MULTI | SWT.V_SCROLL | SWT.WRAP : 0));
    text.setText(value);
    // The width hint is 360; multi-line fields also get 80 pixels of height and grow with the
    // dialog.
    GridDataFactory.fillDefaults().grab(true, multiLine).hint(360, multiLine ? 80 : SWT.DEFAULT)
      .applyTo(text);
    return text;
  }

  public Button check(String label, boolean value) {
    // An empty label fills the first column, so the checkbox lines up under the other controls.
    new Label(area, SWT.NONE);
    Button button = new Button(area, SWT.CHECK);
    button.setText(label);
    button.setSelection(value);
    return button;
  }

  public Combo combo(String label, String value, String... items) {
    new Label(area, SWT.NONE).setText(label);
    Combo combo = new Combo(area, SWT.READ_ONLY);
    combo.setItems(items);
    combo.setText(value);
    return combo;
  }

  public void note(String text) {
    Label label = new Label(area, SWT.WRAP);
    label.setText(text);
    // Spans both columns, so the note takes a whole row and later label and control pairs stay
    // aligned.
    GridDataFactory.fillDefaults().span(2, 1).applyTo(label);
  }

  public void onOk(BooleanSupplier check) {
    onOk = check;
  }

  @Override
  protected void okPressed() {
    // A failing check leaves the dialog open, with its widgets alive for another try.
    if (onOk.getAsBoolean())
      super.okPressed();
  }
}
