package t3.dataman.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Field;

/** The query builder beside a collection view; its owner is the view. */
public abstract class SearchPane extends Composite {

  /** The view a search pane builds queries for. */
  public interface Owner {
    void hideSearchPane();

    /** The field of the shown documents at a dragged path, or null when there is none. */
    Field getDragField(String path);

    DBValueConverter getDBValueConverter();

    CellEditorProvider getCellEditorProvider();

    void setQueryBase(String json);

    void setQueryFields(String json);

    void setQuerySort(String json);

    void runQuery();
  }

  protected final Owner owner;
  /** Whether fields can be dragged here from the owner's documents. */
  protected boolean isDragEnabled = false;

  public SearchPane(Composite parent, Owner owner) {
    super(parent, SWT.NONE);
    this.owner = owner;
  }

  public void enableDrag(boolean isEnabled) {
    isDragEnabled = isEnabled;
  }

  public abstract Owner getOwner();
}
