/*
 * Tests the query shell: running commands in a view, key completion in the editor, and the schema
 * scanner and completer against FakeShell. FakeShell records each command and answers it
 * synchronously with the output at the front of its queue. The first two tests connect to the test
 * server and point the shell executable setting at stubs/mongo, and the rest work only on
 * FakeShell's hand-set status and outputs.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.junit.jupiter.api.Test;

import t3.dataman.gui.megashell.MegaShell;
import t3.dataman.gui.megashell.ShellOutput;
import t3.dataman.gui.megashell.ShellStatus;
import t3.dataman.gui.megashell.ShellView;
import t3.dataman.mongodb.gui.autocomplete.MongoDbShellAutoCompleter;
import t3.dataman.mongodb.gui.autocomplete.ShellSchemaScanner;
import t3.utils.EnvironmentElement;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.properties.AppProperties;

class ShellTest extends TestSupport {

  /** A shell that answers every command at once with the next of its outputs. */
  static class FakeShell extends MegaShell {
    final List<String> commands = new ArrayList<>();
    final List<ShellOutput> outputs = new ArrayList<>();
    String database = "db";

    FakeShell() {
      super("host", 1, "db");
    }

    @Override
    public ShellStatus getShellStatus() {
      return new ShellStatus("host:1", database, true);
    }

    @Override
    public void execute(String command, Function<ShellOutput, Void> callback) {
      commands.add(command);
      // The callback runs before execute returns, and an empty queue throws
      // IndexOutOfBoundsException, so tests must queue one answer per command they expect.
      callback.apply(outputs.remove(0));
    }

    void answer(String text, boolean ok) {
      // The output's status records the database as it was when the answer was queued.
      outputs.add(new ShellOutput(text, new ShellStatus("host:1", database, ok)));
    }
  }

  private static TreeSet<String> keys(List<EnvironmentElement> elements) {
    TreeSet<String> keys = new TreeSet<>();
    elements.forEach(e -> keys.add(e.getName()));
    return keys;
  }

  @Test
  void executeRunsACommandAndShowsItsOutput() {
    client.getDB("sh").getCollection("items").insert(new BasicDBObject("name", "lamp"));
    AppProperties.INSTANCE.setMegaShellExecutablePath(new File("stubs/mongo").getAbsolutePath());
    ConnectionNode node = connect(port);
    ShellView view = window.openShell(node.getDatabase("sh"));
    view.getEditor().getDocument().set("db.items.find({}, {_id: 0, name: 1})");
    view.execute();
    waitUntil(() -> view.getOutput().contains("lamp"));
    view.getEditor().getDocument().set("db.items.find({");
    view.execute();
    // The unclosed find({ must produce a SyntaxError in the output.
    waitUntil(() -> view.getOutput().contains("SyntaxError"));
    controller.closeConnection(node.getConnection());
  }

  @Test
  void completionProposesTheCollectionsKeysOnceTheScanHasAnswered() {
    client.getDB("sh").getCollection("nested").insert(BasicDBObject.parse(
      "{a: {b: 1}, c: [{d: 1}]}"));
    AppProperties.INSTANCE.setMegaShellExecutablePath(new File("stubs/mongo").getAbsolutePath());
    ConnectionNode node = connect(port);
    ShellView view = window.openShell(node.getDatabase("sh"));
    String code = "db.nested.find({";
    view.getEditor().getDocument().set(code);
    // No keys are proposed until the scan has answered.
    assertEquals(0, view.getProcessor().computeCompletionProposals(view.getEditor(), code
      .length()).length);
    List<String> shown = new ArrayList<>();
    // Retries until a round returns proposals, so shown holds only that first non-empty round.
    waitUntil(() -> {
      for (ICompletionProposal p : view.getProcessor().computeCompletionProposals(view
        .getEditor(), code.length()))
        shown.add(p.getDisplayString());
      return !shown.isEmpty();
    });
    // Keys are sorted, and keys inside the nested document appear dotted (a.b) while keys inside
    // the array (c.d) do not.
    assertEquals(List.of("_id", "a", "a.b", "c"), shown);
    org.eclipse.jface.text.IDocument doc = view.getEditor().getDocument();
    ICompletionProposal nested = view.getProcessor().computeCompletionProposals(view.getEditor(),
      code.length())[2];
    // a.b is inserted in quotes because it holds a dot, and the caret lands after the closing
    // quote.
    nested.apply(doc);
    assertEquals(code + "\"a.b\"", doc.get());
    assertEquals(doc.getLength(), nested.getSelection(doc).x);
    doc.set(doc.get() + ": 1}, {_id: 0, c: 1})");
    view.execute();
    waitUntil(() -> view.getOutput().contains("d: 1"));
    controller.closeConnection(node.getConnection());
  }

  @Test
  void theScannerAsksAgainAfterAFailedScanAndNothingForABlankName() {
    FakeShell shell = new FakeShell();
    ShellSchemaScanner scanner = new ShellSchemaScanner(shell);
    // A blank name returns nothing and sends no command.
    assertTrue(scanner.getFieldKeys(" ").isEmpty());
    assertTrue(shell.commands.isEmpty());
    shell.answer("error", false);
    shell.answer("not json", true);
    shell.answer("{a: 1}", true);
    scanner.getFieldKeys("c");
    scanner.getFieldKeys("c");
    // The first two calls each send a scan that fails on a bad status or unparseable output, and
    // the third sends the good answer yet still returns empty.
    assertTrue(scanner.getFieldKeys("c").isEmpty());
    assertEquals(3, shell.commands.size());
    // Key a arrives on the fourth call without a fourth command.
    assertEquals(new TreeSet<>(List.of("a")), keys(scanner.getFieldKeys("c")));
  }

  @Test
  void theScannerStopsAtABadLineAndFlushesWhenTheStatusChanges() {
    FakeShell shell = new FakeShell();
    ShellSchemaScanner scanner = new ShellSchemaScanner(shell);
    shell.answer("{a: 1}\nnot json\n{b: 1}", true);
    scanner.getFieldKeys("c");
    // Parsing stops at the bad line, so b after it is dropped.
    assertEquals(new TreeSet<>(List.of("a")), keys(scanner.getFieldKeys("c")));
    shell.database = "other";
    shell.answer("{z: 1}", true);
    // The new database changes the status, which empties the known keys and triggers a rescan that
    // answers z.
    assertTrue(scanner.getFieldKeys("c").isEmpty());
    assertEquals(new TreeSet<>(List.of("z")), keys(scanner.getFieldKeys("c")));
  }

  @Test
  void theCompleterProposesKeysOnlyAtAKeyOfAQueryDocument() throws Exception {
    FakeShell shell = new FakeShell();
    MongoDbShellAutoCompleter completer = MongoDbShellAutoCompleter.create(shell);
    shell.answer("{name: 1, nick: 1, age: 1}", true);
    // This first call sends the scan whose answer supplies name, nick and age to the cases below.
    completer.computeCompletionProposals("db.c.find({", 11);
    // Keys are proposed after { or , of a query document, including nested ones, but not inside an
    // array, before the {, outside a db call, or after a value.
    String[][] cases = { { "db.c.find({", "3" }, { "db.c.find({age: 1, n", "2" },
      { "db.c.update({a: {b: 1}, ", "3" }, { "db.c.find({a: {", "3" }, { "db.c.find({a: [", "0" },
      { "db.c.find(", "0" }, { "x = {", "0" }, { "db.c.find({a: 'x'", "0" } };
    for (String[] c : cases)
      assertEquals(Integer.parseInt(c[1]), completer.computeCompletionProposals(c[0], c[0]
        .length()).length, c[0]);
    Document doc = new Document("db.c.find({age: 1, n");
    // Sorted, name and nick put nick at index 1, and applying it replaces the typed n.
    ICompletionProposal nick = completer.computeCompletionProposals(doc.get(), doc.getLength())[1];
    nick.apply(doc);
    assertEquals("db.c.find({age: 1, nick", doc.get());
  }
}
