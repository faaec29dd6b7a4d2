/*
 * Opens a raw JDBC connection and a JPA factory on the same connection string. DatabaseMigrator
 * reads the schema version through the connection, while Backend makes an entity manager from the
 * factory for each operation. The URL given here overrides the persistence unit's own JDBC URL.
 * close shuts the factory first, then the connection.
 */
package galsavio.tamjb.Persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * The JPA unit and a plain JDBC connection, both opened on one database.
 */
public class DatabaseSession implements AutoCloseable
{
    private final Connection connection;
    private final EntityManagerFactory factory;

    public DatabaseSession(final String unitName, final String connectionString)
            throws ClassNotFoundException, SQLException
    {
        Class.forName("org.sqlite.JDBC");
        connection = DriverManager.getConnection(connectionString);
        factory = Persistence.createEntityManagerFactory(unitName,
                Map.of("javax.persistence.jdbc.url", connectionString));
    }

    public Connection getConnection()
    {
        return connection;
    }

    public EntityManagerWrapper createEntityManager()
    {
        // Each call wraps a new entity manager, which the caller must close.
        return new EntityManagerWrapper(factory.createEntityManager());
    }

    @Override
    public void close() throws SQLException
    {
        factory.close();
        connection.close();
    }
}
