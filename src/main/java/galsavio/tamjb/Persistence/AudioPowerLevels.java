/*
 * Immutable value embedded in an owning entity's row as three non-null columns, power_bass,
 * power_mid and power_treble, each holding one band's power level. The no-argument constructor
 * fills in the nominal constants, and the other sets all three bands directly.
 */
package galsavio.tamjb.Persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class AudioPowerLevels implements Serializable
{
    // Power levels for the bass, mid and treble bands
    @Column(name = "power_bass", nullable = false)
    private final double bass;
    @Column(name = "power_mid", nullable = false)
    private final double mid;
    @Column(name = "power_treble", nullable = false)
    private final double treble;

    /**
     * Defaults used when no measured levels are given, so a fresh FileInfo stores these rather
     * than zeros.
     */
    public static final double NominalPowerBass = -0.8;
    public static final double NominalPowerMid = -1.0;
    public static final double NominalPowerTreble = -1.6;

    /**
     * Needed for JPA instantiation; the nominal values stay only if no persisted values are loaded
     * over them.
     */
    public AudioPowerLevels()
    {
        this.bass = NominalPowerBass;
        this.mid = NominalPowerMid;
        this.treble = NominalPowerTreble;
    }

    public AudioPowerLevels(final double bass, final double mid,
                            final double treble)
    {
        this.bass = bass;
        this.mid = mid;
        this.treble = treble;
    }

    public double getBass()
    {
        return bass;
    }

    public double getMid()
    {
        return mid;
    }

    public double getTreble()
    {
        return treble;
    }
}
