package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import de.bwaldvogel.mongo.MongoServer;
import standin.MongoStandIn;
import t3.dataman.gui.AppWindow;
import t3.dataman.mongodb.app.AppController;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.mongodb.ConnectionManagerMongo;

/**
 * The program joined as AppRunner joins it, in a settings folder of its own, beside a stand-in
 * server on a free port; and the means to wait for the UI and to answer its dialogs.
 */
public abstract class TestSupport {
  protected static Display display;
  protected static Path home;
  protected static MongoServer server;
  protected static int port;
  protected static MongoClient client;
  protected static AppWindow window;
  protected static AppController controller;

  @BeforeAll
  static void startProgram() throws IOException {
    home = Files.createTempDirectory("home");
    System.setProperty("user.home", home.toString());
    Files.createDirectories(home.resolve(".3T"));
    Files.writeString(home.resolve(".3T/eula_accepted"), "yes");
    display = Display.getDefault();
    port = freePort();
    server = MongoStandIn.start(port, null, List.of());
    client = new MongoClient("127.0.0.1", port);
    window = new AppWindow(display);
    controller = new AppController();
    controller.setAppWindow(window);
    controller.resetTimezone();
    window.open();
  }

  @AfterAll
  static void stopProgram() {
    controller.dispose();
    window.getShell().dispose();
    client.close();
    server.shutdownNow();
  }

  protected static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Runs the UI until the condition holds; fails after ten seconds. */
  protected static void waitUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      if (!display.readAndDispatch())
        display.timerExec(20, () -> { });
      display.sleep();
    }
  }

  /** Lets the UI run for a while. */
  protected static void settle(int millis) {
    long end = System.currentTimeMillis() + millis;
    waitUntil(() -> System.currentTimeMillis() > end);
  }

  /** The next dialog that opens gets the answer, such as typing a value and pressing OK. */
  protected static void whenDialog(Consumer<Shell> answer) {
    whenDialog(null, answer);
  }

  /** The same for the next dialog of that title. */
  protected static void whenDialog(String title, Consumer<Shell> answer) {
    display.timerExec(50, new Runnable() {
      @Override
      public void run() {
        Shell dialog = null;
        for (Shell shell : display.getShells()) {
          if (shell.getParent() != null && shell.isVisible() && (title == null || title.equals(
            shell.getText())))
            dialog = shell;
        }
        if (dialog != null)
          answer.accept(dialog);
        else
          display.timerExec(50, this);
      }
    });
  }

  /** Types into the dialog's text fields in order (null leaves one) and presses the button. */
  protected static Consumer<Shell> answer(String button, String... texts) {
    return shell -> {
      List<Text> fields = find(shell, Text.class);
      for (int i = 0; i < texts.length; i++) {
        if (texts[i] != null)
          fields.get(i).setText(texts[i]);
      }
      press(shell, button);
    };
  }

  protected static void press(Composite parent, String label) {
    for (Button button : find(parent, Button.class)) {
      if (button.getText().replace("&", "").equals(label)) {
        if ((button.getStyle() & SWT.CHECK) != 0)
          button.setSelection(!button.getSelection());
        button.notifyListeners(SWT.Selection, new Event());
        return;
      }
    }
    throw new AssertionError("No button " + label);
  }

  @SuppressWarnings("unchecked")
  protected static <T> List<T> find(Composite parent, Class<T> type) {
    List<T> found = new java.util.ArrayList<>();
    for (Control child : parent.getChildren()) {
      if (type.isInstance(child))
        found.add((T) child);
      if (child instanceof Composite)
        found.addAll(find((Composite) child, type));
    }
    return found;
  }

  /** Connects to a saved connection through the connection manager dialog, as a user does. */
  protected static ConnectionNode connect(int serverPort) {
    ((ConnectionManagerMongo) controller.getConnectionManager()).setSavedConnections(List.of(
      new ConnectionInfo("test", "127.0.0.1", serverPort)));
    whenDialog(shell -> {
      find(shell, org.eclipse.swt.widgets.List.class).get(0).select(0);
      press(shell, "Connect");
    });
    controller.connect();
    return lastNode();
  }

  @SuppressWarnings("unchecked")
  protected static ConnectionNode lastNode() {
    List<ConnectionNode> nodes = (List<ConnectionNode>) window.getOpenConnectionsTree()
      .getConnTreeViewer().getInput();
    return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
  }
}
