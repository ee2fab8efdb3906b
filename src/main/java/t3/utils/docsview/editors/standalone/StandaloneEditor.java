package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** An editor of one typed value, placed in a composite outside any table. */
public abstract class StandaloneEditor {
  protected final Composite control;

  protected StandaloneEditor(Composite parent) {
    control = new Composite(parent, 0);
  }

  public abstract void setValue(Object value);

  /** The value typed, or null when the text is not a value of the editor's type. */
  public abstract Object getValue();

  public abstract Text getText();

  public void setFocus() {
    getText().setFocus();
  }

  public void dispose() {
    control.dispose();
  }

  public void setLayoutData(Object layoutData) {
    control.setLayoutData(layoutData);
  }
}
