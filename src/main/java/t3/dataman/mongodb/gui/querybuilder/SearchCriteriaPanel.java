/*
 * Builds the form for one field condition in a query builder and turns it into a MongoDB query
 * fragment. The constructor lays out three rows: a field-path text box with a remove button, a
 * modifier combo with an operator combo, and a value area holding a type button and an editor
 * container. Choosing an operator runs searchOpSelected. That method swaps the widgets in the
 * container through createEditor, createTextIndexEditor or createTypesList, and each of these
 * first disposes whatever the previous choice left behind. getJson later reads the combos, the
 * editors and selEditorType to write the condition text, and user changes are reported to the
 * action handler.
 */
package t3.dataman.mongodb.gui.querybuilder;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.DBValueConverter;
import t3.utils.Index.IndexInfo;
import t3.utils.docsview.TypeIconTreeLabelProvider;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.standalone.StandaloneDialogCellEditor;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.docsview.editors.standalone.StandaloneTextCellEditor;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.ImageSource;
import t3.utils.json.JSONEscapers;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * SearchCriteriaPanel is the GUI presentation of a single search criteria.
 */
public class SearchCriteriaPanel extends SearchItemPanel {
	
	/**
	 * Holds the field path; it starts as the field's path name, can be edited or replaced by a
	 * drop, and getJson writes it verbatim between quotes as the condition key.
	 */
	protected final Text searchField;
	/**
	 * Three-column grid for the current operator's value widgets: one editor spanning all columns,
	 * a lower editor with a "-" label and an upper editor, a string editor with a language combo,
	 * or the types combo.
	 */
	protected final Composite valueEditorContainer;
	protected final Combo searchOpMods;
	/**
	 * The item order built below matters, because the constructor picks the default operator by
	 * index.
	 */
	protected final Combo searchOps;
	protected final DBValueConverter dbValueConverter;
	protected final CellEditorProvider cellEditorProvider;
	protected final Field field;
	/**
	 * The only value editor, or the lower bound in range mode; null while the "has type" list is
	 * shown.
	 */
	protected StandaloneEditor editor = null;
	protected Label lblRangeSep = null;
	/**
	 * Upper-bound editor, non-null only while a range operator is shown.
	 */
	protected StandaloneEditor editorCeil = null;
	/**
	 * Non-null only while the "has type" operator is shown; getJson reads the chosen type name
	 * from it.
	 */
	protected Combo comboTypes = null; 
	/**
	 * Non-null only while the text search operator is shown.
	 */
	protected Combo comboTextLang = null;
	
	/**
	 * Set only for the four range operators; it lets searchOpSelected skip rebuilding when
	 * switching between range operators.
	 */
	protected boolean isShowingRange = false;
	/**
	 * Set only for the six single-value comparison operators, so switching among them keeps the
	 * current editor and its value; every other operator clears it.
	 */
	protected boolean isShowingValueEditor = false;
	
	protected Menu typesPopup = null;
	/**
	 * Decides in getJson whether editor text is used raw or serialized, and which item the types
	 * menu shows as checked.
	 */
	protected FieldType selEditorType; // selected value type
	
	/**
	 * These texts are both shown in the combos and compared in searchOpSelected and getJson, so
	 * changing one changes the matching in every place.
	 */
	protected static final String OP_MOD_NONE = "";
	protected static final String OP_MOD_NOT = "not";
	protected static final String OP_MOD_ELEM_MATCH = "elemMatch";
	protected static final String OP_MOD_NOT_ELEM_MATCH = "not elemMatch";
	protected static final String OP_EXISTS = "exists";
	protected static final String OP_CONTAINS = "contains";
	protected static final String OP_STARTS_WITH = "starts with";
	protected static final String OP_ENDS_WITH = "ends with";	
	protected static final String OP_EQUALS = "==";
	protected static final String OP_NE = "!=";
	protected static final String OP_IN = "in";
	protected static final String OP_NIN = "nin";
	protected static final String OP_ALL = "all";
	protected static final String OP_GT = ">";
	protected static final String OP_GTE = ">=";
	protected static final String OP_LT = "<";
	protected static final String OP_LTE = "<=";
	protected static final String OP_LELE = "<= ... <=";
	protected static final String OP_LTLE = "< ... <=";
	protected static final String OP_LELT = "<= ... <";
	protected static final String OP_LTLT = "< ... <";
	protected static final String OP_TYPE = "has type"; 
	protected static final String OP_CUSTOM = "(custom)";
	protected static final String OP_TEXT_SEARCH = "text search";

	
	/** Data types that can be matched */
	protected static final ArrayList<FieldType> editableTypes;
	 static {
		// Membership decides whether createEditor builds an editor at all and whether
		// setSelEditorType keeps a type or falls back to UNDEFINED; the list order is also the
		// order of the types menu.
		editableTypes = new ArrayList<FieldType>();
		editableTypes.add(FieldType.STRING); // needs cell editor
		editableTypes.add(FieldType.SYMBOL); // needs cell editor
		editableTypes.add(FieldType.NUMBER); // needs cell editor
		editableTypes.add(FieldType.NUMBER_INT); // needs cell editor
		editableTypes.add(FieldType.NUMBER_LONG); // needs cell editor
		editableTypes.add(FieldType.DATE); // needs cell editor
		editableTypes.add(FieldType.TIMESTAMP); // needs cell editor
		editableTypes.add(FieldType.OBJECT_ID); // needs cell editor
		editableTypes.add(FieldType.BOOLEAN);
		// data types with regex literals
		editableTypes.add(FieldType.REGEX);
		// undefined type can be used to let user type anything
		editableTypes.add(FieldType.UNDEFINED);
		editableTypes.add(FieldType.BINARY);
	}
		
