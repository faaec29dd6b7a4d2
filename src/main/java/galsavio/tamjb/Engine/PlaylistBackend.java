/*
 * The player loop, run on the thread Backend.start creates. Each round tops up the shared
 * PlayQueue with random tracks, plays the current one, and counts the play in memory and in the
 * database. It then advances and trims the queue, refills it, and bumps changeCount to wake status
 * pollers. Runtime errors are logged and retried after 5 s; an interrupt ends the loop.
 */
package galsavio.tamjb.Engine;

import galsavio.tamjb.Persistence.FileInfo;
import galsavio.tamjb.Persistence.Mood;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The player thread: keeps the queue filled with random tracks and plays them in turn.
 */
public class PlaylistBackend implements Runnable {
  private static final Logger logger = LoggerFactory.getLogger(PlaylistBackend.class);
  private static final long RETRY_MS = 5 * 1000;

  private final Backend backend;
  /**
   * Set once at construction to the mood the Backend passes in.
   */
  private final Mood mood;
  private final AudioOutput output;
  private final PlayQueue queue = new PlayQueue();

  PlaylistBackend(Backend backend, Mood mood, AudioOutput output) {
    this.backend = backend;
    this.mood = mood;
    this.output = output;
  }

  public PlayQueue getQueue() {
    return queue;
  }

  public Mood getMood() {
    return mood;
  }

  @Override
  public void run() {
    try {
      // Checked every round, so Backend.stop's interrupt ends the loop even when it arrives
      // outside a sleep.
      while (!Thread.currentThread().isInterrupted()) {
        try {
          playNext();
        } catch (RuntimeException ex) {
          logger.error("Player error", ex);
          // A pause after a failure, so a lasting fault such as a database error does not spin; an
          // interrupt here leaves the loop.
          Thread.sleep(RETRY_MS);
        }
      }
    } catch (InterruptedException ex) {
      logger.debug("Player interrupted");
    }
  }

  private void playNext() throws InterruptedException {
    fill();
    final FileInfo track = queue.nowPlaying();
    // An empty library leaves nothing to play; changeCount stays the same, so pollers keep
    // waiting.
    if (track == null) {
      // Empty library: try again later.
      Thread.sleep(RETRY_MS);
      return;
    }

    try {
      output.play(backend.getRootPath().resolve(track.getFilePath()), track.getLengthInSeconds());
      // Keeps the queued copy's count in step with the database increment that addPlay makes.
      track.setPlayCount(track.getPlayCount() + 1);
      queue.avgPlayCount = backend.addPlay(track);
    } catch (IOException ex) {
      // A track that cannot be played is skipped: no play is counted, but current still advances
      // below.
      logger.warn("Could not play {}", track.getFilePath(), ex);
    }

    // At most maxFinishedPlaying finished tracks stay before current. For example, with a limit of
    // 1 and current at 2 after advancing, one head entry is removed and current goes back to 1.
    queue.current++;
    while (queue.current > backend.getSettings().getMaxFinishedPlaying()) {
      queue.files.remove(0);
      queue.current--;
    }
    // Refill after trimming, so desiredQueueSize upcoming tracks are in place before waiters are
    // woken.
    fill();
    // The bump and notifyAll happen under the queue monitor that StatusPoller waits on.
    synchronized (queue) {
      queue.changeCount++;
      queue.notifyAll();
    }
  }

  private void fill() {
    // For example, current 1 and desiredQueueSize 2 want 4 entries: the finished one, the current
    // one and two to come. Picks can repeat a track, and a null pick ends the filling early.
    final int wanted = queue.current + 1 + backend.getSettings().getDesiredQueueSize();
    while (queue.files.size() < wanted) {
      final FileInfo track = backend.getRandomTrack();
      if (track == null) {
        return;
      }
      queue.files.add(track);
    }
  }
}
