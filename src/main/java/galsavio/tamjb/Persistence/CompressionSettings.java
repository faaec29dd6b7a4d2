/*
 * JPA entity for the compression table that holds only an id. Ids are drawn one at a time from the
 * sqlite_sequence row named compression, starting at 1.
 */
package galsavio.tamjb.Persistence;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "compression")
public class CompressionSettings implements Serializable
{
    @Id
    @GeneratedValue(generator = "sqlite_compression")
    @TableGenerator(name = "sqlite_compression", table = "sqlite_sequence",
            pkColumnName = "name", valueColumnName = "seq",
            pkColumnValue = "compression", initialValue = 1, allocationSize = 1)
    private long id;
}
