/*
 * Edits a value as typed text: setValue shows it through the format function and getValue parses
 * the current text each time it is called. Whether a bad text gives null or an exception rests on
 * the parse function passed in.
 */
package t3.utils.docsview.editors.standalone;

import java.util.function.Function;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** A value typed as text: the text is shown by one function and read back by another. */
public class StandaloneTextCellEditor extends StandaloneEditor {
  private final Text text;
  private final Function<Object, String> format;
  private final Function<String, Object> parse;

  public StandaloneTextCellEditor(Composite parent, Function<Object, String> format,
    Function<String, Object> parse) {
    super(parent);
    this.format = format;
    this.parse = parse;
    GridLayoutFactory.fillDefaults().applyTo(control);
    text = new Text(control, SWT.BORDER);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(text);
  }

  @Override
  public void setValue(Object value) {
    // A null value shows as empty text without calling the format function.
    text.setText(value == null ? "" : format.apply(value));
  }

  @Override
  public Object getValue() {
    // Nothing is cached: each call parses whatever the text holds at that moment.
    return parse.apply(text.getText());
  }

  @Override
  public Text getText() {
    return text;
  }
}
