/*
 * Checked exception that carries a configuration error message.
 */
package tjb;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message) {
    super(message);
  }
}
