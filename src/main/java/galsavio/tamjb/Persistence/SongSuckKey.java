/*
 * Embeddable composite key that pairs a track with a user, mapped to the track_ref and user_id
 * columns. Keys are equal only when both ids match. The hash comes from their sum, so swapped
 * pairs collide but stay unequal. Like SongMoodKey, it has setters, so changing a key while it is
 * used as a map or set key breaks lookups.
 */
package galsavio.tamjb.Persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class SongSuckKey implements Serializable
{
    // references to other database keys for track and user
    @Column(name = "track_ref", nullable = false)
    private long trackRef;
    @Column(name = "user_id", nullable = false)
    private long userId;

    public SongSuckKey()
    {
        // base constructor for JPA field
        trackRef = 0;
        userId = 0;
    }

    /**
     * The track id goes first and the user id second, matching the column order above.
     */
    public SongSuckKey(final long trackRef, final long userId)
    {
        this.trackRef = trackRef;
        this.userId = userId;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == null) { return false; }
        if (!(o instanceof SongSuckKey)) { return false; }
        final SongSuckKey other = (SongSuckKey) o;
        return trackRef == other.trackRef && userId == other.userId;
    }

    /**
     * Sums the two ids and folds the result to an int. For example, track 7 with user 2 and track
     * 2 with user 7 both hash to 9.
     */
    @Override
    public int hashCode()
    {
        final long hashCode = trackRef + userId;
        return (int) (hashCode ^ (hashCode >> 32));
    }

    public long getTrackRef()
    {
        return trackRef;
    }

    public void setTrackRef(final long trackRef)
    {
        this.trackRef = trackRef;
    }

    public long getUserId()
    {
        return userId;
    }

    public void setUserId(final long userId)
    {
        this.userId = userId;
    }
}
