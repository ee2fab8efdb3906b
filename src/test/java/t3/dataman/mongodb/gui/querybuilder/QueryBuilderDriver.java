package t3.dataman.mongodb.gui.querybuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;

import t3.dataman.gui.SearchPane;

/** Works the query builder as a user does: double-clicks its targets and fills in the rows. */
public class QueryBuilderDriver {
  final SearchPaneMongo pane;

  public QueryBuilderDriver(SearchPane pane) {
    this.pane = (SearchPaneMongo) pane;
  }

  private static void doubleClick(Label target) {
    target.notifyListeners(SWT.MouseDoubleClick, new Event());
  }

  static void select(Combo combo, String item) {
    combo.select(combo.indexOf(item));
    combo.notifyListeners(SWT.Selection, new Event());
  }

  /** Presses a button of the operator bar: "$or", "$and" or an indent shift. */
  public void bar(String text) {
    for (Control child : pane.logicalOpsContainer.getChildren()) {
      if (((Button) child).getText().equals(text)) {
        child.notifyListeners(SWT.Selection, new Event());
        return;
      }
    }
  }

  /** A criteria row; a value that is a number is typed as a Number. */
  public SearchCriteriaPanel criteria(String name, String value) {
    doubleClick(pane.searchCriteriaTargetInstr);
    SearchCriteriaPanel panel = (SearchCriteriaPanel) pane.searchItemPanels.get(
      pane.searchItemPanels.size() - 1);
    panel.searchField.setText(name);
    if (value.matches("[\\d.]+"))
      type(panel, "Number");
    panel.editor.getText().setText(value);
    return panel;
  }

  /** Drags the tree's selected row onto the criteria target, as SWT's drag and drop does. */
  public SearchCriteriaPanel dragCriteria(Tree tree) throws ReflectiveOperationException {
    Event drag = textEvent();
    ((DragSource) tree.getData(DND.DRAG_SOURCE_KEY)).notifyListeners(DND.DragSetData, drag);
    Event drop = textEvent();
    drop.data = drag.data;
    ((DropTarget) pane.searchCriteriaTargetInstr.getParent().getData(DND.DROP_TARGET_KEY))
      .notifyListeners(DND.Drop, drop);
    return (SearchCriteriaPanel) pane.searchItemPanels.get(pane.searchItemPanels.size() - 1);
  }

  /** An event of SWT's own drag and drop class, with text as its data type. */
  private static Event textEvent() throws ReflectiveOperationException {
    Class<?> type = Class.forName("org.eclipse.swt.dnd.DNDEvent");
    Constructor<?> create = type.getDeclaredConstructor();
    create.setAccessible(true);
    Event event = (Event) create.newInstance();
    Field dataType = type.getDeclaredField("dataType");
    dataType.setAccessible(true);
    dataType.set(event, TextTransfer.getInstance().getSupportedTypes()[0]);
    return event;
  }

  static void type(SearchCriteriaPanel panel, String type) {
    for (MenuItem item : panel.typesPopup.getItems()) {
      if (item.getText().equals(type))
        item.notifyListeners(SWT.Selection, new Event());
    }
  }

  public ProjectionPanel projection(String name) {
    doubleClick(pane.projectionTargetInstr);
    ProjectionPanel panel = pane.projectionPanels.get(pane.projectionPanels.size() - 1);
    panel.projectionField.setText(name);
    return panel;
  }

  public SortPanel sort(String name, boolean ascending) {
    doubleClick(pane.sortTargetInstr);
    SortPanel panel = pane.sortPanels.get(pane.sortPanels.size() - 1);
    panel.sortField.setText(name);
    if (!ascending)
      select(panel.sortOps, SortPanel.OP_DESC);
    return panel;
  }

  public void run() {
    pane.startSearch();
  }
}
