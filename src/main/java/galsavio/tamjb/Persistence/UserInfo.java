/*
 * JPA entity for the users table that holds a user's id, name, password and role, with the role
 * stored as its enum name. Identity rests only on the id, which both equals and hashCode use. All
 * instance fields are final, so a change means building a new instance, and the copy constructor
 * duplicates all four fields. The shared Guest instance has the NOBODY role, so isGuest is true
 * for it, and isACat checks for the CAT role.
 */
package galsavio.tamjb.Persistence;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "users")
public class UserInfo implements Serializable
{
    /**
     * Created when the class loads with id 1 and an empty password; it equals any user whose id is
     * 1, whatever that user's name or role.
     */
    public static final UserInfo Guest = new UserInfo("Guest", 1, Role.NOBODY);
    /**
     * Public, static and not final, so any code can reassign it; it starts at -1.
     */
    public static int AdminId = -1;

    @Id
    @GeneratedValue(generator = "sqlite_users")
    @TableGenerator(name = "sqlite_users", table = "sqlite_sequence",
            pkColumnName = "name", valueColumnName = "seq",
            pkColumnValue = "users", initialValue = 1, allocationSize = 1)
    private final long id;

    private final String name;

    private final String password;

    /**
     * Stored by constant name, so reordering Role is harmless, but renaming a constant leaves
     * existing rows unreadable as that role.
     */
    @Enumerated(EnumType.STRING)
    private final Role role;

    /**
     * The empty name and password and the UNKNOWN role remain only until JPA loads stored values.
     */
    public UserInfo()
    {
        // base constructor for JPA field
        name = "";
        password = "";
        id = 0;
        role = Role.UNKNOWN;
    }

    /**
     * Leaves the password empty, which is how Guest gets its empty password.
     */
    public UserInfo(final String name, final long id, final Role role)
    {
        this.name = name;
        this.id = id;
        this.role = role;
        password = "";
    }

    public UserInfo(final String name, final long id, final Role role,
                    final String password)
    {
        this.name = name;
        this.id = id;
        this.password = password;
        this.role = role;
    }

    public UserInfo(final UserInfo userInfo)
    {
        this.name = userInfo.name;
        this.id = userInfo.id;
        this.password = userInfo.password;
        this.role = userInfo.role;
    }

    /**
     * Compares ids only, so users with the same id but different names, passwords or roles are
     * equal.
     */
    @Override
    public boolean equals(final Object object)
    {
        if (!(object instanceof UserInfo)) { return false; }
        final UserInfo other = (UserInfo) object;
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

    public String getPassword()
    {
        return password;
    }

    public Role getRole()
    {
        return role;
    }

    @Override
    public int hashCode()
    {
        return (int) (id ^ (id >> 32));
    }

    /**
     * Only the CAT role counts here; MOUSE, NOBODY and UNKNOWN all return false.
     */
    public boolean isACat()
    {
        if (Role.CAT == role) { return true; }
        return false;
    }

    /**
     * Only NOBODY counts as guest, which covers Guest and any other user given that role.
     */
    public boolean isGuest()
    {
        if (Role.NOBODY == role) { return true; }
        return false;
    }

    @Override
    public String toString()
    {
        return "galsavio.tamjb.Server.Entities.User[ id=" + id + " ]";
    }

    /**
     * The order does not matter for storage because roles are persisted by name.
     */
    public enum Role { UNKNOWN, CAT, MOUSE, NOBODY }
}
