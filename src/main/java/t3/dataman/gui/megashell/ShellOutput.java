package t3.dataman.gui.megashell;

/** What a shell command printed, and the shell's status after it. */
public class ShellOutput {
  private final String text;
  private final ShellStatus shellStatus;

  public ShellOutput(String text, ShellStatus shellStatus) {
    this.text = text;
    this.shellStatus = shellStatus;
  }

  public String getText() {
    return text;
  }

  public ShellStatus getShellStatus() {
    return shellStatus;
  }
}
