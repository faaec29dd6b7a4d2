/*
 * JPA entity for the song_mood table that stores an integer value for each combination of track,
 * mood and user. The combination is the embedded SongMoodKey, and identity rests only on that key,
 * with both equals and hashCode delegating to it. Both fields are final, so a rating is changed by
 * creating a new instance.
 */
package galsavio.tamjb.Persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "song_mood")
public class SongMood implements Serializable
{
    /**
     * Value to use when no stored rating exists; the no-argument constructor sets 0 and does not
     * use it.
     */
    public static final int DefaultMoodValue = 8500;

    /**
     * Composite primary key whose three columns come from SongMoodKey, so each track, mood and
     * user triple can have at most one row.
     */
    @EmbeddedId
    private final SongMoodKey key;

    @Column(nullable = false)
    private final int value;

    public SongMood()
    {
        // base constructor for JPA field
        key = new SongMoodKey();
        value = 0;
    }

    public SongMood(final SongMoodKey key, final int value)
    {
        this.key = key;
        this.value = value;
    }

    /**
     * Two ratings with the same key are equal even when their values differ.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (o == null) { return false; }
        if (!(o instanceof SongMood)) { return false; }
        final SongMood other = (SongMood) o;
        return key.equals(other.key);
    }

    @Override
    public int hashCode()
    {
        // key is an embedded class without an id, so use its hashCode
        return key.hashCode();
    }

    public SongMoodKey getKey()
    {
        return key;
    }

    public int getValue()
    {
        return value;
    }
}
