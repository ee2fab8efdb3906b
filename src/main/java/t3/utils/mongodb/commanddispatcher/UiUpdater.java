package t3.utils.mongodb.commanddispatcher;

/** What shows a command's outcome, run on the UI thread; errMsg is "" on success. */
public abstract class UiUpdater implements Runnable {
  protected String errMsg = "";
}