	protected static JsonParserMongoDB jsonParser = new JsonParserMongoDB();

	/**
	 * Opens typesPopup; createTypesList disables it and every other editor builder enables it
	 * again.
	 */
	protected final Button btnSelectEditorType;

	public SearchCriteriaPanel(Composite parent, ActionHandler actionHandler, Field field, DBValueConverter dbValueConverter,
		CellEditorProvider cellEditorProvider, int indentLevel)
	{
		super(parent, actionHandler, indentLevel);
		this.dbValueConverter = dbValueConverter;
		this.cellEditorProvider = cellEditorProvider;
		this.field = field;
		
		// Must run before the default operator is chosen below, since that choice reads
		// selEditorType; a field whose type is not in editableTypes becomes UNDEFINED and so
		// starts at "exists".
		setSelEditorType(field.getType());
		
		Label lblField = new Label(indentationContainer, SWT.NONE);
		lblField.setText("Field:");
		
		Composite fieldContainer = new Composite(indentationContainer, SWT.NONE);
			fieldContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			fieldContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(3).equalWidth(false).spacing(5, 5).margins(0, 0).extendedMargins(0, 0, 0, 0)
				.create()
			);
			
			searchField =  new Text(fieldContainer, SWT.BORDER);
			searchField.setText(field.getPathName());
			searchField.setLayoutData(DpiGridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false)
				.create());
			searchField.addModifyListener(new ModifyListener() {				
				@Override
				public void modifyText(ModifyEvent e) {
					// Every edit to the path, including a drop that replaces the text, is reported
					// so the owner can refresh.
					actionHandler.searchCriteriaChanged();
				}
			});
			// Relies on searchField already existing, since the drop target is attached to it.
			prepareDropTarget();
			
			ToolBar removeBtn = new ToolBar(fieldContainer, SWT.FLAT);
				removeBtn.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(false, false).create());
				ToolItem itm = new ToolItem(removeBtn, SWT.PUSH);
				itm.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_delete.png"));
				itm.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Returns without removing the item when the tool item's data is the
						// string "exited".
						if ("exited".equals(e.widget.getData())) return;
						actionHandler.removeSearchItem(SearchCriteriaPanel.this);						
					}
				});
			
		Label lblOps = new Label(indentationContainer, SWT.NONE);
		lblOps.setText("Ops:");
		
		Composite opsContainer = new Composite(indentationContainer, SWT.NONE);
			opsContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			opsContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(2).equalWidth(false).margins(0, 0).extendedMargins(0, 0, 0, 0)
				.create()
			);
			// A modifier choice only notifies the handler; it takes effect when getJson wraps the
			// operator part.
			searchOpMods = new Combo(opsContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
			searchOpMods.add(OP_MOD_NONE);
			searchOpMods.add(OP_MOD_NOT);
			searchOpMods.add(OP_MOD_ELEM_MATCH);
			searchOpMods.add(OP_MOD_NOT_ELEM_MATCH);
			searchOpMods.select(0);
			searchOpMods.setText(OP_MOD_NONE);
			searchOpMods.setLayoutData(DpiGridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false)
				.create()
			);
			searchOpMods.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					actionHandler.searchCriteriaChanged();
				}
			});
			
			searchOps = new Combo(opsContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
			searchOps.add(OP_EXISTS);
			searchOps.add(OP_CONTAINS);
			searchOps.add(OP_STARTS_WITH);
			searchOps.add(OP_ENDS_WITH);
			searchOps.add(OP_EQUALS);
			searchOps.add(OP_NE);
			searchOps.add(OP_IN);
			searchOps.add(OP_NIN);
			searchOps.add(OP_ALL);
			searchOps.add(OP_GT);
			searchOps.add(OP_GTE);
			searchOps.add(OP_LT);
			searchOps.add(OP_LTE);
			searchOps.add(OP_LELE);
			searchOps.add(OP_LTLE);
			searchOps.add(OP_LELT);
			searchOps.add(OP_LTLT);
			searchOps.add(OP_TYPE);
			searchOps.add(OP_CUSTOM);
			searchOps.add(OP_TEXT_SEARCH);
			
			// Indexes 0 and 4 are the positions of "exists" and "==" in the add order above, so
			// setText and select name the same item.
			if (selEditorType == FieldType.UNDEFINED) {
				searchOps.setText(OP_EXISTS);
				searchOps.select(0);
			} else {
				searchOps.setText(OP_EQUALS);
				searchOps.select(4);
			}
			
			searchOps.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
			searchOps.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The operator combo rebuilds the value area, unlike the modifier combo, which
					// only notifies.
					searchOpSelected();
				}
			});
			
		Label lblValue = new Label(indentationContainer, SWT.NONE);
		lblValue.setText("Value:");
		
		Composite editorContainer = new Composite(indentationContainer, SWT.NONE);
			editorContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			editorContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(2).equalWidth(false).spacing(2, 5).margins(0, 0).extendedMargins(0, 0, 0, 0)
				.create()
			);
			
			btnSelectEditorType = new Button(editorContainer, SWT.FLAT);
			btnSelectEditorType.setSelection(true);
			btnSelectEditorType.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).create());
			btnSelectEditorType.setToolTipText("Select the value type to enter here");			
			
			// Popup menu  
			
			typesPopup = new Menu(btnSelectEditorType);
			
			// One check item is added per editable type, labelled with the type's toString except
			// NUMBER, which is labelled "Number".
			for (FieldType type : editableTypes) {
				MenuItem mnType = new MenuItem(typesPopup, SWT.CHECK);
				if (type == FieldType.NUMBER) {
					mnType.setText("Number");
				}
				else {
					mnType.setText(type.toString());
				}
				mnType.addSelectionListener(new SelectionAdapter() {					
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Sets selEditorType before rebuilding so getJson and the menu checks
						// follow the choice. createEditor(type) keeps the current range mode, so a
						// range gets two editors of the new type, both seeded from the field's
						// value converted to that type.
						selEditorType = type; 
						createEditor(type);						
						btnSelectEditorType.setImage(TypeIconTreeLabelProvider.getImage(type));
						actionHandler.searchCriteriaChanged();
					}
				});
			}
			
			typesPopup.addMenuListener(new MenuAdapter() {
				@Override
				public void menuShown(MenuEvent e) {
					// Re-checks the items each time the menu opens, because selEditorType also
					// changes when an operator is picked, not only through this menu.
					MenuItem[] items = typesPopup.getItems();
					for (int i = 0; i < items.length; ++i) {
						if (items[i].getText().equals(selEditorType.toString())) {
							items[i].setSelection(true);
						}
						else {
							items[i].setSelection(false);
						}
					}
				}
			});
			
			btnSelectEditorType.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The popup is withheld for operators whose value type searchOpSelected fixes
					// itself: lists, existence, string matching, custom and text search.
					String op = searchOps.getText();
					if (op.equals(OP_NIN) || op.equals(OP_IN) || op.equals(OP_ALL) || op.equals(OP_EXISTS) ||
							op.equals(OP_CONTAINS) || op.equals(OP_STARTS_WITH) || op.equals(OP_ENDS_WITH) ||
							op.equals(OP_CUSTOM) || op.equals(OP_TEXT_SEARCH)) 
					{						
						return;
					}
					typesPopup.setVisible(true);
				}
			});
			
			valueEditorContainer = new Composite(editorContainer, SWT.NONE);
				valueEditorContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
				valueEditorContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
					.numColumns(3).equalWidth(false).margins(0, 0).extendedMargins(0, 0, 0, 0)
					.create()
				);
				
				// create the initial value editor for the selected search op
				searchOpSelected();
	}
	
	/*	Accepts a field path dropped as text onto the search field; the search field text is replaced
	 * only if the owner resolves the path to a known field.
	 */
	protected void prepareDropTarget() {
		// Captured before any highlight so dragLeave can restore the original colour.
		final Color txtBackground =  searchField.getBackground();
		int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT;
		DropTarget dropTarget = new DropTarget(searchField, operations);
		
		final TextTransfer textTransfer = TextTransfer.getInstance();
		Transfer[] types = new Transfer[] {textTransfer};
		dropTarget.setTransfer(types);
		
		dropTarget.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				// Highlights the box only when the dragged data is offered as text.
				if (textTransfer.isSupportedType(event.currentDataType)) {
					searchField.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
				}
			}
			
			@Override
			public void dragLeave(DropTargetEvent event) {
				searchField.setBackground(txtBackground);
			}
			
			@Override 
			public void drop(DropTargetEvent event) {
				if (textTransfer.isSupportedType(event.currentDataType)) {
					String text = (String)event.data;	
					// get Field instance by path
					Field field = actionHandler.getOwner().getDragField(text);
					if (field == null) {
						return;
					}
					// Setting the text fires the modify listener, so the handler is told about the
					// new path.
					searchField.setText(text);
				}
			}
		});
	}


	public void focusOnSearchField() {
		searchField.setFocus();
	}
	
	public void focusOnValueField() {
		// No editor exists in "has type" mode, so focus is left where it is.
		if (editor != null) {
			editor.setFocus();
		}
	}
	
	/* The search operation selection can add one or two value editors.
	*/
	private void searchOpSelected() {
		int index = searchOps.getSelectionIndex();		
		// getSelectionIndex returns -1 when no item is selected, and then nothing is rebuilt.
		if (index == -1) return;
		String op = searchOps.getItem(index);
		
		// The flag test means that switching, for example, from "==" to ">" matches no branch: the
		// editor and its typed value are kept and only the change is reported.
		if ((op.equals(OP_EQUALS) || op.equals(OP_NE) || op.equals(OP_GT) || op.equals(OP_GTE) ||
				op.equals(OP_LT) || op.equals(OP_LTE)) && !isShowingValueEditor) 
		{
			isShowingRange = false;
			isShowingValueEditor = true;
			// The first time, the editor type comes from the field; later the current value is
			// reused, so after leaving a range only the lower bound survives.
			if (editor == null) {
				setSelEditorType(field.getType());
				createEditor(selEditorType);
			}
			else {
				createEditor(selEditorType, editor.getValue(), isShowingRange);
			}
		}
		else if ((op.equals(OP_LELE) || op.equals(OP_LELT) || op.equals(OP_LTLE) || op.equals(OP_LTLT)) && !isShowingRange) {
			// Coming from a single editor, both bounds start with its value, because createEditor
			// seeds the upper editor with the same value.
			isShowingRange = true;
			isShowingValueEditor = false; // no need for non-range 
			if (editor == null) {
				setSelEditorType(field.getType());
				createEditor(selEditorType);
			}
			else {
				createEditor(selEditorType, editor.getValue(), isShowingRange);
			}
		}
		else if (op.equals(OP_EXISTS)) {
			isShowingRange = false;
			isShowingValueEditor = false;
			// "exists" uses a boolean editor preset to true; selEditorType is set so getJson
			// serializes that value instead of reading raw text.
			selEditorType = FieldType.BOOLEAN;
			createEditor(FieldType.BOOLEAN, new Boolean(true), false);
		}				
		else if (op.equals(OP_IN) || op.equals(OP_NIN) ||op.equals(OP_ALL) || op.equals(OP_CUSTOM)) {
			isShowingRange = false;
			isShowingValueEditor = false;
			// UNDEFINED gives a plain string editor so a list such as 1, 2 can be typed; getJson
			// adds the brackets.
			selEditorType = FieldType.UNDEFINED; // allow to type any value
			// create editor here unless it has been created and initialized before
			if (editor == null) {
				// The first time, the editor is seeded with the field value as text. Later the
				// current value is reused through String.valueOf, which turns a null value into
				// "null".
				createEditor(FieldType.UNDEFINED, getFieldValueAsString(), false);
			}
			else {
				createEditor(FieldType.UNDEFINED, String.valueOf(editor.getValue()), false);
			}
		}
		else if (op.equals(OP_CONTAINS) || op.equals(OP_STARTS_WITH) || op.equals(OP_ENDS_WITH)) {
			isShowingRange = false;
			isShowingValueEditor = false;
			// String matching always edits a string; getJson escapes it into a regex literal.
			selEditorType = FieldType.STRING;
			// create editor here unless it has been created and initialized before
			if (editor == null) {
				// Through createEditor(type) the field value is used only when the field itself is
				// a STRING; otherwise the value passed is null.
				createEditor(FieldType.STRING);				
			}
			else {
				createEditor(FieldType.STRING, String.valueOf(editor.getValue()), false);
			}
		}
		else if (op.equals(OP_TEXT_SEARCH)) {
			isShowingRange = false;
			isShowingValueEditor = false;
			selEditorType = FieldType.STRING;			
			// Text search always starts with an empty query and does not reuse the previous value.
			createTextIndexEditor("");
		}
		else if (op.equals(OP_TYPE)) {
			isShowingRange = false;
			isShowingValueEditor = false;
			// "has type" leaves selEditorType unchanged, since no value editor is built.
			createTypesList();
		}
		
		// Reached for every selection, including the cases where nothing was rebuilt.
		actionHandler.searchCriteriaChanged();
	}
	

	/**
	 * Types outside editableTypes fall back to UNDEFINED, which gets a free-text editor.
	 */
	private void setSelEditorType(FieldType type) {
		if (editableTypes.contains(type)) {
			selEditorType = type;
		}
		else {
			selEditorType = FieldType.UNDEFINED;
		}
	}


	/**
	 * Int, long and undefined values use toString, so 5 becomes "5". Other editable types are
	 * serialized as JSON text, and any other type gives "".
	 */
	private Object getFieldValueAsString() {
		String value = "";		
		if (field.getType() == FieldType.NUMBER_INT || field.getType() == FieldType.NUMBER_LONG || 
				field.getType() == FieldType.UNDEFINED) {
			value = field.getValue().toString();
		}
		else if (editableTypes.contains(field.getType())) {
			value = dbValueConverter.getJsonSerializer().serialize(field.getValue()).text;
		} 
		return value;
	}


	/* Create a value editor of a given type in the value container, this method also disposes all previous 
	 * editors to save space for new (dropdown types list may also be disposed, if present)
	 * */	
	private void createEditor(FieldType type) {
		// Converts the field's value to the chosen numeric type, so an int field holding 5 opened
		// as NUMBER starts at Double 5.0. Non-numeric types reuse the value only when the type
		// matches, and pass null otherwise.
		Object value = null;
		// some types need a conversion
		if (type == FieldType.NUMBER)  {
			if (field.getType() == FieldType.NUMBER_INT) {
				// Unboxing casts assume the field's value object matches its declared type:
				// Integer for NUMBER_INT, Long for NUMBER_LONG, Double for NUMBER.
				int i =  (Integer)field.getValue();
				value = new Double(i);
			}
			else if (field.getType() == FieldType.NUMBER_LONG) {
				long l =  (Long)field.getValue();
				value = new Double(l);				
			}
			else if (field.getType() == FieldType.NUMBER) {
				value = field.getValue();
			}
		}
		else if (type == FieldType.NUMBER_LONG) {
			if (field.getType() == FieldType.NUMBER_INT) {
				int i = (Integer)field.getValue();
				value = new Long(i);
			}
			else if (field.getType() == FieldType.NUMBER) {
				double d = (Double)field.getValue();
				// The cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
				value = new Long((long)d);
			}
			else if (field.getType() == FieldType.NUMBER_LONG) {
				value = field.getValue();
			}
		}
		else if (type == FieldType.NUMBER_INT) {
			if (field.getType() == FieldType.NUMBER_LONG) {
				long l = (Long)field.getValue();
				// Casting a long to int keeps the low 32 bits, so 4294967297L becomes 1.
				value = new Integer((int)l);
			}
			else if (field.getType() == FieldType.NUMBER){
				double d = (Double)field.getValue();
				value = new Integer((int)d);
			}
			else if (field.getType() == FieldType.NUMBER_INT) {
				value = field.getValue();
			}
		}
		else { // most types don't need the field value to be replaced with converted one
			if (type == field.getType()){
				value = field.getValue();
			}
		}
		
		// Passes the current range mode so a type change in a range keeps both editors.
		createEditor(type, value, isShowingRange);		
	}

	/**
	 * Disposes all five possible widgets first so the container holds only the new ones. Nulling
	 * them lets focusOnValueField, getJson and later rebuilds test which widgets are present.
	 */
	private void createEditor(FieldType type, Object value, boolean isRange) {
		if (editor != null) {
			editor.dispose();
			editor = null;
		}
		if (editorCeil != null) {
			editorCeil.dispose();
			editorCeil = null;
		}
		if (lblRangeSep != null) {
			lblRangeSep.dispose();
			lblRangeSep = null;
		}
		if (comboTypes != null) {
			comboTypes.dispose();
			comboTypes = null;
		}
		if (comboTextLang != null) {
			comboTextLang.dispose();
			comboTextLang = null;
		}		
		
		// Re-enabled here because createTypesList disables it.
		btnSelectEditorType.setEnabled(true);
		
		// For a type outside editableTypes no editor is created and editor stays null, so getJson
		// writes an empty value.
		if (editableTypes.contains(type)) {
			if (type == FieldType.UNDEFINED) {
				// as a cell editor must have a type (even for UNDEFINED) we use String now								
				editor = cellEditorProvider.createStandaloneEditor(FieldType.STRING, valueEditorContainer);
			}
			else {
				editor = cellEditorProvider.createStandaloneEditor(type, valueEditorContainer);
			}
			editor.setValue(value);
			
			// register interface with actionHandler
			if (editor instanceof StandaloneTextCellEditor) {
				StandaloneTextCellEditor txtEditor = (StandaloneTextCellEditor)editor;
				txtEditor.getText().addModifyListener(new ModifyListener() {					
					@Override
					public void modifyText(ModifyEvent e) {
						actionHandler.searchCriteriaChanged();
					}
				});
				txtEditor.getText().addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						if (e.keyCode == SWT.CR) {
							actionHandler.startSearch();
						}
					}
				});
			}
			else if (editor instanceof StandaloneDialogCellEditor) {
				((StandaloneDialogCellEditor)editor).addValueModifiedListener(new ModifyListener() {					
					@Override
					public void modifyText(ModifyEvent e) {
						actionHandler.searchCriteriaChanged();
					}
				});
			}
			
			// In range mode the three grid columns hold the lower editor, the "-" label and the
			// upper editor, each spanning one column.
			if (isRange) {
				lblRangeSep = new Label(valueEditorContainer, SWT.NONE);
				lblRangeSep.setText("-");
				
				if (type == FieldType.UNDEFINED) {
					// as a cell editor must have a type (even for UNDEFINED) we use String now								
					editorCeil = cellEditorProvider.createStandaloneEditor(FieldType.STRING, valueEditorContainer);
				}
				else {
					editorCeil = cellEditorProvider.createStandaloneEditor(type, valueEditorContainer);
				}
				editor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, true).create());
				// The upper bound starts with the same value as the lower one.
				editorCeil.setValue(value);
				editorCeil.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, true).create());
				
				// register interface with actionHandler
				if (editorCeil instanceof StandaloneTextCellEditor) {
					StandaloneTextCellEditor txtEditor = (StandaloneTextCellEditor)editorCeil;
					txtEditor.getText().addModifyListener(new ModifyListener() {					
						@Override
						public void modifyText(ModifyEvent e) {
							actionHandler.searchCriteriaChanged();
						}
					});
					txtEditor.getText().addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							if (e.keyCode == SWT.CR) {
								actionHandler.startSearch();
							}
						}
					});
				}
				else if (editorCeil instanceof StandaloneDialogCellEditor) {
					((StandaloneDialogCellEditor)editorCeil).addValueModifiedListener(new ModifyListener() {					
						@Override
						public void modifyText(ModifyEvent e) {
							actionHandler.searchCriteriaChanged();
						}
					});
				}
			}
			else { // not isRange
				// A single editor spans all three columns so it fills the row.
				editor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(3, 1).grab(true, true).create());
			}
		}
		
		// The button icon follows the type even when no editor was built.
		btnSelectEditorType.setImage(TypeIconTreeLabelProvider.getImage(type));
		valueEditorContainer.layout(true);
		// Swapping widgets can change the row height, so the owner is told to re-layout.
		actionHandler.searchItemHeightChanged();
	}
	
	/**
	 * Builds a string editor spanning two columns with a language combo in the third; it disposes
	 * the same widgets as createEditor first.
	 */
	private void createTextIndexEditor(String value) {
		if (editor != null) {
			editor.dispose();
			editor = null;
		}
		if (editorCeil != null) {
			editorCeil.dispose();
			editorCeil = null;
		}
		if (lblRangeSep != null) {
			lblRangeSep.dispose();
			lblRangeSep = null;
		}
		if (comboTypes != null) {
			comboTypes.dispose();
			comboTypes = null;
		}
		if (comboTextLang != null) {
			comboTextLang.dispose();
			comboTextLang = null;
		}	
		
		btnSelectEditorType.setEnabled(true);
		
		// only STRING editor is allowed
		editor = cellEditorProvider.createStandaloneEditor(FieldType.STRING, valueEditorContainer);
		editor.setValue(value);		
		editor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(true, true).create());
		
		// The cast assumes the STRING standalone editor is a text editor.
		StandaloneTextCellEditor txtEditor = (StandaloneTextCellEditor)editor;
		txtEditor.getText().addModifyListener(new ModifyListener() {					
			@Override
			public void modifyText(ModifyEvent e) {
				actionHandler.searchCriteriaChanged();
			}
		});
		txtEditor.getText().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					actionHandler.startSearch();
				}
			}
		});
		
		comboTextLang = new Combo(valueEditorContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboTextLang.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				actionHandler.searchCriteriaChanged();
			}
		});
		
		// Index 0 means no language; item i+1 is TEXT_LANGUAGES[i], which is why getJson subtracts
		// one from the selection.
		comboTextLang.add(""); // no language (default)
		for (int i = 0; i < IndexInfo.TEXT_LANGUAGES.length; ++i) {
			comboTextLang.add(IndexInfo.TEXT_LANGUAGES[i].getFirst());
		}
		
		btnSelectEditorType.setImage(TypeIconTreeLabelProvider.getImage(FieldType.STRING));
		valueEditorContainer.layout(true);
		actionHandler.searchItemHeightChanged();
	}

	

	/**
	 * Replaces the value editors with a read-only combo of type names; the chosen name is turned
	 * into a type id in getJson.
	 */
	private void createTypesList() {
		if (editor != null) {
			editor.dispose();
			editor = null;
		}
		if (editorCeil != null) {
			editorCeil.dispose();
			editorCeil = null;
		}
		if (lblRangeSep != null) {
			lblRangeSep.dispose();
			lblRangeSep = null;
		}
		// Not set to null, because the field is assigned a new combo right below.
		if (comboTypes != null) {			
			comboTypes.dispose();
		}
		if (comboTextLang != null) {
			comboTextLang.dispose();
			comboTextLang = null;
		}
		comboTypes = new Combo(valueEditorContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboTypes.add(FieldType.NUMBER.toString());
		comboTypes.add(FieldType.STRING.toString());
		comboTypes.add(FieldType.OBJECT.toString());
		comboTypes.add(FieldType.ARRAY.toString());
		comboTypes.add(FieldType.BINARY.toString());
		comboTypes.add(FieldType.UNDEFINED.toString());
		comboTypes.add(FieldType.OBJECT_ID.toString());
		comboTypes.add(FieldType.BOOLEAN.toString());
		comboTypes.add(FieldType.DATE.toString());
		comboTypes.add(FieldType.NULL.toString());
		comboTypes.add(FieldType.REGEX.toString());
		comboTypes.add(FieldType.CODE.toString());
		comboTypes.add(FieldType.SYMBOL.toString());
		comboTypes.add(FieldType.CODE_WITH_SCOPE.toString());
		comboTypes.add(FieldType.NUMBER_INT.toString());
		comboTypes.add(FieldType.TIMESTAMP.toString());
		comboTypes.add(FieldType.NUMBER_LONG.toString());
		comboTypes.add(FieldType.MIN_KEY.toString());
		comboTypes.add(FieldType.MAX_KEY.toString());
		
		// Preselects the field's own type.
		comboTypes.setText(field.getType().toString());
		comboTypes.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(3, 1).grab(true, true).create());
		comboTypes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				actionHandler.searchCriteriaChanged();
			}
		});
		
		// The type is chosen in the combo here, so the type button is disabled until another
		// editor builder enables it again.
		btnSelectEditorType.setEnabled(false);
		
		valueEditorContainer.layout(true);
		actionHandler.searchItemHeightChanged();
	}

	@Override
	public String getJson() {
		// Counts the braces opened before the operator part; the loop at the end closes them all.
		int closingBraces = 0;
		StringBuilder json = new StringBuilder();
		// A criterion with an indent level above zero is wrapped in its own braces.
		if (indentLevel > 0) {
			json.append("{ ");
			++closingBraces;
		}
		String opMod = searchOpMods.getText();
		String op = searchOps.getText();
		
		// Text search ignores both the field path and the modifier, writing only the $text key.
		if (op.equals(OP_TEXT_SEARCH)) {
			json.append("$text: "); // {$text: {$search: <stringquery>, $language: "<language>" } }
		}
		else {		
			json.append('"');
			json.append(searchField.getText());
			json.append('"');
			json.append(": ");
			if (opMod.equals(OP_MOD_NOT)) {
				json.append("{ $not: ");
				++closingBraces;
			}
			else if (opMod.equals(OP_MOD_ELEM_MATCH)) {
				json.append("{ $elemMatch: ");
				++closingBraces;
			}
			else if (opMod.equals(OP_MOD_NOT_ELEM_MATCH)) {
				// "not elemMatch" opens two braces, so the closing count rises by two.
				json.append("{ $not: { $elemMatch: ");
				closingBraces += 2;
			}
			else if (!opMod.isEmpty()) {
				json.append(opMod);
				json.append(": ");
				++closingBraces;
			}
		}
		
		String value1 = "";
		String value2 = "";
		
		if (editor != null) { // there may be value editors that are not present (e.g. for "has type")			
			// Raw editor text is used for free-text, int and long editors and for string
			// operators, which escape it themselves. Other types go through the JSON serializer,
			// so a date or object id gets its JSON form.
			if (selEditorType == FieldType.UNDEFINED || selEditorType == FieldType.NUMBER_INT ||
					selEditorType == FieldType.NUMBER_LONG || op.equals(OP_CONTAINS) || op.equals(OP_STARTS_WITH) ||
					op.equals(OP_ENDS_WITH) || op.equals(OP_TEXT_SEARCH)) 
			{
				value1 = editor.getText().getText();
			}
			else { // editableTypes
				value1 = dbValueConverter.getJsonSerializer().serialize(editor.getValue()).text;
			}
		}
		
		// Only a range operator has an upper editor; otherwise value2 stays empty.
		if (editorCeil != null) {
			if (selEditorType == FieldType.UNDEFINED || selEditorType == FieldType.NUMBER_INT ||
					selEditorType == FieldType.NUMBER_LONG) 
			{
				value2 = editorCeil.getText().getText();
			}
			else { // editableTypes
				value2 = dbValueConverter.getJsonSerializer().serialize(editorCeil.getValue()).text;
			}
		}
		
			
		// "==" writes the bare value, e.g. "age": 5.
		if (op.equals(OP_EQUALS)) {
			json.append(value1);
		}
		else if (op.equals(OP_NE)) {
			json.append("{ $ne: ");
			json.append(value1);
			json.append(" }");
		}
		else if (op.equals(OP_EXISTS)) {
			json.append("{ $exists: ");
			json.append(value1);
			json.append(" }");
		}
		else if (op.equals(OP_GT)) {
			json.append("{ $gt: ");
			json.append(value1);
			json.append(" }");
		}
		else if (op.equals(OP_GTE)) {
			json.append("{ $gte: ");
			json.append(value1);
			json.append(" }");
		}
		else if (op.equals(OP_LT)) {
			json.append("{ $lt: ");
			json.append(value1);
			json.append(" }");
		}
		else if (op.equals(OP_LTE)) {
			json.append("{ $lte: ");
			json.append(value1);
			json.append(" }");
		}
		else if (op.equals(OP_LTLT)) {
			// Range example: "< ... <" with bounds 1 and 9 gives { $gt: 1, $lt: 9 }.
			json.append("{ $gt: ");
			json.append(value1);
			json.append(", $lt: ");
			json.append(value2);
			json.append(" }");
		}
		else if (op.equals(OP_LELT)) {
			json.append("{ $gte: ");
			json.append(value1);
			json.append(", $lt: ");
			json.append(value2);
			json.append(" }");			
		}
		else if (op.equals(OP_LTLE)) {
			json.append("{ $gt: ");
			json.append(value1);
			json.append(", $lte: ");
			json.append(value2);
			json.append(" }");			
		}
		else if (op.equals(OP_LELE)) {
			json.append("{ $gte: ");
			json.append(value1);
			json.append(", $lte: ");
			json.append(value2);
			json.append(" }");			
		}
		else if (op.equals(OP_IN)) {
			// The typed text is placed between brackets, so typing 1, 2 gives { $in: [1, 2] }.
			json.append("{ $in: [");
			json.append(value1);
			json.append("] }");
		}
		else if (op.equals(OP_NIN)) {
			json.append("{ $nin: [");
			json.append(value1);
			json.append("] }");
		}
		else if (op.equals(OP_ALL)) {
			json.append("{ $all: [");
			json.append(value1);
			json.append("] }");
		}
		else if (op.equals(OP_CONTAINS)) { // case-insensitive regex search for substring
			json.append("/.*");
			json.append(JSONEscapers.REGEX_QUOTE_ESCAPER.escape(value1));
			json.append(".*/i");
		}
		else if (op.equals(OP_STARTS_WITH)) { // case-insensitive regex search for substring
			json.append("/^");
			json.append(JSONEscapers.REGEX_QUOTE_ESCAPER.escape(value1));
			json.append(".*/i");
		}
		else if (op.equals(OP_ENDS_WITH)) { // case-insensitive regex search for substring
			json.append("/.*");
			json.append(JSONEscapers.REGEX_QUOTE_ESCAPER.escape(value1));
			json.append("$/i");
		}
		else if (op.equals(OP_TYPE)) {
			// When the combo exists, its type name is mapped back to a FieldType and written as
			// its numeric MongoDB type id.
			if (comboTypes != null) {
				FieldType type  = FieldType.fromString(comboTypes.getText());
				json.append("{ $type: ");
				json.append(type.getMongoTypeId());
				json.append(" }");
			}
		}
		else if (op.equals(OP_CUSTOM)) {
			// A custom value is inserted verbatim, so it must already be a valid query expression.
			json.append(value1);
		}
		else if (op.equals(OP_TEXT_SEARCH)) {
			// { $search: "<stringquery>", $language: "<language>" }
			json.append("{ $search: ");
			// Serializing turns the raw query text into a JSON string literal.
			json.append(dbValueConverter.getJsonSerializer().serialize(value1).text);
			// A selection index of 0, or -1 when nothing is picked, writes no $language.
			if ((comboTextLang != null) && (comboTextLang.getSelectionIndex() > 0)) {
				int selIndex = comboTextLang.getSelectionIndex() - 1;
				// Guards the array access, e.g. index 1 reads TEXT_LANGUAGES[0] and writes its
				// second part in lower case.
				if (selIndex < IndexInfo.TEXT_LANGUAGES.length) {			
					json.append(", $language: ");
					json.append('"');
					json.append(IndexInfo.TEXT_LANGUAGES[selIndex].getSecond().toLowerCase());
					json.append('"');
				}
			}
			json.append(" }");
		}
		
		// Closes the counted braces. With indent level 1, modifier "not", field age, operator ">"
		// and value 5, the result is { "age": { $not: { $gt: 5 } } }.
		for (int i = 0; i < closingBraces; ++i) {
			json.append(' ');
			json.append('}');
		}
		
		return json.toString();
	}		
}
