/*
 * Brings the database at a connection string up to date by running the migrator over a session
 * opened for it.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Persistence.DatabaseSession;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.DatabaseMigrator;
import tjb.DatabaseUpdateException;

public class DatabaseSetup {

  private static final Logger logger = LoggerFactory.getLogger(DatabaseSetup.class);

  public static void migrateDatabase(String connectionString)
      throws DatabaseUpdateException, ClassNotFoundException, SQLException {
    // The session is closed when migration ends, even when migrate throws, and the exception still
    // reaches the caller.
    try (DatabaseSession session = new DatabaseSession("tjb", connectionString)) {
      DatabaseMigrator migrator = new DatabaseMigrator(session);
      migrator.migrate(1);
    }
  }
}
