package t3.utils.connman;

/** Shows the progress of a long task to the user. */
public interface IProgressTracker {
  void start(String task);

  void done();
}
