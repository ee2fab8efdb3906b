package t3.utils.mongodb.commanddispatcher;

/** Work on the server, run off the UI thread; a thrown exception marks it failed. */
public interface UpdateCommand extends Runnable {
}
