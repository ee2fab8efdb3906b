/*
 * Builds one projection row: a text field naming a document field, an include/exclude choice and a
 * delete button, all reporting to an ActionHandler supplied by the creator. Typing in the field,
 * or dropping text onto it, calls fieldChanged. Choosing an option calls optionChanged with a flag
 * that says whether the change may spread to other rows. The delete button disposes the row and
 * then calls removeProjectionField. setOption lets the caller push a state back in, and getJson
 * turns the row into one projection entry.
 */
package t3.dataman.mongodb.gui.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ProjectionPanel extends Composite {

    /**
     * Every callback receives the panel itself, so one handler can serve many rows.
     */
    public interface ActionHandler {
        void removeProjectionField(ProjectionPanel projectionPanel);

        void fieldChanged(ProjectionPanel projectionPanel);

        void optionChanged(ProjectionPanel projectionPanel, boolean newState, boolean isAll);
    }

    // ===========================================
    // Data
    // ===========================================

    protected final Text projectionField;
    protected final Combo projectionOps;

    /**
     * These are the combo entries: index 0 is include and index 1 is exclude. The listener,
     * setOption and getJson all go by that index order, not by these strings.
     */
    protected static final String OP_INCLUDE = "include";
    protected static final String OP_EXCLUDE = "exclude";

    // ===========================================
    // Constructor
    // ===========================================

    public ProjectionPanel(Composite parent, ActionHandler actionHandler, String fieldName, boolean isIncluded) {
        super(parent, SWT.NONE);

        setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(3).equalWidth(false)
                .margins(5,0).extendedMargins(0,0,0,0)
                .create());

        // value
        projectionField = new Text(this, SWT.BORDER);
        // The initial text is set before the modify listener is attached, so building the panel
        // does not call fieldChanged.
        projectionField.setText(fieldName);
        projectionField.setLayoutData(
                DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create()
        );
        projectionField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                actionHandler.fieldChanged(ProjectionPanel.this);
            }
        });

        // operator
        projectionOps = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
        projectionOps.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(false, false).create());
        projectionOps.add(OP_INCLUDE);
        projectionOps.add(OP_EXCLUDE);
        if (isIncluded) {
            projectionOps.select(0);
            projectionOps.setText(OP_INCLUDE);
        } else {
            projectionOps.select(1);
            projectionOps.setText(OP_EXCLUDE);
        }
        projectionOps.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Index 0 means include. The isAll flag is false only when the row is switched to
                // exclude and its trimmed field is "_id". For example, "_id" with exclude gives
                // (false, false), while "name" with exclude gives (false, true).
                boolean isIncluded = projectionOps.getSelectionIndex() == 0;
                boolean applyToAll = isIncluded || !projectionField.getText().trim().equals("_id");
                actionHandler.optionChanged(ProjectionPanel.this, isIncluded, applyToAll);
            }
        });

        // delete button
        ToolBar removeBtn = new ToolBar(this, SWT.FLAT);
        removeBtn.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).grab(false, false).create());
        ToolItem itm = new ToolItem(removeBtn, SWT.PUSH);
        itm.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_delete.png"));
        itm.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if ("exited".equals(e.widget.getData())) {
                    return;
                }
                // The row disposes itself before notifying, so the handler gets a panel whose
                // widgets can no longer be read without SWT throwing.
                dispose();
                actionHandler.removeProjectionField(ProjectionPanel.this);
            }
        });

        prepareDropTarget();
    }

    protected void prepareDropTarget() {
        // The field's normal background is captured once here, so dragLeave can restore it after
        // the highlight set in dragEnter.
        final Color txtBackground = projectionField.getBackground();

        int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
        DropTarget dropTarget = new DropTarget(projectionField, operations);
        final TextTransfer textTransfer = TextTransfer.getInstance();
        Transfer[] types = new Transfer[] {textTransfer};
        dropTarget.setTransfer(types);
        dropTarget.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent event) {
                if (textTransfer.isSupportedType(event.currentDataType)) {
                    projectionField.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
                }
            }

            @Override
            public void dragLeave(DropTargetEvent event) {
                projectionField.setBackground(txtBackground);
            }

            @Override
            public void drop(DropTargetEvent event) {
                // A text drop replaces the whole field. Because setText raises a modify event,
                // fieldChanged fires just as it would for typing.
                if (textTransfer.isSupportedType(event.currentDataType)) {
                    String text = (String) event.data;
                    projectionField.setText(text);
                }
            }
        });
    }

    // ===========================================
    // Methods
    // ===========================================

    public void focus() {
        projectionField.setFocus();
    }

    public void setOption(boolean isIncluded) {
        // An include request is ignored for a field whose trimmed name is "_id", so that row keeps
        // its current option. An exclude request is always applied.
        if (isIncluded && projectionField.getText().trim().equals("_id")) {
            return;
        }
        if (isIncluded) {
            projectionOps.select(0);
            projectionOps.setText(OP_INCLUDE);
        } else {
            projectionOps.select(1);
            projectionOps.setText(OP_EXCLUDE);
        }
    }

    public String getJson() {
        StringBuilder json = new StringBuilder();
        json.append('\"');
        json.append(projectionField.getText());
        json.append("\": ");
        // Writes the field text between quotes as it is, then 1 for include or 0 for exclude. For
        // example, field age set to exclude gives "age": 0.
        if (projectionOps.getSelectionIndex() == 0) {
            json.append('1');
        } else {
            json.append('0');
        }
        return json.toString();
    }
}
