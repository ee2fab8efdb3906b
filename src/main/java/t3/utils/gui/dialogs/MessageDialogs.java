package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public final class MessageDialogs {
  private MessageDialogs() {
  }

  /**
   * A two-button dialog of a MessageDialog kind (QUESTION, WARNING...). With defaultFirst the
   * first button is the default one, else the second. Returns the pressed button's index.
   */
  public static int openDialog(Shell shell, String title, String message, int imageKind,
    String button0, String button1, boolean defaultFirst) {
    MessageDialog dialog = new MessageDialog(shell, title, null, message, imageKind,
      defaultFirst ? 0 : 1, button0, button1);
    return dialog.open();
  }
}
