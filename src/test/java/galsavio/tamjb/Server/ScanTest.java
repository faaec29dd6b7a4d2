/*
 * Runs a FileScanner thread over a Backend on a new SQLite database and checks that later scan
 * passes keep stored rows, with their keys and play counts, while adding files that appear in
 * subfolders. A separate test checks that FileClassifier decides by extension, ignoring case.
 * addOldFile is shared with ScanAndPlayTest.
 */
package galsavio.tamjb.Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galsavio.tamjb.Engine.Backend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tjb.FileClassifier;
import tjb.FileClassifier.FileType;

class ScanTest {
  @TempDir
  Path dir;

  /** Copies a test track into the folder, old enough for the scanner. */
  static void addOldFile(String name, Path target) throws Exception {
    Files.createDirectories(target.getParent());
    Files.copy(Path.of("src/test/resources", name), target);
    // A copied file would carry the current time, so it is dated 60,000 ms (one minute) back.
    Files.setLastModifiedTime(target, FileTime.fromMillis(System.currentTimeMillis() - 60_000));
  }

  @Test
  void laterScansKeepStoredTracksAndAddNewOnes() throws Exception {
    Path music = dir.resolve("music");
    addOldFile("tiny.mp3", music.resolve("tiny.mp3"));
    String url = TestServer.databaseUrl(dir);
    // The database and its settings table must exist before the UPDATE and before the Backend
    // opens it.
    Backend.createDatabase(url);
    try (Connection connection = DriverManager.getConnection(url);
        Statement statement = connection.createStatement()) {
      statement.executeUpdate("UPDATE settings SET mp3Root = '" + music + "'");
    }
    Backend backend = new Backend(url, null);
    Thread scanner = new Thread(new FileScanner(backend, 200));
    scanner.start();
    try (Connection connection = DriverManager.getConnection(url);
        Statement statement = connection.createStatement()) {
      // Up to 100 checks at 100 ms, about ten seconds, for the first file to be stored.
      for (int i = 0; i < 100 && !backend.hasTrack("tiny.mp3"); i++) {
        Thread.sleep(100);
      }
      statement.executeUpdate("UPDATE file_info SET play_count = 5");
      // The new file sits in a subfolder and must be stored under its relative path with a forward
      // slash.
      addOldFile("untagged.mp3", music.resolve("sub/untagged.mp3"));
      for (int i = 0; i < 100 && !backend.hasTrack("sub/untagged.mp3"); i++) {
        Thread.sleep(100);
      }
      // The extra second lets more scan passes run, so a pass that rewrote existing rows would
      // show up below.
      Thread.sleep(1000);

      ResultSet tracks = statement.executeQuery(
          "SELECT filekey, file_path, play_count FROM file_info ORDER BY filekey");
      assertTrue(tracks.next());
      // tiny.mp3 still has filekey 1, so it kept its original row.
      assertEquals(1, tracks.getLong(1));
      assertEquals("tiny.mp3", tracks.getString(2));
      assertEquals(5, tracks.getInt(3));
      assertTrue(tracks.next());
      assertEquals("sub/untagged.mp3", tracks.getString(2));
      assertEquals(false, tracks.next());
    } finally {
      scanner.interrupt();
      scanner.join();
    }
  }

  @Test
  void classifierGoesByTheExtensionInAnyCase() {
    // Upper case "MP3" and mixed case "Ogg" still match, "c.mp3.txt" goes by its last extension,
    // and "mp3" alone has no extension at all.
    assertEquals(FileType.SUPPORTED_AUDIO_1, FileClassifier.classify("a.MP3"));
    assertEquals(FileType.SUPPORTED_AUDIO_2, FileClassifier.classify("b.Ogg"));
    assertEquals(FileType.UNSUPPORTED, FileClassifier.classify("c.mp3.txt"));
    assertEquals(FileType.UNSUPPORTED, FileClassifier.classify("mp3"));
  }
}
