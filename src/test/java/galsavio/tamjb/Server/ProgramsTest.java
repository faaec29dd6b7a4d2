/*
 * Starts the server's main classes as separate java processes. Each runs in a temp dir that is
 * also its user.home and working dir, with stdout and stderr captured to out.txt and err.txt. The
 * tests check output, exit codes and the databases left behind. They cover database creation and
 * its usage error, the main server's serving and shutdown order, its start-up error messages, and
 * the tray app's first-run files.
 */
package galsavio.tamjb.Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The programs as a user starts them, each in a JVM of its own. */
class ProgramsTest {
  @TempDir
  Path dir;

  private Process start(String mainClass, String... args) throws Exception {
    // Uses the test's own JVM and classpath. In headless mode AWT reports no system tray, which
    // the tray test relies on. user.home is the temp dir, so TrayMain's .dorlalio folder lands
    // there.
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.awt.headless=true", "-Duser.home=" + dir,
        "-cp", System.getProperty("java.class.path"), mainClass));
    command.addAll(Arrays.asList(args));
    // Each start truncates out.txt and err.txt, so read them before starting the next process.
    return new ProcessBuilder(command).directory(dir.toFile())
        .redirectOutput(dir.resolve("out.txt").toFile())
        .redirectError(dir.resolve("err.txt").toFile()).start();
  }

  private String output(String name) throws Exception {
    return Files.readString(dir.resolve(name));
  }

  private String awaitOutput(String name, String text) throws Exception {
    // Polls every 100 ms for up to 300 tries, about 30 s. If the text never appears, it fails with
    // the whole file as the message.
    for (int i = 0; i < 300 && !output(name).contains(text); i++) {
      Thread.sleep(100);
    }
    assertTrue(output(name).contains(text), output(name));
    return output(name);
  }

  private static String query(String url, String sql) throws Exception {
    // Flattens a result into text. The first column is followed by =, the others by a space, and
    // each row ends in ;. For example, the row (mood, 1) gives mood=1 ;.
    try (Connection connection = DriverManager.getConnection(url);
        Statement statement = connection.createStatement();
        ResultSet result = statement.executeQuery(sql)) {
      StringBuilder rows = new StringBuilder();
      while (result.next()) {
        for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
          rows.append(result.getString(column)).append(column == 1 ? "=" : " ");
        }
        rows.append(";");
      }
      return rows.toString();
    }
  }

  @Test
  void createDatabaseMakesTheSchemaOrPrintsUsage() throws Exception {
    String url = "jdbc:sqlite:" + dir.resolve("new.db");
    Process process = start("galsavio.tamjb.Server.CreateDatabase", url);
    assertEquals(0, process.waitFor());
    assertEquals("Creating database...\ndone!\n", output("out.txt"));
    // The new database reports user_version 1.
    assertEquals("1=;", query(url, "PRAGMA user_version"));
    // Exactly these seven tables exist besides sqlite_sequence.
    assertEquals("compression=file_info=mood=settings=song_mood=song_suck=users=;",
        query(url, "SELECT GROUP_CONCAT(name, '=') FROM (SELECT name FROM sqlite_master"
            + " WHERE type = 'table' AND name <> 'sqlite_sequence' ORDER BY name)"));
    // The sequence counters reflect the seeded rows: two users, one mood, one settings row, one
    // compression row and no files.
    assertEquals("compression=1 ;file_info=0 ;mood=1 ;settings=1 ;users=2 ;",
        query(url, "SELECT name, seq FROM sqlite_sequence ORDER BY name"));
    assertEquals("1=Guest  NOBODY ;2=admin admin CAT ;", query(url, "SELECT * FROM users"));
    assertEquals("1=Default ;", query(url, "SELECT * FROM mood"));
    assertEquals("1=/mp3 40 1 20 ;", query(url, "SELECT id, mp3Root, desiredQueueSize,"
        + " compression, maxFinishedPlaying FROM settings"));

    // Run without arguments, it exits with 1 and prints its usage to stderr.
    assertEquals(1, start("galsavio.tamjb.Server.CreateDatabase").waitFor());
    assertTrue(output("err.txt").startsWith("usage: CreateDatabase"));
  }

  @Test
  void mainServesUntilStoppedThenStopsInOrder() throws Exception {
    int port = TestServer.freePort();
    Process process = start("galsavio.tamjb.Server.Main", TestServer.config(dir, port).toString());
    // Waits for the banner before sending the first request.
    awaitOutput("out.txt", "Ctrl-C to Exit");
    assertEquals("<p>index</p>",
        TestServer.send(port, "GET", "/", null, null, Duration.ofSeconds(10)).body());

    // SIGTERM runs the shutdown hooks as Ctrl-C does.
    process.destroy();
    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    // The log must show the web server stopped first, then the scanner, then the player.
    String log = output("err.txt");
    int web = log.indexOf("web server stopped");
    int scanner = log.indexOf("scanner stopped");
    int player = log.indexOf("player stopped");
    assertTrue(web >= 0 && web < scanner && scanner < player, log);
  }

  @Test
  void mainReportsWhatKeepsItFromStarting() throws Exception {
    // other.db has never been created, so start-up must report a database update error.
    Files.writeString(dir.resolve("other.properties"), "connectionString=jdbc:sqlite:"
        + dir.resolve("other.db") + "\nwebRoot=web\nlistenPort=" + TestServer.freePort() + "\n");
    Process process = start("galsavio.tamjb.Server.Main", "other.properties");
    awaitOutput("err.txt", "Exception updating the database.");
    process.destroy();
    process.waitFor();

    // A valid database, but a port that is not a number.
    Files.writeString(dir.resolve("port.properties"), "connectionString="
        + TestServer.databaseUrl(dir) + "\nwebRoot=web\nlistenPort=seven\n");
    process = start("galsavio.tamjb.Server.Main", "port.properties");
    awaitOutput("err.txt", "listenPort is not a valid number: seven");
    process.destroy();
    process.waitFor();

    // No webRoot property: the program must exit with 1 within 30 s and name webRoot on stderr.
    Files.writeString(dir.resolve("noroot.properties"), "connectionString="
        + TestServer.databaseUrl(dir) + "\nlistenPort=7076\n");
    process = start("galsavio.tamjb.Server.Main", "noroot.properties");
    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    assertEquals(1, process.exitValue());
    assertTrue(output("err.txt").contains("webRoot"), output("err.txt"));
  }

  @Test
  void trayAppMakesItsFilesThenNeedsASystemTray() throws Exception {
    // Headless and with an empty home dir, TrayMain exits with 1 for lack of a tray, yet leaves
    // its config and database under .dorlalio.
    Process process = start("galsavio.tamjb.Server.Trayapp.TrayMain");
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(1, process.exitValue());
    assertEquals("System tray not supported. Exiting\n", output("err.txt"));
    Path data = dir.resolve(".dorlalio");
    String config = Files.readString(data.resolve("dorlalio.properties"));
    assertTrue(config.contains("webRoot=web"), config);
    assertTrue(config.contains("listenPort=7076"), config);
    // The properties file escapes colons with backslashes, as java.util.Properties writes them.
    assertTrue(config.contains("connectionString=jdbc\\:sqlite\\:" + data.resolve("dorlalio.db")),
        config);
    assertEquals("1=;", query("jdbc:sqlite:" + data.resolve("dorlalio.db"), "PRAGMA user_version"));
  }
}
