/*
 * Builds one query-builder row holding a read-only choice between $and and $or, a filler label and
 * a delete button, all placed in the inner container of the indented base panel. Changing the
 * operator calls searchCriteriaChanged on the shared handler, and the delete button asks that
 * handler to remove this row. getJson turns the row into the opening of an operator clause.
 */
package t3.dataman.mongodb.gui.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class LogicalOperatorPanel extends SearchItemPanel {

    // ===========================================
    // Data
    // ===========================================

    protected Combo logicalOps;

    // ===========================================
    // Constructor
    // ===========================================

    public LogicalOperatorPanel(Composite parent, ActionHandler actionHandler, boolean isAnd, int indentLevel) {
        super(parent, actionHandler, indentLevel);

        // Three columns: the operator, a label that takes up the spare width, and the delete
        // button pushed to the right edge.
        Composite opContainer = new Composite(indentationContainer, SWT.NONE);
        opContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        opContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(3).equalWidth(false)
                .spacing(10,5)
                .margins(0,0).extendedMargins(0,0,0,0)
                .create());

        // operator
        logicalOps = new Combo(opContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        logicalOps.add("$and");
        logicalOps.add("$or");
        logicalOps.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                actionHandler.searchCriteriaChanged();
            }
        });
        // The constructor flag picks the starting operator: true gives $and and false gives $or.
        if (isAnd) {
            logicalOps.setText("$and");
        } else {
            logicalOps.setText("$or");
        }

        // padding
        Label lblPadding = new Label(opContainer, SWT.NONE);
        lblPadding.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        // delete button
        ToolBar removeBtn = new ToolBar(opContainer, SWT.FLAT);
        removeBtn.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).grab(false, false).create());
        ToolItem itm = new ToolItem(removeBtn, SWT.PUSH);
        itm.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_delete.png"));
        itm.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // A click is ignored while the item's data is the string "exited"; otherwise
                // removal is left to the handler, since this panel does not dispose itself here.
                if ("exited".equals(e.widget.getData())) {
                    return;
                }
                actionHandler.removeSearchItem(LogicalOperatorPanel.this);
            }
        });
    }

    // ===========================================
    // Methods - SearchItemPanel
    // ===========================================

    @Override
    public String getJson() {
        // Returns only the opening of the clause, with no closing bracket. A nested row
        // (indentLevel above 0) also opens its own object, so $or at level 2 gives "{ $or: [ " and
        // at level 0 gives "$or: [ ".
        StringBuilder json = new StringBuilder();
        if (indentLevel > 0) {
            json.append("{ ");
        }
        json.append(logicalOps.getText());
        json.append(": [ ");
        return json.toString();
    }
}
