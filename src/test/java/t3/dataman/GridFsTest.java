/*
 * Tests the GridFS view of bucket docs in database fs: adding, searching, saving out, renaming,
 * metadata, content type, removing, cancelling, paging and bad search input. Each test starts with
 * a dropped database, a new connection and view, and a temporary folder for source files, and
 * closes the connection afterwards. list runs an action and waits until the view holds a different
 * files list object, then returns the names shown, so each step ends on a reloaded listing.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.gridfs.GridFS;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import t3.dataman.gui.GridFsView;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connman.Connection;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;

class GridFsTest extends TestSupport {
  private ConnectionNode node;
  private Connection connection;
  private GridFsView view;
  private Path dir;

  @BeforeEach
  void openBucket() throws Exception {
    client.dropDatabase("fs");
    new GridFS(client.getDB("fs"), "docs");
    node = connect(port);
    connection = node.getConnection();
    view = window.openGridFs(node.getDatabase("fs").getCollection("docs.files"));
    dir = Files.createTempDirectory("gridfs");
    waitUntil(() -> view.getStatus().endsWith("file(s)"));
  }

  @AfterEach
  void close() {
    controller.closeConnection(connection);
  }

  private File file(String name, String content) throws Exception {
    return Files.writeString(dir.resolve(name), content).toFile();
  }

  /** Runs the action and waits for the listing it ends in. */
  private List<String> list(Runnable action) {
    List<GridFsFile> before = view.getFiles();
    action.run();
    // Compares identity rather than content, so a reload that returns the same names still ends
    // the wait.
    waitUntil(() -> view.getFiles() != before);
    List<String> names = new ArrayList<>();
    for (GridFsFile f : view.getFiles())
      names.add(f.getName());
    return names;
  }

  private List<String> search(int kind, String text) {
    return list(() -> view.search(kind, text));
  }

  private void add(boolean replace, File... files) {
    list(() -> controller.addFiles(connection, "fs", "docs", view, List.of(files), false,
      replace));
  }

  private GridFsFile named(String name) {
    search(0, name);
    return view.getFiles().get(0);
  }

  @Test
  void addListAndFindFilesByEverySearch() throws Exception {
    add(false, file("a.txt", "hello"), file("b.html", "<p>bigger</p>"));
    assertEquals(List.of("a.txt", "b.html"), search(0, ""));
    // Kind 0 matches by name, and A.T finding a.txt shows that the match ignores case and covers
    // part of the name.
    GridFsFile a = named("A.T");
    assertEquals(List.of("a.txt"), search(1, a.getId().toString()));
    assertEquals(2, search(2, "2000-01-01").size());
    // Both files match the date under kind 2 and neither matches under kind 3.
    assertEquals(0, search(3, "2000-01-01 00:00:00").size());
    // a.txt is 5 bytes and b.html 13, so kind 4 with 5 keeps only the larger file and kind 5 with
    // 6 only the smaller.
    assertEquals(List.of("b.html"), search(4, "5"));
    assertEquals(List.of("a.txt"), search(5, "6"));
    assertEquals(List.of("b.html"), search(6, "html"));
    assertEquals(List.of("a.txt"), search(7, a.getMd5()));
  }

  @Test
  void saveRenameChangeMetadataAndTypeThenRemove() throws Exception {
    add(false, file("a.txt", "hello"), file("b.txt", "world"));
    search(0, "");
    Path out = Files.createTempDirectory("out");
    list(() -> controller.writeOutFiles(connection, "fs", "docs", view, view.getFiles(), out
      .toString()));
    // Every listed file is written into out under its own name, and a.txt must match its source
    // byte for byte.
    assertArrayEquals(Files.readAllBytes(dir.resolve("a.txt")), Files.readAllBytes(out.resolve(
      "a.txt")));
    GridFsFile a = named("a.txt");
    list(() -> controller.renameFile(connection, "fs", "docs", view, a, "c.txt"));
    // The status reports the rename, followed by the counts of a listing that no longer holds
    // a.txt.
    assertEquals("Renamed 'a.txt' to 'c.txt'; 0 of 0 file(s)", view.getStatus());
    GridFsFile renamed = named("c.txt");
    list(() -> controller.updateMetaData(connection, "fs", "docs", view, renamed,
      "{owner: 'me'}"));
    list(() -> controller.changeContentType(connection, "fs", "docs", view, renamed,
      "text/x-c"));
    GridFsFile c = named("c.txt");
    // Metadata given in shell syntax comes back as JSON with quoted keys.
    assertEquals("{\"owner\": \"me\"} text/x-c", c.getMetadata() + " " + c.getContentType());
    search(0, "");
    assertEquals(List.of("b.txt"), list(() -> controller.removeFiles(connection, "fs", "docs",
      view, List.of(c))));
  }

  @Test
  void cancelStopsAnAddOfManyFilesMidway() throws Exception {
    List<File> many = new ArrayList<>();
    // 300 files of 20000 bytes each make the add long enough to cancel partway, and one reload is
    // awaited before the cancel.
    for (int i = 0; i < 300; i++)
      many.add(file("f" + i, "x".repeat(20000)));
    controller.addFiles(connection, "fs", "docs", view, many, false, false);
    list(view::reload);
    controller.cancelGridFSOperation(view);
    waitUntil(() -> view.getStatus().matches("Cancelled: .* added; .* file\\(s\\)"));
    assertTrue(view.getTotal() < 300, "added " + view.getTotal());
  }

  @Test
  void pagesComeInTheSortOrderAsked() throws Exception {
    add(false, file("s", "1"), file("m", "123"), file("l", "12345"));
    list(() -> view.setPage(0, 2));
    assertEquals(List.of("s", "m"), list(() -> view.sortBy(GridFsField.SIZE)));
    list(() -> view.sortBy(GridFsField.SIZE));
    // The second sortBy(SIZE) reverses the order, and setPage takes an offset and a count, so
    // offset 2 of l, m, s holds only s.
    assertEquals(List.of("l", "m"), list(() -> view.setPage(0, 2)));
    assertEquals(List.of("s"), list(() -> view.setPage(2, 2)));
  }

  @Test
  void badIdDateOrSizeShowsAMessageAndChangesNothing() {
    // Kinds 1, 2 and 4 each reject bad input in a GridFS dialog, and the files list object staying
    // the same shows that no search ran.
    String[][] cases = { { "1", "nope", "'nope' is not an ObjectId." }, { "2", "yesterday",
      "'yesterday' is not a date (yyyy-MM-dd [HH:mm:ss])." }, { "4", "big",
        "'big' is not a size in bytes." } };
    for (String[] c : cases) {
      String[] shown = new String[1];
      whenDialog("GridFS", d -> {
        shown[0] = find(d, Label.class).get(1).getText();
        press(d, "OK");
      });
      List<GridFsFile> before = view.getFiles();
      view.search(Integer.parseInt(c[0]), c[1]);
      waitUntil(() -> shown[0] != null);
      assertEquals(c[2], shown[0]);
      assertTrue(view.getFiles() == before);
    }
  }

  @Test
  void replaceExistingReplacesOnlyWhenAsked() throws Exception {
    add(false, file("a", "one"));
    add(false, file("a", "two"));
    assertEquals(2, search(0, "").size());
    add(true, file("a", "three"));
    assertEquals(List.of("a"), search(0, ""));
    // Without replace the same name is stored twice, while with replace one file remains, whose 5
    // bytes show that "three" won.
    assertEquals(5, view.getFiles().get(0).getSize());
  }
}
