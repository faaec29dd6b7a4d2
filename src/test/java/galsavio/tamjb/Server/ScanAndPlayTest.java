/*
 * Checks the whole path from settings to playback over HTTP: two test tracks and a text file go
 * into a temporary folder, a server starts from a config made by TestServer, and an authenticated
 * PUT points the settings at that folder. The scan runs in the background, so the test polls the
 * SQLite file until two tracks are stored and then checks their tags. It then waits on the status
 * long poll for the queue to change and checks the history lists that result.
 */
package galsavio.tamjb.Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A library named by the settings is scanned and played, as seen over HTTP. */
class ScanAndPlayTest {
  @TempDir
  Path dir;

  private String get(int port, String path) throws Exception {
    return TestServer.send(port, "GET", path, null, null, Duration.ofSeconds(40)).body();
  }

  @Test
  void tracksAreStoredQueuedAndPlayed() throws Exception {
    Path music = dir.resolve("music");
    ScanTest.addOldFile("tiny.mp3", music.resolve("tiny.mp3"));
    ScanTest.addOldFile("untagged.mp3", music.resolve("untagged.mp3"));
    java.nio.file.Files.writeString(music.resolve("notes.txt"), "not music");
    int port = TestServer.freePort();
    WebServer server = new WebServer();
    server.start(TestServer.config(dir, port).toString());
    try {
      // The current settings are read and sent back whole with two fields changed, so every other
      // setting keeps its stored value.
      JsonObject settings = JsonParser.parseString(get(port, "/func/settings")).getAsJsonObject();
      settings.addProperty("mp3Root", music.toString());
      settings.addProperty("desiredQueueSize", 2);
      assertEquals(200, TestServer.send(port, "PUT", "/func/settings", "admin:admin",
          settings.toString(), Duration.ofSeconds(10)).statusCode());

      try (Connection connection = DriverManager.getConnection(TestServer.databaseUrl(dir));
          Statement statement = connection.createStatement()) {
        String sql = "SELECT file_path, artist, album, title, track, length_seconds"
            + " FROM file_info ORDER BY file_path";
        // The OFFSET 1 query returns a row only once a second track is stored; 200 tries at 100 ms
        // wait up to about 20 seconds, and a timeout just falls through to the assertions below.
        for (int i = 0; i < 200 && !statement.executeQuery(sql + " LIMIT 1 OFFSET 1").next();
            i++) {
          Thread.sleep(100);
        }
        ResultSet tracks = statement.executeQuery(sql);
        assertTrue(tracks.next());
        // Rows are ordered by file_path, so tiny.mp3 comes first, and its six columns are joined
        // into one string so a single assertion compares them all.
        assertEquals("tiny.mp3 Tester Test Album Tiny 7 1", tracks.getString(1) + " "
            + tracks.getString(2) + " " + tracks.getString(3) + " " + tracks.getString(4) + " "
            + tracks.getInt(5) + " " + tracks.getInt(6));
        assertTrue(tracks.next());
        assertEquals("untagged.mp3", tracks.getString(1));
        // The file without tags is stored with its file name as the title.
        assertEquals("untagged.mp3", tracks.getString(4));
        assertEquals(false, tracks.next());
      }

      // Without a changeCount the status call answers at once; passing that value back makes the
      // next call wait until the count moves, and exactly one change is expected.
      int changeCount = JsonParser.parseString(get(port, "/func/status")).getAsJsonObject()
          .get("changeCount").getAsInt();
      JsonObject status = JsonParser.parseString(
          get(port, "/func/status?changeCount=" + changeCount)).getAsJsonObject();
      assertEquals(changeCount + 1, status.get("changeCount").getAsInt());
      assertTrue(status.has("nowPlaying"));

      // A single past entry with a play count of 1 shows the first track was played once.
      JsonArray past = JsonParser.parseString(get(port, "/func/history/past")).getAsJsonArray();
      assertEquals(1, past.size());
      assertEquals(1, past.get(0).getAsJsonObject().get("playCount").getAsInt());
      assertEquals(2, JsonParser.parseString(get(port, "/func/history/future")).getAsJsonArray()
          .size());
    } finally {
      server.stop();
    }
  }
}
