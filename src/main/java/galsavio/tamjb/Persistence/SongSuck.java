package galsavio.tamjb.Persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * One row per track and user.
 */
@Entity
@Table(name = "song_suck")
public class SongSuck implements Serializable
{
    /**
     * Default suck value for a track and user pair that has no stored row.
     */
    public static final int DefaultSuckValue = 5000;

    /**
     * Keyed by the pair of track and user, so there is at most one row per pair.
     */
    @EmbeddedId
    private final SongSuckKey key;

    @Column(nullable = false)
    private final int value;

    /**
     * No-argument constructor for JPA; a loaded row sets both fields.
     */
    public SongSuck()
    {
        // base constructor for JPA field
        key = new SongSuckKey();
        value = 0;
    }

    public int getValue()
    {
        return value;
    }
}
