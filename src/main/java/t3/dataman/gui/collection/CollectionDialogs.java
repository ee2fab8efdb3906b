/*
 * Builds FormDialogs for adding a collection, adding or editing an index and editing a validator,
 * and hands the user's input to the DatabaseController. JSON text goes through parse, which uses
 * the controller's validateJson. On bad JSON, parse shows an error and the OK check returns false,
 * so the dialog stays open with the text intact. For an existing index and for the validator, the
 * controller is first asked for the current values. The dialog is then built inside the callback
 * that receives them.
 */
package t3.dataman.gui.collection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.DatabaseController;
import t3.utils.Index.IndexInfo;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;

/** The dialogs of the tree's collection actions: add a collection, edit an index or a validator. */
public final class CollectionDialogs {
  /**
   * Combo choices; ValidatorInfo's defaults, strict and error, are among them.
   */
  private static final String[] LEVELS = { "off", "moderate", "strict" };
  private static final String[] ACTIONS = { "error", "warn" };

  private CollectionDialogs() {
  }

  private static String json(Document doc) {
    // Serializes a document to JSON text, used to prefill a field.
    return new MongoConverter().getJsonSerializer().serialize(doc).text;
  }

  /** The JSON as a document, or null after telling the user why it is none. */
  private static Document parse(AppWindow window, String what, String json) {
    try {
      return window.getController().validateJson(json);
    } catch (JsonParseException e) {
      MessageDialog.openError(window.getShell(), "Invalid JSON", "The " + what
        + " is not valid JSON:\n" + e.getMessage());
      return null;
    }
  }

  /**
   * Blank or non-numeric input gives 0, so an empty Size field passes 0.
   */
  private static int number(Text text) {
    try {
      return Integer.parseInt(text.getText().trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public static void addCollection(AppWindow window, DatabaseNode node) {
    DatabaseController controller = window.getController();
    // Array slots let the rows callback hand its widgets to the OK check.
    Text[] texts = new Text[5];
    Button[] checks = new Button[4];
    Combo[] combos = new Combo[2];
    // Starts from ValidatorInfo's defaults, which preselect the combos; OK overwrites its fields.
    ValidatorInfo validatorInfo = new ValidatorInfo();
    FormDialog dialog = new FormDialog(window.getShell(), "Add Collection", form -> {
      texts[0] = form.text("Name:", "", false);
      checks[0] = form.check("Capped", false);
      texts[1] = form.text("Size (bytes):", "", false);
      texts[2] = form.text("Max documents:", "", false);
      checks[1] = form.check("autoIndexId", true);
      checks[2] = form.check("usePowerOf2Sizes", false);
      checks[3] = form.check("noPadding", false);
      texts[3] = form.text("Storage engine:", "", true);
      texts[4] = form.text("Validator:", "", true);
      combos[0] = form.combo("Validation level:", validatorInfo.validationLevel, LEVELS);
      combos[1] = form.combo("Validation action:", validatorInfo.validationAction, ACTIONS);
      form.onOk(() -> {
        // A blank or all-space name keeps the dialog open and shows an error.
        if (texts[0].getText().trim().isEmpty()) {
          MessageDialog.openError(window.getShell(), "Add Collection", "Enter a collection name.");
          return false;
        }
        Document validator = parse(window, "validator", texts[4].getText());
        if (validator == null)
          return false;
        validatorInfo.validator = validator;
        validatorInfo.validationLevel = combos[0].getText();
        validatorInfo.validationAction = combos[1].getText();
        // Arguments in order: the trimmed name, capped, size, max documents, autoIndexId,
        // usePowerOf2Sizes, noPadding, the storage engine as typed, then the validator.
        controller.addCollection(node, texts[0].getText().trim(), checks[0].getSelection(), number(
          texts[1]), number(texts[2]), checks[1].getSelection(), checks[2].getSelection(), checks[3]
            .getSelection(), texts[3].getText(), validatorInfo);
        return true;
      });
    });
    dialog.open();
  }

  /** Adds an index (indexName null), or edits the named one: the dialog opens once it is read. */
  public static void editIndex(AppWindow window, CollectionNode node, String indexName) {
    DatabaseController controller = window.getController();
    Connection connection = node.getParent().getConnection();
    // No name means a new index, so an empty IndexInfo is used and nothing is read from the
    // server.
    if (indexName == null) {
      openIndexDialog(window, node, new IndexInfo(), null);
      return;
    }
    // For an existing index, the dialog opens only inside the callback that receives its current
    // info; the callback returns null, having nothing to give back.
    controller.getIndexInfo(connection, node.getDatabaseName(), node.getName(), indexName,
      info -> {
        openIndexDialog(window, node, info, indexName);
        return null;
      });
  }

  private static void openIndexDialog(AppWindow window, CollectionNode node, IndexInfo info,
    String originalName) {
    DatabaseController controller = window.getController();
    Connection connection = node.getParent().getConnection();
    Text[] texts = new Text[2];
    new FormDialog(window.getShell(), originalName == null ? "Add Index" : "Edit Index", form -> {
      texts[0] = form.text("Keys:", json(info.getDocFields()), true);
      texts[1] = form.text("Options:", json(info.getDocOptions()), true);
      form.onOk(() -> {
        Document fields = parse(window, "keys document", texts[0].getText());
        // Options are parsed only when the keys parsed, so bad keys show one error, not two; a
        // null options value then covers both failures.
        Document options = fields == null ? null : parse(window, "options document", texts[1]
          .getText());
        if (options == null)
          return false;
        IndexInfo newInfo = new IndexInfo();
        newInfo.setDocFields(fields);
        newInfo.setDocOptions(options);
        // A non-null originalName marks this as an edit of that index. Success does nothing more,
        // and an error opens a dialog. The form has already closed by then, since OK returns true
        // before this result is known.
        controller.createIndex(connection, node.getDatabaseName(), node.getName(), newInfo,
          originalName != null, originalName, name -> null, errMsg -> {
            MessageDialog.openError(window.getShell(), "Index", errMsg);
            return null;
          });
        return true;
      });
    }).open();
  }

  public static void editValidator(AppWindow window, CollectionNode node) {
    DatabaseController controller = window.getController();
    Connection connection = node.getParent().getConnection();
    // The dialog is built inside the callback that receives the current validator, and it edits
    // that same info object.
    controller.getValidator(connection, node.getDatabaseName(), node.getName(), info -> {
      Text[] text = new Text[1];
      Combo[] combos = new Combo[2];
      new FormDialog(window.getShell(), "Edit Validator", form -> {
        // A non-empty errorMessage appears as a note above the fields, which still open with
        // whatever info holds.
        if (!info.errorMessage.isEmpty())
          form.note(info.errorMessage);
        text[0] = form.text("Validator:", json(info.validator), true);
        combos[0] = form.combo("Validation level:", info.validationLevel, LEVELS);
        combos[1] = form.combo("Validation action:", info.validationAction, ACTIONS);
        form.onOk(() -> {
          Document validator = parse(window, "validator", text[0].getText());
          if (validator == null)
            return false;
          info.validator = validator;
          info.validationLevel = combos[0].getText();
          info.validationAction = combos[1].getText();
          controller.addValidator(connection, node.getDatabaseName(), node.getName(), info,
            errMsg -> {
              // An empty message means no error, so no dialog opens.
              if (!errMsg.isEmpty())
                MessageDialog.openError(window.getShell(), "Edit Validator", errMsg);
              return null;
            });
          return true;
        });
      }).open();
      return null;
    });
  }
}
