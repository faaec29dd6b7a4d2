/*
 * Checked exception for a database version that cannot be read or does not match.
 */
package tjb;

public class DatabaseUpdateException extends Exception {
  public DatabaseUpdateException(String message) {
    super(message);
  }
}
