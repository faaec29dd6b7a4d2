package tjb;

import galsavio.tamjb.Persistence.DatabaseSession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Checks the schema version that the database holds. Version 1 is the first, so there is no step
 * to apply yet.
 */
public class DatabaseMigrator {
  private final DatabaseSession session;

  public DatabaseMigrator(DatabaseSession session) {
    this.session = session;
  }

  public void migrate(int version) throws DatabaseUpdateException {
    int found;
    try (Statement statement = session.getConnection().createStatement();
        ResultSet result = statement.executeQuery("PRAGMA user_version")) {
      found = result.getInt(1);
    } catch (SQLException ex) {
      throw new DatabaseUpdateException("Could not read the database version: " + ex);
    }
    if (found != version) {
      throw new DatabaseUpdateException("Database version is " + found + ", wanted " + version);
    }
  }
}
