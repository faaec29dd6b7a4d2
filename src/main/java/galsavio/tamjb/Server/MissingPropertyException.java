/*
 * Checked exception naming a required configuration property that was not supplied.
 */
package galsavio.tamjb.Server;

public class MissingPropertyException extends Exception {
  public MissingPropertyException(String propertyName) {
    super("Required property missing: " + propertyName);
  }
}
