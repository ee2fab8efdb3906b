/*
 * Chooses the editor for a MongoDB value by its field type. Dates open a date-and-time dialog;
 * strings, symbols and the three number types are typed as plain text; every other type is shown
 * as JSON text from the converter and read back through the shell-style JSON parser. Text that is
 * not a value of the type reads back as null.
 */
package t3.utils.docsview.mongodb.editors;

import java.util.Calendar;
import java.util.Date;
import java.util.function.Function;

import org.bson.types.Symbol;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.standalone.StandaloneDialogCellEditor;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.docsview.editors.standalone.StandaloneTextCellEditor;
import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * MongoDB value editors: dates are picked in a dialog; every other type is typed as text, numbers
 * and strings plainly, the rest in shell-style JSON.
 */
public class CellEditorProviderMongo implements CellEditorProvider {
  private final JsonParserMongoDB parser = new JsonParserMongoDB();
  private final MongoConverter converter = new MongoConverter();

  @Override
  public StandaloneEditor createStandaloneEditor(FieldType type, Composite parent) {
    switch (type) {
      case DATE:
        // The dialog opens on the current date, or on the current time when there is none.
        return new StandaloneDialogCellEditor(parent, v -> MongoConverter.formatDate((Date) v),
          v -> new DateDialog(parent.getShell(), (Date) v).pick());
      case STRING:
        // A string reads back exactly as typed, so it is never null.
        return new StandaloneTextCellEditor(parent, String::valueOf, s -> s);
      case SYMBOL:
        return new StandaloneTextCellEditor(parent, String::valueOf, Symbol::new);
      case NUMBER:
        // Each number type parses with its own Java type, so for example "4.5" fails in an Int
        // editor and reads back as null.
        return new StandaloneTextCellEditor(parent, String::valueOf, number(Double::valueOf));
      case NUMBER_INT:
        return new StandaloneTextCellEditor(parent, String::valueOf, number(Integer::valueOf));
      case NUMBER_LONG:
        return new StandaloneTextCellEditor(parent, String::valueOf, number(Long::valueOf));
      default:
        // Any type not matched above, objects and arrays included, is shown as converter JSON and
        // read back through parseValue.
        return new StandaloneTextCellEditor(parent, v -> converter.getJsonSerializer().serialize(
          v).text, this::parseValue);
    }
  }

  /**
   * Trims first, so " 42 " in an Int editor gives 42; only NumberFormatException becomes null.
   */
  private static Function<String, Object> number(Function<String, Object> parse) {
    return s -> {
      try {
        return parse.apply(s.trim());
      } catch (NumberFormatException e) {
        return null;
      }
    };
  }

  /** A shell-style JSON value, or null when the text is none. */
  private Object parseValue(String text) {
    try {
      // A bare value such as [1, 2] is wrapped as "{v: [1, 2]}" so that the object parser can read
      // it, and the v entry is taken back out; any parse error gives null.
      return parser.parse("{v: " + text + "}").get("v");
    } catch (Exception e) {
      return null;
    }
  }

  /** Picks a date and time, in the display time zone. */
  static class DateDialog extends Dialog {
    /**
     * The calendar uses the converter's time zone, so the fields are shown and read back in that
     * zone.
     */
    private final Calendar calendar = Calendar.getInstance(MongoConverter.getTimezone());
    private DateTime date;
    private DateTime time;
    private Date picked;

    DateDialog(Shell parent, Date value) {
      super(parent);
      calendar.setTime(value == null ? new Date() : value);
    }

    @Override
    protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Date");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
      Composite area = (Composite) super.createDialogArea(parent);
      GridLayoutFactory.fillDefaults().margins(10, 10).applyTo(area);
      date = new DateTime(area, SWT.CALENDAR);
      // Calendar.MONTH and SWT's DateTime both count months from 0, so the month goes across
      // unchanged.
      date.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(
        Calendar.DAY_OF_MONTH));
      time = new DateTime(area, SWT.TIME);
      time.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar
        .get(Calendar.SECOND));
      return area;
    }

    @Override
    protected void okPressed() {
      // Setting the calendar's fields leaves the milliseconds of the starting value untouched,
      // which is why they are cleared on the next line.
      calendar.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time
        .getMinutes(), time.getSeconds());
      // The dialog has no millisecond field, so every date picked here has zero milliseconds.
      calendar.set(Calendar.MILLISECOND, 0);
      picked = calendar.getTime();
      super.okPressed();
    }

    /**
     * open blocks until the dialog closes; picked stays null when it was cancelled, and the dialog
     * editor then keeps its old value.
     */
    Date pick() {
      open();
      return picked;
    }
  }
}
