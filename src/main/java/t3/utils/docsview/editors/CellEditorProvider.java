package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;

/** Makes the editor for a value of a given type. */
public interface CellEditorProvider {
  StandaloneEditor createStandaloneEditor(FieldType type, Composite parent);
}
