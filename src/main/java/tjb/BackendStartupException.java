/*
 * Checked exception for a backend that cannot start, such as one with no settings row.
 */
package tjb;

public class BackendStartupException extends Exception {
  public BackendStartupException(String message) {
    super(message);
  }
}
