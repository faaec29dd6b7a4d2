/*
 * Checked exception that carries a message about a missing file.
 */
package tjb;

public class MissingFileException extends Exception {
  public MissingFileException(String message) {
    super(message);
  }
}
