/*
 * Hosts the SWT query builder that produces MongoDB query, projection and sort JSON from lists of
 * small panels. Each of the three sections ends with a drop target that adds a panel when a
 * dragged field is dropped on it or when it is double-clicked. Query panels carry an indent level,
 * and $or/$and operator panels raise the level for the panels after them. After every add, remove
 * or edit, the matching build method regenerates its JSON string and hands it to the owner. Before
 * each new panel is created, the query drop target and operator bar are disposed, and they are
 * recreated afterwards so they stay below the panels.
 */
package t3.dataman.mongodb.gui.querybuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.dataman.gui.SearchPane;
import t3.utils.OperatingSystem;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.ColorSource;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * Acts as the callback handler for its own search, projection and sort panels, which report edits
 * and removals back so the pane can update its lists and rebuild JSON.
 */
public class SearchPaneMongo extends SearchPane implements SearchItemPanel.ActionHandler, ProjectionPanel.ActionHandler, SortPanel.ActionHandler {
 
	/**
	 * Left margin added per query indent level, converted to physical pixels; level 2 gives twice
	 * this width of margin.
	 */
	protected static final int INDENT_SPACE = SwtUtils.logical2PhysicalX(10);
	
	/**
	 * Hosts criteriaComposite, whose size is set explicitly by readjustCriteriaCompositeSize
	 * rather than taken from layout.
	 */
	private final ScrolledComposite scrolledComposite;
	protected final Composite criteriaComposite;
	/**
	 * Replaced each time createLogicalOpsBar runs, so these always point at the buttons of the
	 * current bar.
	 */
	protected Button btnShiftIndentLeft;
	protected Button btnShiftIndentRight;
	
	protected final Composite searchCriteriaContainer;
	protected final Composite projectionContainer;
	protected final Composite sortContainer;
	
	/**
	 * The current drop target of each section and its caption label; both are swapped for new ones
	 * whenever a panel is added, so each target remains the last child of its section.
	 */
	protected Composite searchCriteriaTarget = null;
	protected Composite projectionTarget = null;
	protected Composite sortTarget = null;
	protected Label searchCriteriaTargetInstr = null;
	protected Label projectionTargetInstr = null;
	protected Label sortTargetInstr = null;
	/**
	 * Bar holding the indent and $or/$and buttons, kept directly below the query drop target.
	 */
	protected Composite logicalOpsContainer = null;
	/**
	 * Kept in display order; buildQueryJson and removeSearchItem depend on that order together
	 * with each panel's indent level.
	 */
	protected List<SearchItemPanel> searchItemPanels = new ArrayList<SearchItemPanel>();
	protected List<ProjectionPanel> projectionPanels = new ArrayList<ProjectionPanel>();
	protected List<SortPanel> sortPanels = new ArrayList<SortPanel>();
	/**
	 * Also the initial option given to each new projection panel; only optionChanged with
	 * applyToAll alters it.
	 */
	protected boolean includeField = true; // flag indicating whether projected fields should be included or not
	/**
	 * Indent level given to the next query panel, and the multiplier for the query drop target's
	 * left margin.
	 */
	protected int currIndentLevel = 0; // MongoDB JSON's indent level at current time

	/**
	 * Builds a one-column stack: a title bar, a vertically scrolled area with the Query,
	 * Projection and Sort sections, and a button bar.
	 */
	public SearchPaneMongo(Composite parent, final SearchPane.Owner owner) {
		super(parent, owner);
		DpiGridLayoutFactory factory;
		
		int frameThickness = 0;
		
		factory = DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).extendedMargins(0, 0, 0, 0).margins(0, 0).spacing(5, 0);
		this.setLayout(factory.create());
		
