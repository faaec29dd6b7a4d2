/*
 * Immutable holder that carries two double values together, read directly through its public final
 * fields.
 */
package galsavio.tamjb.Interfaces;

public final class DoublePair
{
    public final double first;
    public final double second;

    public DoublePair(final double first, final double second)
    {
        this.first = first;
        this.second = second;
    }
}
