/*
 * Checked exception, declared by RestApi.dispatch, that carries a message.
 */
package tjb;

public class ScannerException extends Exception {
  public ScannerException(String message) {
    super(message);
  }
}
