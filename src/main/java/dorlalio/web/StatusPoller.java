/*
 * Implements a long poll. run blocks on the queue's monitor until the player bumps changeCount and
 * notifies, or until the deadline passes. It then sends a JSON status: the anonymous one for the
 * guest, the per-user one for anyone else.
 */
package dorlalio.web;

import galsavio.tamjb.Engine.PlayQueue;

/**
 * Answers a status request once the queue's changeCount differs from the one given, or after
 * 30 seconds.
 */
public final class StatusPoller implements Runnable {
  private static final long TIMEOUT_MS = 30 * 1000;

  private final RequestContext h;
  private final int changeCount;

  public StatusPoller(RequestContext h, int changeCount) {
    this.h = h;
    this.changeCount = changeCount;
  }

  @Override
  public void run() {
    final PlayQueue queue = h.backend.getPlaylistBackend().getQueue();
    // The deadline is fixed once, before waiting. Early wakeups and unrelated notifies then only
    // shorten the remaining wait, and the total never grows past 30 s.
    final long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    synchronized (queue) {
      long left;
      while (queue.changeCount == changeCount
          && (left = deadline - System.currentTimeMillis()) > 0) {
        try {
          // PlaylistBackend notifies this same monitor after incrementing changeCount. Reading
          // changeCount while holding the lock means a change cannot slip in between the check and
          // the wait.
          queue.wait(left);
        } catch (InterruptedException ex) {
          // Restores the interrupt flag and stops waiting; the current status is still sent below.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    if (h.user.isGuest()) {
      HttpUtil.sendJson(h.response, PlayerStatus.makeAnonStatus(h.backend));
    } else {
      HttpUtil.sendJson(h.response, PlayerStatus.makeStatus(h.backend, h.user));
    }
  }
}
