/*
 * Checked exception for a function name that no route handler matches.
 */
package tjb;

public class FunctionNotFoundException extends Exception {
  public FunctionNotFoundException(String message) {
    super(message);
  }
}
