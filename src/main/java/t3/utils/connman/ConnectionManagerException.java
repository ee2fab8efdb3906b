/*
 * Checked exception from connection management that carries a message and the cause it wraps.
 */
package t3.utils.connman;

public class ConnectionManagerException extends Exception {
  private static final long serialVersionUID = 1L;

  public ConnectionManagerException(String message, Throwable cause) {
    super(message, cause);
  }
}
