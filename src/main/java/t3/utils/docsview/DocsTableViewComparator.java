package t3.utils.docsview;

import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Sorts the rows of a documents tree by one column (0 key, 1 value, 2 type); choosing the same
 * column again turns the order round. A document row sorts by its _id.
 */
public abstract class DocsTableViewComparator extends ViewerComparator {
  private int column = -1;
  private int direction = 1;

  public void setColumn(int column) {
    direction = column == this.column ? -direction : 1;
    this.column = column;
  }

  public int getColumn() {
    return column;
  }

  public int getDirection() {
    return direction;
  }

  @Override
  public int compare(Viewer viewer, Object e1, Object e2) {
    if (column < 0 || !(e1 instanceof Field) || !(e2 instanceof Field))
      return 0;
    Field f1 = sortField((Field) e1);
    Field f2 = sortField((Field) e2);
    int result;
    if (column == 0)
      result = f1.getName().compareTo(f2.getName());
    else if (column == 2)
      result = f1.getType().toString().compareTo(f2.getType().toString());
    else
      result = compareValues(value(f1), value(f2));
    return direction * result;
  }

  private static Field sortField(Field field) {
    Field id = field instanceof Document ? ((Document) field).getIdField() : null;
    return id == null ? field : id;
  }

  private static Object value(Field field) {
    if (!(field instanceof ObjectField))
      return field.getValue();
    return field.getType() == FieldType.ARRAY ? ((ObjectField) field).getFields() : Map.of();
  }

  /** Orders two values of the database. */
  protected abstract int compareValues(Object v1, Object v2);
}
