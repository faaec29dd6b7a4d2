/*
 * Runs the real player thread against a temp SQLite database set to keep 2 upcoming tracks and 1
 * finished one. The tests check that the player idles on an empty library and then plays, counts,
 * advances and trims. They also check that random picks reach most of a 12-track library, and that
 * a FIFO reader receives the exact bytes of the played file.
 */
package galsavio.tamjb.Engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galsavio.tamjb.Interfaces.TrackEvaluation;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.AudioPowerLevels;
import galsavio.tamjb.Persistence.FileInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerTest {
  @TempDir
  Path dir;

  /** A backend whose player keeps 2 tracks queued and 1 finished one. */
  private Backend backend(String fifoName) throws Exception {
    // A fixed file name, since each test gets its own TempDir.
    String url = "jdbc:sqlite:" + dir.resolve("player.db");
    Backend.createDatabase(url);
    try (Connection connection = DriverManager.getConnection(url);
        PreparedStatement statement = connection.prepareStatement(
            "UPDATE settings SET mp3Root = ?, desiredQueueSize = 2, maxFinishedPlaying = 1")) {
      statement.setString(1, dir.toString());
      statement.executeUpdate();
    }
    return new Backend(url, fifoName);
  }

  private static FileInfo track(String path) {
    // Status OK is the value getRandomTrack binds into its query.
    return new FileInfo(0, path, "", "", path, 0, "", 0, TrackStatus.OK, 0,
        new AudioPowerLevels(), TrackEvaluation.ALL_GOOD);
  }

  @Test
  void playerWaitsForTracksThenPlaysAdvancesAndTrims() throws Exception {
    Backend backend = backend(null);
    PlayQueue queue = backend.getPlaylistBackend().getQueue();
    backend.start();
    // With no tracks for half a second, the player should be in its retry sleep with nothing
    // queued.
    Thread.sleep(500);
    assertNull(queue.nowPlaying());

    backend.addTrack(track("one.mp3"));
    backend.addTrack(track("two.mp3"));
    // Waits on the monitor the player notifies, up to 30 times 1 s, until three plays have been
    // reported.
    synchronized (queue) {
      for (int i = 0; i < 30 && queue.changeCount < 3; i++) {
        queue.wait(1000);
      }
      // Trace: the first fill queues 3 entries. Each round advances current, trims back to 1
      // finished entry and refills to 1 + 1 + 2, so current ends at 1 with 4 entries.
      assertEquals(3, queue.changeCount);
      assertEquals(1, queue.current);
      assertEquals(4, queue.files.size());
      // The head entry was picked before any play and was played once, so its in-memory count went
      // from 0 to 1.
      assertEquals(1, queue.files.get(0).getPlayCount());
      // 3 plays over 2 tracks
      assertEquals(2, queue.avgPlayCount);
    }
    // stop interrupts the player and fails if the thread lingers past 10 s.
    backend.stop();
  }

  @Test
  void randomPicksSpreadOverTheLibrary() throws Exception {
    Backend backend = backend(null);
    for (int i = 12; i > 0; i--) {
      backend.addTrack(track(String.format("track%02d.mp3", i)));
    }
    Set<String> picked = new HashSet<>();
    // 200 picks over 12 tracks must reach at least 10 distinct ones; a fixed or strongly skewed
    // pick fails here.
    for (int i = 0; i < 200; i++) {
      picked.add(backend.getRandomTrack().getFilePath());
    }
    assertTrue(picked.size() >= 10, picked.toString());
  }

  @Test
  void aFifoReaderReceivesTheTrackPlayed() throws Exception {
    Path fifo = dir.resolve("out.fifo");
    // Needs the mkfifo command; a non-zero exit fails the test here.
    assertEquals(0, new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor());
    Files.copy(Path.of("src/test/resources/tiny.mp3"), dir.resolve("tiny.mp3"));
    Backend backend = backend(fifo.toString());
    backend.addTrack(track("tiny.mp3"));

    BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    // Each readAllBytes opens the FIFO, reads one track's bytes until the player closes its end,
    // and queues them. As a daemon thread it does not keep the JVM alive while still blocked.
    Thread reader = new Thread(() -> {
      try {
        while (true) {
          received.add(Files.readAllBytes(fifo));
        }
      } catch (Exception ex) {
        // the FIFO is gone
      }
    });
    reader.setDaemon(true);
    reader.start();
    backend.start();
    // The first complete read must equal the source file within 30 s.
    assertArrayEquals(Files.readAllBytes(dir.resolve("tiny.mp3")),
        received.poll(30, TimeUnit.SECONDS));
    backend.stop();
  }
}
