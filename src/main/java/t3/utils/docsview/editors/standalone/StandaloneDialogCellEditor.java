/*
 * Keeps a value that is chosen in a dialog rather than typed: the read-only text shows it through
 * the format function and the "..." button hands the current value to the dialog function. A
 * non-null answer from the dialog becomes the new value through setValue, which rewrites the text
 * and so fires the text's modify listeners.
 */
package t3.utils.docsview.editors.standalone;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A value picked in a dialog (the "..." button), shown read-only as text. Listeners hear of each
 * new value.
 */
public class StandaloneDialogCellEditor extends StandaloneEditor {
  private final Text text;
  private final Function<Object, String> format;
  private Object value;

  public StandaloneDialogCellEditor(Composite parent, Function<Object, String> format,
    UnaryOperator<Object> dialog) {
    super(parent);
    this.format = format;
    // Two columns: the text grabs the spare width and the button keeps its own size.
    GridLayoutFactory.fillDefaults().numColumns(2).spacing(2, 0).applyTo(control);
    text = new Text(control, SWT.BORDER | SWT.READ_ONLY);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(text);
    Button button = new Button(control, SWT.PUSH);
    button.setText("...");
    button.addListener(SWT.Selection, e -> {
      // The dialog gets the current value, which may be null; a null answer is taken as no choice
      // and leaves the value as it was.
      Object picked = dialog.apply(value);
      if (picked != null)
        setValue(picked);
    });
  }

  /** Shows the value; the text's modify event tells the listeners. */
  @Override
  public void setValue(Object value) {
    this.value = value;
    // A null value shows as empty text and is never passed to the format function.
    text.setText(value == null ? "" : format.apply(value));
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public Text getText() {
    return text;
  }

  public void addValueModifiedListener(ModifyListener listener) {
    // The listeners are the text's own modify listeners, so they run on every setValue call,
    // including one made directly rather than from the button.
    text.addModifyListener(listener);
  }

}
