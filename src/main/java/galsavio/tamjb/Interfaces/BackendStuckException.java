/*
 * Checked exception for a player thread that did not stop in time.
 */
package galsavio.tamjb.Interfaces;

public class BackendStuckException extends Exception
{
    public BackendStuckException(final String message)
    {
        super(message);
    }
}