		Composite titleBar = new Composite(this, SWT.NONE);
		titleBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		factory = DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).extendedMargins(0, 0, 0, 0).margins(3, 0);
		titleBar.setLayout(factory.create());
		titleBar.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT));
		
		ToolBar hideBtn = new ToolBar(titleBar, SWT.FLAT); 
		hideBtn.setBackground(titleBar.getBackground());
		ToolItem itm = new ToolItem(hideBtn, SWT.PUSH);
		itm.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_right_tz.png"));
		itm.setToolTipText("Hides the Query Builder");
		itm.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	// Selection is ignored when the item's data holds the string "exited".
            	if ("exited".equals(e.widget.getData())) return;
            	owner.hideSearchPane();
            }
		});
		
		Label lblTitleBar = new Label(titleBar, SWT.NONE);
		lblTitleBar.setAlignment(SWT.CENTER);
		lblTitleBar.setText("Query Builder");
		lblTitleBar.setBackground(titleBar.getBackground());
		lblTitleBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		
		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		scrolledComposite.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
		scrolledComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		// The vertical bar is always shown, so readjustCriteriaCompositeSize narrows the content
		// by the bar's width on non-Mac systems.
		scrolledComposite.setAlwaysShowScrollBars(true);
		
		criteriaComposite = new Composite(scrolledComposite, SWT.NONE);
		criteriaComposite.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
		criteriaComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		scrolledComposite.setContent(criteriaComposite);
		
		// Without this, the content width would not follow the pane when it is resized.
		scrolledComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				readjustCriteriaCompositeSize();
			}
		});
		
		
		//----- Query ------------------------------------
		Label queryCriteriaLabel = new Label(criteriaComposite, SWT.NONE);
		queryCriteriaLabel.setAlignment(SWT.CENTER);
		queryCriteriaLabel.setText("Query");
		// The section heading is drawn lighter than the title bar, by a smaller amount on Mac.
		queryCriteriaLabel.setBackground(ColorSource.brighter(titleBar.getBackground(), OperatingSystem.isMac() ? 0.275f : 0.4f));
		queryCriteriaLabel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false)
				.indent(frameThickness, OperatingSystem.isMac() ? 3 : 5).create());
		
		searchCriteriaContainer = new Composite(criteriaComposite, SWT.NONE);
		searchCriteriaContainer.setLayout(DpiGridLayoutFactory.fillDefaults().margins(3, 3).spacing(0, OperatingSystem.isMac() ? 0 : 1).create());
		searchCriteriaContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		searchCriteriaContainer.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		
		// The drop target is created before the operator bar so the bar sits beneath it;
		// searchItemHeightChanged then sizes the scrolled content.
		Pair<Composite, Label> target = createDropTarget(searchCriteriaContainer);
		searchCriteriaTarget = target.getFirst();
		searchCriteriaTargetInstr = target.getSecond();
		logicalOpsContainer = createLogicalOpsBar(searchCriteriaContainer);
		searchItemHeightChanged();

		//----- Projection ------------------------------------
		
		Label projectionLabel = new Label(criteriaComposite, SWT.NONE);
		projectionLabel.setAlignment(SWT.CENTER);
		projectionLabel.setText("Projection");
		projectionLabel.setBackground(ColorSource.brighter(titleBar.getBackground(), OperatingSystem.isMac() ? 0.275f : 0.4f));
		projectionLabel.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(0, 6).create());
		
		projectionContainer = new Composite(criteriaComposite, SWT.NONE);
		projectionContainer.setLayout(DpiGridLayoutFactory.fillDefaults().margins(3, 3).spacing(0, OperatingSystem.isMac() ? 0 : 1).create());
		projectionContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		// Projection and sort sections get only a drop target, with no operator bar.
		target = createDropTarget(projectionContainer);
		projectionTarget = target.getFirst();
		projectionTargetInstr = target.getSecond();
		
		//----- Sort ------------------------------------
		
		Label sortLabel = new Label(criteriaComposite, SWT.NONE);
		sortLabel.setAlignment(SWT.CENTER);
		sortLabel.setText("Sort");
		sortLabel.setBackground(ColorSource.brighter(titleBar.getBackground(), OperatingSystem.isMac() ? 0.275f : 0.4f));
		sortLabel.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(0, 8).create());
		
		sortContainer = new Composite(criteriaComposite, SWT.NONE);
		sortContainer.setLayout(DpiGridLayoutFactory.fillDefaults().margins(3, 3).spacing(0, 1).create());
		sortContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		target = createDropTarget(sortContainer);
		sortTarget = target.getFirst();
		sortTargetInstr = target.getSecond();
		
		Composite buttonBar = new Composite(this, SWT.NONE);
		buttonBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		// A grabbing filler label in the first of four columns pushes the three buttons to the
		// right.
		factory = DpiGridLayoutFactory.swtDefaults().numColumns(4).equalWidth(false).extendedMargins(0, 0, 0, 0).margins(0, 0).spacing(5, 5);
		buttonBar.setLayout(factory.create());

		Label leftBuffer = new Label(buttonBar, SWT.NONE);
		leftBuffer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		
		Button btnClear = new Button(buttonBar, SWT.PUSH); 
		btnClear.setText("Clear");
		btnClear.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.FILL).grab(false, false).create());
		btnClear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				clear();
			}
		});
		
		Button btnApply = new Button(buttonBar, SWT.PUSH); 
		btnApply.setText("Apply");
		btnApply.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.FILL).grab(false, false).create());
		btnApply.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Apply only regenerates the three JSON strings in the owner; Run does the same
				// and then runs the query.
				buildQueryJson();
				buildProjectionJson();
				buildSortJson();
			}
		});
		
		Button btnRun = new Button(buttonBar, SWT.PUSH); 
		btnRun.setText("Run");
		btnRun.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.FILL).grab(false, false).create());
		btnRun.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				startSearch();
			}
		});
		
	}
	
	/**
	 * Gets the indentation level at the bottom of the query panel
	 * @return indent level
	 */
	private int getBottomIndentLevel()
	{
		if (searchItemPanels.size() == 0) return 0;
		
		SearchItemPanel panel = searchItemPanels.get(searchItemPanels.size()-1);
		if (panel instanceof LogicalOperatorPanel)
		{
			// The next panel after an operator belongs inside it, hence one level deeper; for
			// example an operator at level 1 gives 2, while a plain criterion at level 1 gives 1,
			// and an empty list gives 0.
			return panel.getIndentLevel()+1;
		}
		else
		{
			return panel.getIndentLevel();
		}
	}
	
	/**
	 * Builds the four-button bar: close level, reopen level, add $or, add $and. It reassigns the
	 * two shift-button fields, so only the newest bar's buttons are tracked.
	 */
	private Composite createLogicalOpsBar(Composite parent)
	{
    	Composite container = new Composite(parent, SWT.BORDER);
    	container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
    	DpiGridLayoutFactory factory = DpiGridLayoutFactory.swtDefaults().numColumns(4).equalWidth(false).extendedMargins(0, 0, 0, 0).margins(3, 3);
    	container.setLayout(factory.create());
    	
    	btnShiftIndentLeft = new Button(container, SWT.PUSH);
    	btnShiftIndentLeft.setText("\u21E4");
    	btnShiftIndentLeft.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
    	btnShiftIndentLeft.setToolTipText("Close the logical operator at this level");
    	btnShiftIndentLeft.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	// Lowering the level means later panels fall outside the last operator; the
            	// existing target's margin is changed in place rather than recreating the target.
            	if (currIndentLevel > 0)
            	{
            		currIndentLevel--;
            		((GridLayout)searchCriteriaTarget.getLayout()).marginLeft = currIndentLevel * INDENT_SPACE;
            		// Reopening is only possible while the current level is below the deepest
            		// level the last panel allows.
            		btnShiftIndentRight.setEnabled(currIndentLevel < getBottomIndentLevel());
            		searchItemHeightChanged();
            		buildQueryJson();
            	}
            }
    	});

    	btnShiftIndentRight = new Button(container, SWT.PUSH);
    	btnShiftIndentRight.setText("\u21E5");
    	btnShiftIndentRight.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
    	btnShiftIndentRight.setToolTipText("Reopen the corresponding logical operator");
    	btnShiftIndentRight.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
        		// No bound check here; the button's enabled state, set from getBottomIndentLevel,
        		// is what keeps the level from exceeding the bottom level.
        		currIndentLevel++;
        		((GridLayout)searchCriteriaTarget.getLayout()).marginLeft = currIndentLevel * INDENT_SPACE;
        		btnShiftIndentRight.setEnabled(currIndentLevel < getBottomIndentLevel());
            	searchItemHeightChanged();
            	buildQueryJson();
            }
    	});
    	// Set on creation because the bar is rebuilt after every added panel and must reflect the
    	// current level.
    	btnShiftIndentRight.setEnabled(currIndentLevel < getBottomIndentLevel());
    	
    	Button btnAddOr = new Button(container, SWT.PUSH); 
    	btnAddOr.setText("$or");
    	btnAddOr.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
    	btnAddOr.setToolTipText("Insert an $or operator");
    	btnAddOr.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	addLogicalOpPanel(false);
            }
    	});
    	
    	Button btnAddAnd = new Button(container, SWT.PUSH); 
    	btnAddAnd.setText("$and");
    	btnAddAnd.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
    	btnAddAnd.setToolTipText("Insert an $and operator");
    	btnAddAnd.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	addLogicalOpPanel(true);
            }
    	});
    	
    	return container;
	}
	
	/**
	 * Appends an operator panel at the current level, then moves one level deeper so following
	 * panels become its operands. For example, clicking $or at level 0 adds the operator at 0 and
	 * leaves the target indented at level 1.
	 */
	private void addLogicalOpPanel(boolean isAnd)
	{
		// Disposing the target and bar first makes the new panel the next child after the existing
		// panels; recreating them afterwards puts them back at the bottom.
		logicalOpsContainer.dispose();
		searchCriteriaTarget.dispose();
		
		searchItemPanels.add(new LogicalOperatorPanel(searchCriteriaContainer, this, isAnd, currIndentLevel));
		currIndentLevel++;
		
		Pair<Composite,Label> target = createDropTarget(searchCriteriaContainer, currIndentLevel);
		searchCriteriaTarget = target.getFirst();
		searchCriteriaTargetInstr = target.getSecond();
		logicalOpsContainer = createLogicalOpsBar(searchCriteriaContainer);
		searchItemHeightChanged();

		buildQueryJson();
	}
	
	@Override
	public void enableDrag(boolean isEnabled)
	{
		super.enableDrag(isEnabled);
		
		// Targets are disposed and replaced often, so labels that are null or disposed are
		// skipped.
		if (searchCriteriaTargetInstr != null && !searchCriteriaTargetInstr.isDisposed())
			searchCriteriaTargetInstr.setText(getTargetCaption());
		if (projectionTargetInstr != null && !projectionTargetInstr.isDisposed())
			projectionTargetInstr.setText(getTargetCaption());
		if (sortTargetInstr != null && !sortTargetInstr.isDisposed())
			sortTargetInstr.setText(getTargetCaption());
	}
	
	private Pair<Composite,Label> createDropTarget(Composite parent)
	{
		// Projection and sort targets are never indented.
		return createDropTarget(parent, 0);
	}
	
	/**
	 * Creates an area that accepts a dropped field, or a double-click, to add a new search criteria, sort,
	 * or projection entry.
	 * 
	 * @param parent parent composite
	 * @param indentLevel indent level
	 * @return The returned Pair includes <code>Composite</code> representing the target area, and <code>Label</code>
	 * represents the description on the target.
	 */
	private Pair<Composite,Label> createDropTarget(Composite parent, int indentLevel)
	{
		Composite dropTargetContainer = new Composite(parent, SWT.NONE);
		// The left margin carries the indent: level 2 gives 2 * INDENT_SPACE, and the height hint
		// keeps the target about 25 units tall.
		dropTargetContainer.setLayout(DpiGridLayoutFactory.fillDefaults().extendedMargins(indentLevel * INDENT_SPACE, 0, 0, 0).spacing(0, 0).numColumns(1).create());
		dropTargetContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 25).create());
		dropTargetContainer.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		
		final Composite indentationContainer = new Composite(dropTargetContainer, SWT.BORDER);
		indentationContainer.setLayout(DpiGridLayoutFactory.swtDefaults().margins(0, 5).numColumns(1).create());
		indentationContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		indentationContainer.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		final Label lblInstr = new Label(indentationContainer, SWT.CENTER);
		lblInstr.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(1, 1).create());
		lblInstr.setText(getTargetCaption());
		lblInstr.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		lblInstr.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click adds a panel for an empty string field; which handler runs is
				// chosen by the identity of the parent section.
				Field field = new Field("", FieldType.STRING, "");
				if (parent == searchCriteriaContainer) {
					// Focus goes to the name field here because the new field has no name yet,
					// while a drop focuses the value instead.
					searchFieldDropped(field, true);
				} else if (parent == projectionContainer) {
					projectionFieldDropped(field);
				} else if (parent == sortContainer) {
					sortFieldDropped(field);
				}
			}
		});
		
		int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT;
		// Only text drops are accepted; the dragged text is turned back into a Field by the owner.
		DropTarget dropTarget = new DropTarget(indentationContainer, operations);
		final TextTransfer textTransfer = TextTransfer.getInstance();
		Transfer[]types = new Transfer[]{ textTransfer };
		dropTarget.setTransfer(types);
		dropTarget.addDropListener(new DropTargetAdapter() { 
			public void dragEnter(DropTargetEvent event) {
				if (textTransfer.isSupportedType(event.currentDataType)) {
					// Highlights the target while compatible text is dragged over it; dragLeave
					// restores the list background.
					indentationContainer.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
					lblInstr.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
				}
			}
			public void dragLeave(DropTargetEvent event) {
				indentationContainer.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				lblInstr.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
			}
			public void drop(DropTargetEvent event) {
				if (textTransfer.isSupportedType(event.currentDataType)) {
					String text = (String)event.data;
					if (parent == searchCriteriaContainer) {
						// The handler called here disposes this very target and creates a new one;
						// a null field from the owner is ignored by each handler.
						searchFieldDropped(owner.getDragField(text), false);
					} else if (parent == projectionContainer) {
						projectionFieldDropped(owner.getDragField(text));
					} else if (parent == sortContainer) {
						sortFieldDropped(owner.getDragField(text));
					}
					readjustCriteriaCompositeSize();
				}
			}
		});

		return new Pair<Composite,Label>(dropTargetContainer, lblInstr);
	}
	
	private String getTargetCaption()
	{
		// isDragEnabled comes from the superclass and is refreshed on live labels by enableDrag.
		return isDragEnabled
				? "Drag field here or double-click to add field"
				: "Double-click to add field";
	}
	
	/**
	 * Event handler when a field has dropped on new search criteria.
	 * 
	 * @param field field dropped in the search pane
	 * @param focusOnField flag indicating whether focus is at the name field in the new search criteria 
	 */
	private void searchFieldDropped(Field field, boolean focusOnField)
	{
		if (field == null) return;
		// A dropped Document is reduced to its id field.
		if (field instanceof Document) field = ((Document)field).getIdField();
		
		// Same dispose, add, recreate order as addLogicalOpPanel, so the new criterion lands above
		// the target and bar at the current indent level.
		logicalOpsContainer.dispose();
		searchCriteriaTarget.dispose();
		SearchCriteriaPanel scp =
				new SearchCriteriaPanel(searchCriteriaContainer, this, field, owner.getDBValueConverter(), owner.getCellEditorProvider(), currIndentLevel);
		searchItemPanels.add(scp);
		if (focusOnField) {
			scp.focusOnSearchField();
		} else {
			scp.focusOnValueField();
		}
		Pair<Composite,Label> target = createDropTarget(searchCriteriaContainer, currIndentLevel);
		searchCriteriaTarget = target.getFirst();
		searchCriteriaTargetInstr = target.getSecond();
		logicalOpsContainer = createLogicalOpsBar(searchCriteriaContainer);
		searchItemHeightChanged();

		buildQueryJson();
	}
	
	@Override
	public SearchPane.Owner getOwner() {
		return owner;
	}
	
	private void readjustCriteriaCompositeSize()
	{
		int scrollBarAdjustment = 0;
		// The scroll bar's width is subtracted except on Mac; for example a 300-pixel pane with a
		// 17-pixel bar gives content 300 - 2 - 17 = 281 wide.
		if (!OperatingSystem.isMac() && scrolledComposite.getVerticalBar().isVisible())
		{
			scrollBarAdjustment = scrolledComposite.getVerticalBar().getSize().x;
		}
		// The parent is laid out first so this pane's width is current before the content size is
		// computed from it.
		this.getParent().layout(true, true);
		int x = this.getSize().x;
		// Height is the content's preferred height, so the scrolled area scrolls once sections
		// grow beyond the visible space.
		criteriaComposite.setSize(x - 2 - scrollBarAdjustment, criteriaComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		criteriaComposite.layout(true, true);
	}
	
	private void projectionFieldDropped(Field field)
	{
		if (field == null) return;
		if (field instanceof Document) field = ((Document)field).getIdField();
		
		projectionTarget.dispose();
		// The panel is given the field's path name and the current include/exclude option.
		ProjectionPanel pp = new ProjectionPanel(projectionContainer, this, field.getPathName(), includeField);
		pp.focus();
		projectionPanels.add(pp);
		Pair<Composite,Label> target = createDropTarget(projectionContainer);
		projectionTarget = target.getFirst();
		projectionTargetInstr = target.getSecond();
		readjustCriteriaCompositeSize();

		buildProjectionJson();
	}
	
	private void sortFieldDropped(Field field)
	{
		if (field == null) return;
		if (field instanceof Document) field = ((Document)field).getIdField();
		
		sortTarget.dispose();
		// Sort panels receive the field's path name and true as their final argument.
		SortPanel sp = new SortPanel(sortContainer, this, field.getPathName(), true);
		sp.focus();
		sortPanels.add(sp);
		Pair<Composite,Label> target = createDropTarget(sortContainer);
		sortTarget = target.getFirst();
		sortTargetInstr = target.getSecond();
		readjustCriteriaCompositeSize();

        buildSortJson();
	}
	
	/**
	 * Builds the query from the panels in list order, using indent levels to decide nesting. An
	 * operator panel raises the level for the panels after it, and a drop in level closes one
	 * operator per level dropped. With no panels the result is "{}".
	 */
	protected void buildQueryJson()
	{
		// Trace with A at level 0, $or at 0, B and C at 1, D at 0 gives "{ A, $or B, C ], D }",
		// where each name stands for that panel's getJson text. The comma is skipped when the
		// level rises, and the drop from 1 to 0 closes one array.
		StringBuilder json = new StringBuilder();
		json.append("{ ");
		int sz = searchItemPanels.size();
		int prevIndentLevel = 0;
		int logicalOpStack = 0;
		for (int i = 0; i < sz; ++i) {
			SearchItemPanel panel = searchItemPanels.get(i);
			if (panel instanceof LogicalOperatorPanel)
			{
				logicalOpStack++;
			}
			if (i > 0)
			{
				for (int level = prevIndentLevel; level > panel.getIndentLevel(); --level)
				{
					json.append(" ]");
					// Operators below the top level sit as objects inside their parent's array, so
					// closing one also closes that object; a top-level operator needs only " ]".
					if (level > 1) json.append(" }");
					logicalOpStack--;
				}
				if (panel.getIndentLevel() <= prevIndentLevel)
				{
					json.append(", ");
				}
			}
			json.append(panel.getJson());
			prevIndentLevel = panel.getIndentLevel();
		}
		// Closes operators still open at the end, innermost first; the outermost (i = 0) gets no
		// extra " }" for the same reason as above.
		for (int i = logicalOpStack - 1; i >= 0; --i)
		{
			json.append(" ]");
			if (i > 0) json.append(" }");
		}
		json.append(" }");
		String jsonText = json.toString();
		// With no panels the builder holds "{ " plus " }", which is normalised to "{}".
		if (jsonText.equals("{  }")) jsonText = "{}";
		owner.setQueryBase(jsonText);
	}
	
	protected void buildProjectionJson()
	{
		// Joins each panel's JSON with commas; no panels gives "{}", two give "{a, b}" where a and
		// b are their texts.
		StringBuilder json = new StringBuilder();
		json.append('{');
		int sz = projectionPanels.size();
		for (int i = 0; i < sz; ++i) {
			if (i > 0) json.append(", ");
			json.append(projectionPanels.get(i).getJson());
		}
		json.append('}');
		owner.setQueryFields(json.toString());
	}
	
	protected void buildSortJson()
	{
		StringBuilder json = new StringBuilder();
		json.append('{');
		int sz = sortPanels.size();
		for (int i = 0; i < sz; ++i) {
			if (i > 0) json.append(", ");
			json.append(sortPanels.get(i).getJson());
		}
		json.append('}');
		owner.setQuerySort(json.toString());
	}
	
	private void clear()
	{
		clear(true);
	}

	/**
	 * Resets the level, disposes every panel in all three sections and rebuilds the query target
	 * and bar at level 0. Passing false leaves the owner's JSON strings untouched.
	 */
	public void clear(boolean updateJson) {
		currIndentLevel = 0;
		for (SearchItemPanel panel : searchItemPanels) {
			panel.dispose();
		}
		searchItemPanels.clear();
		logicalOpsContainer.dispose();
		searchCriteriaTarget.dispose();
		Pair<Composite,Label> target = createDropTarget(searchCriteriaContainer, currIndentLevel);
		searchCriteriaTarget = target.getFirst();
		searchCriteriaTargetInstr = target.getSecond();
		logicalOpsContainer = createLogicalOpsBar(searchCriteriaContainer);
		searchItemHeightChanged();

		// Projection and sort targets are already last in their sections, so they are kept as they
		// are.
		for (ProjectionPanel panel : projectionPanels) {
			panel.dispose();
		}
		projectionPanels.clear();
		
		for (SortPanel panel : sortPanels) {
			panel.dispose();
		}
		sortPanels.clear();
		
		criteriaComposite.layout(true, true);
		
		if (updateJson) {
			buildQueryJson();
			buildProjectionJson();
			buildSortJson();
		}
	}

	@Override
	public void searchCriteriaChanged() {
		buildQueryJson();
	}

	@Override
	public void startSearch() {
		buildQueryJson();
		buildProjectionJson();
		buildSortJson();
		owner.runQuery();
	}

	@Override
	public void removeSearchItem(SearchItemPanel panel) {
		int index = searchItemPanels.indexOf(panel);
		if (index < 0) return;
		
		// An operator's level is kept so its operands, the following panels at deeper levels, can
		// be found after it is disposed.
		int indentLevel = panel.getIndentLevel();
		panel.dispose();
		
		if (panel instanceof LogicalOperatorPanel)
		{
			searchItemPanels.remove(index);
			// For example, with $or at 0, B and C at 1 and D at 0, removing $or also removes B and
			// C and stops at D.
			while (index < searchItemPanels.size() )
			{
				SearchItemPanel p = searchItemPanels.get(index);
				if (p.getIndentLevel() <= indentLevel) break;
				p.dispose();
				searchItemPanels.remove(index);
			}
			
			// Removing an operator can change the deepest level allowed, so the current level,
			// target margin and reopen button are reset from the new last panel.
			currIndentLevel = getBottomIndentLevel();
			((GridLayout)searchCriteriaTarget.getLayout()).marginLeft = currIndentLevel * INDENT_SPACE;
			btnShiftIndentRight.setEnabled(currIndentLevel < getBottomIndentLevel());
		}
		else
		{
			// Removing a plain criterion leaves the current level as it was.
			searchItemPanels.remove(index);
		}
		
		searchItemHeightChanged();
		buildQueryJson();
	}

	@Override
	public void searchItemHeightChanged() {
		readjustCriteriaCompositeSize();
	}

	@Override
	public void removeProjectionField(ProjectionPanel panel) {
		// Removing the panel from the list drops it from the projection JSON that is rebuilt next.
		projectionPanels.remove(panel);
		readjustCriteriaCompositeSize();
		buildProjectionJson();
	}

	@Override
	public void fieldChanged(ProjectionPanel pane) {
		buildProjectionJson();
	}

	@Override
	public void optionChanged(ProjectionPanel pane, boolean isIncluded, boolean applyToAll)
	{
		// With applyToAll the option becomes the default for new panels and is pushed to every
		// existing one; otherwise only the reporting panel's own setting differs.
		if (applyToAll)
		{
			includeField = isIncluded;
			for (ProjectionPanel panel: projectionPanels)
			{
				panel.setOption(isIncluded);
			}
		}
		buildProjectionJson();
	}

	@Override
	public void removeSortField(SortPanel panel) {
		// Removing the panel from the list drops it from the sort JSON that is rebuilt next.
		sortPanels.remove(panel);
		readjustCriteriaCompositeSize();
		buildSortJson();
	}

	@Override
	public void sortChanged(SortPanel pane) {
		buildSortJson();
	}
	
}
