/*
 * Embeddable composite key that ties a track, a mood and a user together for SongMood rows, mapped
 * to the track_ref, mood_id and user_id columns. Equality needs all three ids to match. The hash
 * is built from their sum, so keys holding the same ids in different fields share a hash bucket
 * but are still unequal. The setters make the key mutable, so a key must not be changed while it
 * sits in a hash-based collection or backs a persistent row.
 */
package galsavio.tamjb.Persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class SongMoodKey implements Serializable
{
    // references to other database keys for track, mood and user
    @Column(name = "track_ref", nullable = false)
    private long trackRef;
    @Column(name = "mood_id", nullable = false)
    private long moodId;
    @Column(name = "user_id", nullable = false)
    private long userId;

    /**
     * All three ids start at 0 until JPA fills them or the setters are called.
     */
    public SongMoodKey()
    {
        // base constructor for JPA field
        trackRef = 0;
        moodId = 0;
        userId = 0;
    }

    public SongMoodKey(final long trackRef, final long moodId, final long userId)
    {
        this.trackRef = trackRef;
        this.moodId = moodId;
        this.userId = userId;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == null) { return false; }
        if (!(o instanceof SongMoodKey)) { return false; }
        final SongMoodKey other = (SongMoodKey) o;
        return trackRef == other.trackRef && moodId == other.moodId && userId == other.userId;
    }

    /**
     * Sums the three ids and folds the sum to an int. For example, (3, 2, 1) and (1, 2, 3) both
     * sum to 6 and hash to 6.
     */
    @Override
    public int hashCode()
    {
        final long hashCode = trackRef + moodId + userId;
        return (int) (hashCode ^ (hashCode >> 32));
    }

    public long getTrackRef()
    {
        return trackRef;
    }

    /**
     * Changing a field changes both equality and hash, so re-insert the key into any HashMap or
     * HashSet that holds it after a change.
     */
    public void setTrackRef(final long trackRef)
    {
        this.trackRef = trackRef;
    }

    public long getMoodId()
    {
        return moodId;
    }

    public void setMoodId(final long moodId)
    {
        this.moodId = moodId;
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
