/*
 * Tests Backend against a fresh SQLite file per call, built from the schema plus optional SQL run
 * before Backend opens it. The tests cover the settings row needed at start-up, score defaults,
 * the CAT presence timeout, and the rules on deleting moods.
 */
package galsavio.tamjb.Engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galsavio.tamjb.Interfaces.DoublePair;
import galsavio.tamjb.Persistence.UserInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tjb.BackendStartupException;

class BackendTest {
  @TempDir
  Path dir;

  /**
   * Each call makes a new temp database, so calls never share data. The updates go through plain
   * JDBC before Backend loads and caches its settings.
   */
  private Backend backend(String... updates) throws Exception {
    String url = "jdbc:sqlite:" + Files.createTempFile(dir, "backend", ".db");
    Backend.createDatabase(url);
    try (Connection connection = DriverManager.getConnection(url);
        Statement statement = connection.createStatement()) {
      for (String sql : updates) {
        statement.executeUpdate(sql);
      }
    }
    return new Backend(url, null);
  }

  @Test
  void startingNeedsTheSettingsRow() {
    assertThrows(BackendStartupException.class, () -> backend("DELETE FROM settings"));
  }

  @Test
  void scoresComeFromStoredRowsElseDefaults() throws Exception {
    // getScores takes user, mood, then track, so (2, 1, 7) reads these two rows. User 3 has no
    // rows and gets the defaults.
    Backend backend = backend("INSERT INTO song_suck VALUES (7, 2, 1234)",
        "INSERT INTO song_mood VALUES (7, 1, 2, 4321)");
    DoublePair stored = backend.getScores(2, 1, 7);
    assertEquals(1234, stored.first);
    assertEquals(4321, stored.second);
    DoublePair defaults = backend.getScores(3, 1, 7);
    assertEquals(5000, defaults.first);
    assertEquals(8500, defaults.second);
  }

  @Test
  void aCatIsInOnlyWhileRecentlySeen() throws Exception {
    Backend backend = backend();
    UserInfo admin = backend.getUser(2);
    // The schema's admin user has id 2 and is the lowest CAT, so the constructor stores 2 as
    // AdminId.
    assertEquals(2, UserInfo.AdminId);
    backend.userSeen(UserInfo.Guest);
    assertFalse(backend.isCatIn());
    backend.userSeen(admin);
    assertTrue(backend.isCatIn());

    // A second database with the timeout set to 0, so the admin counts as gone at once.
    Backend expired = backend("UPDATE settings SET contributorTimeout = 0");
    expired.userSeen(admin);
    assertFalse(expired.isCatIn());
  }

  @Test
  void theGuestAndTheDefaultMoodCanNotBeDeleted() throws Exception {
    Backend backend = backend();
    long mood = backend.createMood(2, "Chill").getId();
    assertThrows(AuthRequiredException.class,
        () -> backend.deleteMood(UserInfo.Guest.getId(), mood));
    // Mood 1 is the schema's default and is refused even for the CAT user.
    assertThrows(ForbiddenException.class, () -> backend.deleteMood(2, 1));
    backend.deleteMood(2, mood);
    // After the new mood is deleted, only the default mood remains.
    assertEquals(1, backend.getMoods().size());
  }
}
