/*
 * Checks the JSON that the query builder produces, and the order the document table's comparator
 * gives. The test class acts as the pane's owner, storing the query, projection and sort JSON that
 * the pane passes to setQueryBase, setQueryFields and setQuerySort. The tests read these right
 * after each driver call. Each test gets a new shell and pane, with the converter's zone set to
 * UTC and restored afterwards. QueryBuilderDriver adds rows by firing the same events a user's
 * clicks would.
 */
package t3.dataman.mongodb.gui.querybuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bson.types.BSONTimestamp;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import t3.dataman.TestSupport;
import t3.dataman.gui.SearchPane;
import t3.utils.DBValueConverter;
import t3.utils.docsview.DocsTableViewComparatorMongo;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.mongodb.editors.CellEditorProviderMongo;
import t3.utils.document.Field;
import t3.utils.mongodb.MongoConverter;

/** The rules the query builder's JSON and the column sort rest on. */
class QueryBuilderTest extends TestSupport implements SearchPane.Owner {
  private Shell shell;
  private QueryBuilderDriver builder;
  private String query;
  private String fields;
  private String sort;

  @BeforeEach
  void openPane() {
    // UTC makes new Date(0) print as 1970-01-01T00:00:00.000+0000.
    MongoConverter.resetTimezone(TimeZone.getTimeZone("UTC"));
    shell = new Shell(display);
    builder = new QueryBuilderDriver(new SearchPaneMongo(shell, this));
  }

  @AfterEach
  void closePane() {
    shell.dispose();
    MongoConverter.resetTimezone(TimeZone.getDefault());
  }

  /**
   * Choosing the operator fires Selection, so the row rebuilds before its JSON is read.
   */
  private static String op(SearchCriteriaPanel panel, String op) {
    QueryBuilderDriver.select(panel.searchOps, op);
    return panel.getJson();
  }

  @Test
  void eachOperatorGivesItsClause() {
    SearchCriteriaPanel p = builder.criteria("age", "5");
    // "5" matches the digits pattern, so the driver switched the row to Number, which prints as
    // 5.0.
    assertEquals("\"age\": 5.0", p.getJson());
    assertEquals("\"age\": { $ne: 5.0 }", op(p, "!="));
    assertEquals("\"age\": { $gt: 5.0 }", op(p, ">"));
    assertEquals("\"age\": { $gte: 5.0 }", op(p, ">="));
    assertEquals("\"age\": { $lt: 5.0 }", op(p, "<"));
    assertEquals("\"age\": { $lte: 5.0 }", op(p, "<="));
    // The range operators take their upper bound from editorCeil, while 5 stays as the lower
    // bound.
    op(p, "<= ... <=");
    p.editorCeil.getText().setText("9");
    assertEquals("\"age\": { $gte: 5.0, $lte: 9.0 }", p.getJson());
    assertEquals("\"age\": { $gt: 5.0, $lt: 9.0 }", op(p, "< ... <"));
    assertEquals("\"age\": { $gte: 5.0, $lt: 9.0 }", op(p, "<= ... <"));
    assertEquals("\"age\": { $gt: 5.0, $lte: 9.0 }", op(p, "< ... <="));
    op(p, "in");
    p.editor.getText().setText("1, 'a'");
    assertEquals("\"age\": { $in: [1, 'a'] }", p.getJson());
    assertEquals("\"age\": { $nin: [1, 'a'] }", op(p, "nin"));
    assertEquals("\"age\": { $all: [1, 'a'] }", op(p, "all"));
    assertEquals("\"age\": { $exists: true }", op(p, "exists"));
    op(p, "contains");
    p.editor.getText().setText("a.b");
    // "contains" escapes the dot and wraps the text in .* on both sides, with the i flag; "starts
    // with" anchors with ^ and "ends with" with $.
    assertEquals("\"age\": /.*a\\.b.*/i", p.getJson());
    assertEquals("\"age\": /^a\\.b.*/i", op(p, "starts with"));
    assertEquals("\"age\": /.*a\\.b$/i", op(p, "ends with"));
    op(p, "has type");
    p.comboTypes.setText("Int32");
    // The type chosen by name is written as its numeric BSON code, 16 for Int32.
    assertEquals("\"age\": { $type: 16 }", p.getJson());
    // After "has type", choosing != compares against an empty string rather than the earlier text.
    assertEquals("\"age\": { $ne: \"\" }", op(p, "!="));
    op(p, "(custom)");
    p.editor.getText().setText("{ $mod: [2, 0] }");
    assertEquals("\"age\": { $mod: [2, 0] }", p.getJson());
    op(p, "text search");
    p.editor.getText().setText("\"ripe fruit\"");
    p.comboTextLang.select(3);
    // The quotes of the phrase are escaped inside $search, and the chosen language is added as
    // $language.
    assertEquals("$text: { $search: \"\\\"ripe fruit\\\"\", $language: \"english\" }", p
      .getJson());
  }

  @Test
  void modifiersWrapTheClause() {
    SearchCriteriaPanel p = builder.criteria("age", "5");
    op(p, ">");
    QueryBuilderDriver.select(p.searchOpMods, "not");
    // Modifiers wrap the operator clause; with both, $not is the outer wrapper and $elemMatch the
    // inner one.
    assertEquals("\"age\": { $not: { $gt: 5.0 } }", p.getJson());
    QueryBuilderDriver.select(p.searchOpMods, "elemMatch");
    assertEquals("\"age\": { $elemMatch: { $gt: 5.0 } }", p.getJson());
    QueryBuilderDriver.select(p.searchOpMods, "not elemMatch");
    assertEquals("\"age\": { $not: { $elemMatch: { $gt: 5.0 } } }", p.getJson());
  }

