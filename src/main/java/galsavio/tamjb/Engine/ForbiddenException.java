/*
 * Checked exception for a signed-in user who may not do the requested action.
 */
package galsavio.tamjb.Engine;

public class ForbiddenException extends Exception {
  public ForbiddenException(String message) {
    super(message);
  }
}
