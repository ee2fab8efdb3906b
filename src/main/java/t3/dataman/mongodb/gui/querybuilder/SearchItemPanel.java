/*
 * Provides the shared frame for query-builder rows: an outer composite shifted left by
 * indentLevel, and a bordered two-column inner container that subclasses fill with their own
 * widgets. Subclasses report edits and removal through ActionHandler and turn themselves into
 * query text through getJson.
 */
package t3.dataman.mongodb.gui.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.SearchPane;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public abstract class SearchItemPanel extends Composite {

    /**
     * LogicalOperatorPanel calls searchCriteriaChanged when its operator changes and
     * removeSearchItem from its delete button.
     */
    public interface ActionHandler {
        void searchCriteriaChanged();

        void removeSearchItem(SearchItemPanel searchItemPanel);

        void searchItemHeightChanged();

        void startSearch();

        SearchPane.Owner getOwner();
    }

    // ===========================================
    // Data
    // ===========================================

    protected final ActionHandler actionHandler;
    /**
     * This is the row's nesting depth. It sets the left margin and lets a subclass's getJson tell
     * nested clauses from top-level ones.
     */
    protected int indentLevel = 0;
    protected final Composite indentationContainer;

    // ===========================================
    // Constructor
    // ===========================================

    public SearchItemPanel(Composite parent, ActionHandler actionHandler, int indentLevel) {
        super(parent, SWT.NONE);

        this.actionHandler = actionHandler;
        this.indentLevel = indentLevel;

        setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        // The left margin grows by 10 per level, so level 0 sits flush and level 3 is shifted by
        // 30.
        setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(1).equalWidth(false)
                .spacing(5, 5)
                .margins(0, 0).extendedMargins(indentLevel * 10, 0, 0, 0)
                .create());
        // The shadow colour shows in the outer margin around the bordered inner container, which
        // makes the indentation visible.
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

        indentationContainer = new Composite(this, SWT.BORDER);
        indentationContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        indentationContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(2).equalWidth(false)
                .spacing(5,3)
                .margins(5,3).extendedMargins(0,0,0,0)
                .create());
    }

    // ===========================================
    // Methods
    // ===========================================

    public int getIndentLevel() {
        return indentLevel;
    }

    // ===========================================
    // Abstract Methods
    // ===========================================

    public abstract String getJson();
}
