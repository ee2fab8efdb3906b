/*
 * Checks what the program does at start-up and the base services behind it, using the window,
 * display and temporary home that TestSupport sets up once for the class. It checks the first
 * window, the license manager's two modes, the settings path when the home cannot hold it, and the
 * crash log. The crash log is checked by running a second JVM. It also checks the JSON, BSON and
 * Document conversions. Tests that change process-wide state (user.home, the license mode, the
 * converters' time zone) set it back at the end, so later tests in the same JVM see the fixture's
 * values.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.swt.custom.CTabFolder;
import org.junit.jupiter.api.Test;

import t3.common.lic.LicenseManager;
import t3.dataman.mongodb.app.AppRunner;
import t3.utils.App;
import t3.utils.document.Document;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

class StartTest extends TestSupport {

  @Test
  void startOpensTheMainWindowWithAnEmptyTreeAndTheWelcomePage() {
    assertTrue(window.getShell().isVisible());
    // The tree viewer's input is the list of open connection nodes, so a size of zero means
    // nothing is connected at start.
    assertEquals(0, ((List<?>) window.getOpenConnectionsTree().getConnTreeViewer().getInput())
      .size());
    // find walks the shell's children depth first, so index 0 is the outermost tab folder.
    CTabFolder tabs = find(window.getShell(), CTabFolder.class).get(0);
    assertEquals("Welcome", tabs.getSelection().getText());
  }

  @Test
  void theFreeEditionPassesAndAPaidOneIsRefused() {
    LicenseManager licenses = LicenseManager.getInstance();
    // With the flag true, verifying and handling an expiry must both return normally; with it
    // false, both must throw SecurityException.
    licenses.initialize(AppRunner.class, true);
    licenses.verifyLicense(display);
    licenses.handleExpiredLicense(display, true);
    licenses.initialize(AppRunner.class, false);
    assertThrows(SecurityException.class, () -> licenses.verifyLicense(display));
    assertThrows(SecurityException.class, () -> licenses.handleExpiredLicense(display, true));
    // Puts the shared instance back into the passing mode for the tests that run after this one.
    licenses.initialize(AppRunner.class, true);
  }

  @Test
  void aHomeThatCantHoldTheSettingsFolderGivesNoSettingsPath() throws Exception {
    // A regular file, not a directory, stands as the home, so no settings folder can exist beneath
    // it, and both overloads must return null.
    Path file = Files.createTempFile("home", "");
    System.setProperty("user.home", file.toString());
    try {
      assertNull(App.getPathCommonSettings());
      assertNull(App.getPathCommonSettings("global_exception.log"));
    } finally {
      // Restores the fixture's temporary home, which the other tests rely on for their settings.
      System.setProperty("user.home", home.toString());
    }
  }

  /** Starts the program, and throws in its event loop once the main window is open. */
  public static class CrashingStart {
    public static void main(String[] args) {
      // Waits on a second thread until AppRunner has built its main window, then queues the throw
      // on the display thread, so it happens inside the running event loop rather than during
      // start-up.
      new Thread(() -> {
        while (AppRunner.getMainWindow() == null)
          Thread.onSpinWait();
        AppRunner.getDisplay().asyncExec(() -> {
          throw new IllegalStateException("crash in the loop");
        });
      }).start();
      // Runs the program's own start-up and event loop on this thread until it ends.
      AppRunner.main(args);
    }
  }

  @Test
  void aThrowableInTheEventLoopIsAppendedToTheCrashLog() throws Exception {
    // Starts CrashingStart in a child JVM with the test's class path and the fixture's home, so
    // the log it writes lands under home/.3T; inheritIO shows its output with the test's.
    Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java")
      .toString(), "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
      CrashingStart.class.getName()).inheritIO().start();
    // Exit code 0: the throwable from the loop is logged, and the process still ends normally.
    assertEquals(0, process.waitFor());
    String log = Files.readString(home.resolve(".3T/global_exception.log"));
    // Passing the log text as the message shows the whole log when either check fails.
    assertTrue(log.startsWith("MongoChef version: UNKNOWN VERSION"), log);
    assertTrue(log.contains("crash in the loop"), log);
  }

  /** Each type the query builder offers survives JSON text to BSON to Document and back. */
  @Test
  void convertersRoundTripEachQueryBuilderType() throws Exception {
    // The parser and the converter get the same zone. The unzoned ISODate text
    // '2020-01-01T01:00:00' is read as Berlin time and written back with the +0100 offset that
    // Berlin has in January.
    TimeZone zone = TimeZone.getTimeZone("Europe/Berlin");
    MongoConverter.resetTimezone(zone);
    JsonParserMongoDB.resetTimezone(zone);
    JsonParserMongoDB parser = new JsonParserMongoDB();
    BasicDBObject bson = parser.parse("{s: 'x', d: 1.5, i: NumberInt(3), "
      + "l: NumberLong(4), t: ISODate('2020-01-01T01:00:00'), ts: Timestamp(5, 1), "
      + "o: ObjectId('5f0000000000000000000001'), b: true, r: /a.c/i, u: undefined, "
      + "bin: BinData(0, 'AQI=')}");
    // The Document's fields keep the key order of the JSON text, which the types array mirrors
    // index by index.
    Document doc = MongoConverter.convertToDocument(bson, "");
    FieldType[] types = { FieldType.STRING, FieldType.NUMBER,
      FieldType.NUMBER_INT, FieldType.NUMBER_LONG, FieldType.DATE, FieldType.TIMESTAMP,
      FieldType.OBJECT_ID, FieldType.BOOLEAN, FieldType.REGEX, FieldType.UNDEFINED,
      FieldType.BINARY };
    for (int i = 0; i < types.length; i++)
      assertEquals(types[i], doc.getFields().get(i).getType(), doc.getFields().get(i).getName());
    MongoConverter converter = new MongoConverter();
    assertEquals("ISODate(\"2020-01-01T01:00:00.000+0100\")", converter.getJsonSerializer()
      .serialize(doc.getField("t").getValue()).text);
    String json = converter.getJsonSerializer().serialize(doc).text;
    // Round trip: the Document turned back into BSON must print the same as the BSON parsed from
    // the Document's own serialized JSON.
    assertEquals(MongoConverter.convertToDBObject(doc).toString(), parser.parse(json).toString());
    // An object cut off after a comma must be refused with a parse error.
    assertThrows(JsonParseException.class, () -> parser.parse("{a: 1,"));
    // With the second argument true, blank input parses to an object with no keys.
    assertEquals(0, parser.parse(" ", true).size());
    MongoConverter.resetTimezone(TimeZone.getDefault());
    JsonParserMongoDB.resetTimezone(TimeZone.getDefault());
  }
}
