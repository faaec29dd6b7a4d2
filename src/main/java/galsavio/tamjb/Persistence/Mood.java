/*
 * JPA entity for the mood table that pairs a generated id with a name. Identity rests only on the
 * id, which both equals and hashCode use, and DefaultMoodId names id 1. The fields are final, so
 * after construction only JPA can change them.
 */
package galsavio.tamjb.Persistence;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "mood")
public class Mood implements Serializable
{
    /**
     * Id that SongMood keys can use for the default mood; it equals the generator's initialValue,
     * so it is the first id the generator hands out.
     */
    public static final long DefaultMoodId = 1;

    /**
     * Uses the mood row of sqlite_sequence with allocationSize 1, so each new id comes from a
     * single bump of seq.
     */
    @Id
    @GeneratedValue(generator = "sqlite_mood")
    @TableGenerator(name = "sqlite_mood", table = "sqlite_sequence",
            pkColumnName = "name", valueColumnName = "seq",
            pkColumnValue = "mood", initialValue = 1, allocationSize = 1)
    private final long id;

    /**
     * Mapped by default to a column named name, since it has no annotation.
     */
    private final String name;

    /**
     * The placeholder name and id 0 remain only until JPA loads a stored row over them.
     */
    public Mood()
    {
        // base constructor for JPA field
        name = "(unknown)";
        id = 0;
    }

    public Mood(final String name, final long id)
    {
        this.name = name;
        this.id = id;
    }

    public Mood(final Mood mood)
    {
        this.name = mood.name;
        this.id = mood.id;
    }

    /**
     * Equality by id alone, so moods with different names but the same id are equal.
     */
    @Override
    public boolean equals(final Object object)
    {
        if (!(object instanceof Mood)) { return false; }
        final Mood other = (Mood) object;
        return id == other.id;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        return (int) (id ^ (id >> 32));
    }
}
