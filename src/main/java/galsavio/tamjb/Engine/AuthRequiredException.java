/*
 * Checked exception for an action that needs a signed-in user or valid credentials.
 */
package galsavio.tamjb.Engine;

public class AuthRequiredException extends Exception {
  public AuthRequiredException(String message) {
    super(message);
  }
}
