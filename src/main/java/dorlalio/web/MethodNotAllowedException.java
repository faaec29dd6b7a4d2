/*
 * Checked exception for an HTTP method a route does not take; RestApi answers it with 405.
 */
package dorlalio.web;

public class MethodNotAllowedException extends Exception {
  public MethodNotAllowedException(String message) {
    super(message);
  }
}
