/*
 * Builds one sort row: a text field naming a document field, an ascending/descending choice and a
 * delete button. Editing the text and changing the direction both call sortChanged on the handler
 * supplied by the creator, so the caller sees one kind of change notice. Text dragged onto the
 * field replaces its contents, and the delete button disposes the row before calling
 * removeSortField. getJson turns the row into one sort-spec entry.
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

public class SortPanel extends Composite {

    /**
     * Both callbacks receive the panel itself, so one handler can serve many rows.
     */
    public interface ActionHandler {
        void removeSortField(SortPanel sortPanel);

        void sortChanged(SortPanel sortPanel);
    }

    // ===========================================
    // Data
    // ===========================================

    protected final Text sortField;
    protected final Combo sortOps;
    
    /**
     * These are the combo labels. getJson reads the selection index (0 ascending, 1 descending),
     * not these strings, so the order in which they are added matters.
     */
    protected static final String OP_ASC = "ascending";
    protected static final String OP_DESC = "descending";

    // ===========================================
    // Constructor
    // ===========================================

    public SortPanel(Composite parent, ActionHandler actionHandler, String fieldName, boolean isAscending) {
        super(parent, SWT.NONE);

        setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(3).equalWidth(false)
                .margins(5,0).extendedMargins(0,0,0,0)
                .create());

        // value
        sortField = new Text(this, SWT.BORDER);
        // The name is set before the modify listener is attached, so it does not trigger
        // sortChanged.
        sortField.setText(fieldName);
        sortField.setLayoutData(
                DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create()
        );
        sortField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                actionHandler.sortChanged(SortPanel.this);
            }
        });

        // operator
        sortOps = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
        sortOps.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(false, false).create());
        sortOps.add(OP_ASC);
        sortOps.add(OP_DESC);
        // select sets the index that getJson reads, so the starting direction is exported
        // correctly even before the user touches the combo.
        if (isAscending) {
            sortOps.select(0);
            sortOps.setText(OP_ASC);
        } else {
            sortOps.select(1);
            sortOps.setText(OP_DESC);
        }
        sortOps.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                actionHandler.sortChanged(SortPanel.this);
            }
        });

        // delete button
        ToolBar remove = new ToolBar(this, SWT.FLAT);
        remove.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).grab(false, false).create());
        ToolItem itm = new ToolItem(remove, SWT.PUSH);
        itm.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_delete.png"));
        itm.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // A click is ignored while the item's data is the string "exited". Otherwise the
                // row disposes itself first, so removeSortField receives an already disposed
                // panel.
                if ("exited".equals(e.widget.getData())) {
                    return;
                }
                dispose();
                actionHandler.removeSortField(SortPanel.this);
            }
        });

        prepareDropTarget();
    }

    protected void prepareDropTarget() {
        // The original colour is saved here so dragLeave can put it back after dragEnter
        // highlights a text drag.
        final Color txtBackground = sortField.getBackground();

        int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
        DropTarget dropTarget = new DropTarget(sortField, operations);
        final TextTransfer textTransfer = TextTransfer.getInstance();
        Transfer[] types = new Transfer[] {textTransfer};
        dropTarget.setTransfer(types);
        dropTarget.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent event) {
                if (textTransfer.isSupportedType(event.currentDataType)) {
                    sortField.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
                }
            }

            @Override
            public void dragLeave(DropTargetEvent event) {
                sortField.setBackground(txtBackground);
            }

            @Override
            public void drop(DropTargetEvent event) {
                // Only text drops are taken. The dropped text replaces the field and, through the
                // modify listener, triggers sortChanged.
                if (textTransfer.isSupportedType(event.currentDataType)) {
                    String text = (String) event.data;
                    sortField.setText(text);
                }
            }
        });
    }

    // ===========================================
    // Methods
    // ===========================================

    public void focus() {
        sortField.setFocus();
    }

    public String getJson() {
        StringBuilder json = new StringBuilder();
        json.append('"');
        json.append(sortField.getText());
        json.append("\": ");
        // Quotes the field text as it is and adds 1 for ascending or -1 for descending. For
        // example, date set to descending gives "date": -1.
        if (sortOps.getSelectionIndex() == 0) {
            json.append('1');
        } else {
            json.append("-1");
        }
        return json.toString();
    }



}
