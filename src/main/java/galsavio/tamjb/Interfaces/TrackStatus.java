/*
 * Lists the two track states, OK and MISSING, and maps each one to and from a fixed integer code
 * with convert and getValue.
 */
package galsavio.tamjb.Interfaces;

public enum TrackStatus
{
    OK(0),
    MISSING(1);

    private final int _value;

    /**
     * Maps 0 to OK and 1 to MISSING, and throws IllegalArgumentException for any other code, so
     * convert(getValue()) returns the same constant for both values.
     */
    public static TrackStatus convert(final int value)
    {
        switch (value) {
            case 0: return OK;
            case 1: return MISSING;
            default: throw new IllegalArgumentException();
        }
    }

    TrackStatus(final int i)
    {
        _value = i;
    }

    public final int getValue()
    {
        return _value;
    }
}