  @Test
  void valuesOfEachTypeAreWrittenAsShellJson() {
    SearchCriteriaPanel p = builder.criteria("v", "x");
    assertEquals("\"v\": \"x\"", p.getJson());
    String[][] cases = { { "ObjectId", "ObjectId('5f0000000000000000000001')",
      "\"v\": ObjectId(\"5f0000000000000000000001\")" }, { "Int64", "7", "\"v\": 7" },
      { "Int32", "NumberInt(7)", "\"v\": NumberInt(7)" }, { "Boolean", "false", "\"v\": false" },
      { "Regular Expression", "/^a/i", "\"v\": /^a/i" }, { "Undefined", "null", "\"v\": null" } };
    for (String[] c : cases) {
      // Switching the type and then setting the text gives shell JSON per type: Int64 stays a bare
      // 7, and Undefined is written as null.
      QueryBuilderDriver.type(p, c[0]);
      p.editor.getText().setText(c[1]);
      assertEquals(c[2], p.getJson(), c[0]);
    }
    QueryBuilderDriver.type(p, "Date");
    // A Date is set on the editor as a value rather than typed as text.
    p.editor.setValue(new Date(0));
    assertEquals("\"v\": ISODate(\"1970-01-01T00:00:00.000+0000\")", p.getJson());
  }

  @Test
  void queriesNestShiftAndDropOperatorsWithTheirChildren() {
    builder.criteria("a", "1");
    // "$or" opens a group that later rows join, and "$and" opens another group nested in it.
    builder.bar("$or");
    builder.criteria("b", "2");
    builder.bar("$and");
    builder.criteria("c", "3");
    assertEquals("{ \"a\": 1.0, $or: [ { \"b\": 2.0 }, { $and: [ { \"c\": 3.0 } ] } ] }", query);
    // Each shift button press moves out one level, so after two presses row d lands at the top
    // beside a.
    builder.bar("\u21E4");
    builder.bar("\u21E4");
    builder.criteria("d", "4");
    assertEquals("{ \"a\": 1.0, $or: [ { \"b\": 2.0 }, { $and: [ { \"c\": 3.0 } ] } ], "
      + "\"d\": 4.0 }", query);
    // Removing the $or row, at index 1, also removes b, the $and group and c beneath it.
    builder.pane.removeSearchItem(builder.pane.searchItemPanels.get(1));
    assertEquals("{ \"a\": 1.0, \"d\": 4.0 }", query);
    builder.pane.clear(true);
    assertEquals("{}", query);
  }

  @Test
  void projectionsIncludeOrExcludeAndIdMayBeExcludedAlone() {
    ProjectionPanel name = builder.projection("name");
    ProjectionPanel id = builder.projection("_id");
    // Projection rows start as includes. _id may be excluded alone while name stays included, and
    // excluding then including name brings it back to 1.
    assertEquals("{\"name\": 1, \"_id\": 1}", fields);
    QueryBuilderDriver.select(id.projectionOps, ProjectionPanel.OP_EXCLUDE);
    assertEquals("{\"name\": 1, \"_id\": 0}", fields);
    QueryBuilderDriver.select(name.projectionOps, ProjectionPanel.OP_EXCLUDE);
    QueryBuilderDriver.select(name.projectionOps, ProjectionPanel.OP_INCLUDE);
    assertEquals("{\"name\": 1, \"_id\": 0}", fields);
    builder.projection("x");
    // A new projection row is added at the end of the object.
    assertTrue(fields.endsWith("\"x\": 1}"));
  }

  @Test
  void sortsAscendOrDescend() {
    builder.sort("a", true);
    builder.sort("b", false);
    // Choosing OP_DESC writes -1; sort rows keep the order they were added in.
    assertEquals("{\"a\": 1, \"b\": -1}", sort);
  }

  @Test
  void theComparatorOrdersValuesAsMongoDbOrdersTypes() {
    DocsTableViewComparatorMongo comparator = new DocsTableViewComparatorMongo();
    comparator.setColumn(1);
    // The values are listed in MongoDB's ascending type order, with numbers of three Java types
    // side by side. Each neighbouring pair must compare below zero.
    Object[] ordered = { new MinKey(), null, 1, 2.5, 3L, "a", "b", new org.bson.BasicBSONObject(),
      List.of(1), new byte[0], new ObjectId(), false, true, new Date(0), new BSONTimestamp(1, 1),
      java.util.regex.Pattern.compile("a"), new MaxKey() };
    for (int i = 1; i < ordered.length; i++) {
      Field before = new Field("f", MongoConverter.typeOf(ordered[i - 1]), ordered[i - 1]);
      Field after = new Field("f", MongoConverter.typeOf(ordered[i]), ordered[i]);
      assertTrue(comparator.compare(null, before, after) < 0, i + ": " + ordered[i]);
    }
  }

  /**
   * Owner callbacks the tests do not use do nothing or return fixed values.
   */
  @Override
  public void hideSearchPane() {
  }

  @Override
  public Field getDragField(String path) {
    return null;
  }

  @Override
  public DBValueConverter getDBValueConverter() {
    return new MongoConverter();
  }

  @Override
  public CellEditorProvider getCellEditorProvider() {
    return new CellEditorProviderMongo();
  }

  /**
   * The pane pushes the whole query here after each change, so this field always holds the latest
   * JSON.
   */
  @Override
  public void setQueryBase(String json) {
    query = json;
  }

  @Override
  public void setQueryFields(String json) {
    fields = json;
  }

  @Override
  public void setQuerySort(String json) {
    sort = json;
  }

  @Override
  public void runQuery() {
  }
}
