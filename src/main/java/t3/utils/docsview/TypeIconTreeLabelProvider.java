/*
 * Gives the label text and icon of each cell in a documents tree. Column 0 shows the field name,
 * with a document's _id value after it, and the only icon. Column 1 shows the value: an element or
 * field count for arrays and objects, plain text for strings, and the converter's JSON text for
 * every other type. Column 2 shows the type name, or "Document" for a document row.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.DBValueConverter;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.gui.ImageSource;

/** The Key, Value and Type columns of a documents tree, with an icon for each field's type. */
public class TypeIconTreeLabelProvider extends LabelProvider implements ITableLabelProvider {
  private final DBValueConverter converter;

  public TypeIconTreeLabelProvider(DBValueConverter converter) {
    this.converter = converter;
  }

  /** The icon of a type (a placeholder image for now). */
  public static Image getImage(FieldType type) {
    // The type is not read, so every type gets this same image.
    return ImageSource.getImage("/t3/utils/fc/16x16/field_type.png");
  }

  @Override
  public Image getColumnImage(Object element, int columnIndex) {
    // Only the key column has an icon; every other column, and any element that is not a Field,
    // gets none.
    return columnIndex == 0 && element instanceof Field ? getImage(((Field) element).getType())
      : null;
  }

  @Override
  public String getColumnText(Object element, int columnIndex) {
    if (!(element instanceof Field))
      return String.valueOf(element);
    Field field = (Field) element;
    switch (columnIndex) {
      case 0:
        if (field instanceof Document && ((Document) field).getIdField() != null)
          return field.getName() + " " + valueText(((Document) field).getIdField());
        return field.getName();
      case 1:
        return valueText(field);
      default:
        return field instanceof Document ? "Document" : field.getType().toString();
    }
  }

  private String valueText(Field field) {
    if (field instanceof ObjectField) {
      int n = ((ObjectField) field).getNumChildren();
      // Containers show only their child count, for example "[ 3 elements ]" for an array and "{ 2
      // fields }" for any other object field.
      return field.getType() == FieldType.ARRAY ? "[ " + n + " elements ]" : "{ " + n + " fields }";
    }
    if (field.getType() == FieldType.STRING)
      return String.valueOf(field.getValue());
    return converter.getJsonSerializer().serialize(field.getValue()).text;
  }
}
