/*
 * Command-line entry point that creates a database at the JDBC URL given as its only argument. It
 * reports progress on standard output and exits with status 1 on a wrong argument count or a
 * failed creation.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDatabase {

  private static final Logger logger = LoggerFactory.getLogger(CreateDatabase.class);

  /**
   * @param args the command line arguments
   */
  public static void main(final String[] args) {
    if (args.length != 1) {
      System.err.println("usage: CreateDatabase jdbc:sqlite:/path/to/database");
      System.exit(1);
    }

    try {
      final String jdbcUrl = args[0];
      System.out.println("Creating database...");
      Backend.createDatabase(jdbcUrl);
      System.out.println("done!");
    } catch (SQLException | ClassNotFoundException ex) {
      System.out.println("Failed");
      System.out.println(ex.toString());
      ex.printStackTrace(System.out);
      // The failure goes to both the console and the log before exiting.
      logger.error("createDatabase failed", ex);
      System.exit(1);
    }
  }

}
