package t3.utils;

/**
 * A daemon thread, so a running task never keeps the program alive after the main window closes.
 */
public class Daemon3TThread extends Thread {
  public Daemon3TThread(Runnable runnable, String name) {
    super(runnable, name);
    setDaemon(true);
  }
}
