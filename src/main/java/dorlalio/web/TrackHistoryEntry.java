/*
 * Describes one row of the play-queue listing sent to clients, and getHistory builds those rows.
 * getHistory picks a slice of queue.files around queue.current according to when ("past", "future"
 * or "all"). For each file in the slice it fetches the user's scores for the current mood. It then
 * records the title data, play count, a status string, and whether the row lies before, at or
 * after current.
 */
package dorlalio.web;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Engine.PlayQueue;
import galsavio.tamjb.Engine.PlaylistBackend;
import galsavio.tamjb.Interfaces.DoublePair;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.FileInfo;
import galsavio.tamjb.Persistence.Mood;
import galsavio.tamjb.Persistence.UserInfo;

public class TrackHistoryEntry {
  public final long key;
  public final String title;
  public final String artist;
  public final String album;
  public final int suck;
  public final int mood;
  public final String status;
  public final String when;
  public final int playCount;

  public TrackHistoryEntry(long key, String title, String artist,
      String album, int suck, int mood, String status, int playCount,
      String when) {
    super();
    this.key = key;
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.suck = suck;
    this.mood = mood;
    this.status = status;
    this.playCount = playCount;
    this.when = when;
  }

  public static TrackHistoryEntry[] getHistory(Backend backend,
      UserInfo user, String when) {
    PlayQueue queue = backend.getPlaylistBackend().getQueue();
    PlaylistBackend plb = backend.getPlaylistBackend();
    Mood mood = plb.getMood();

    int start = 0;
    int end = 0;
    // Each slice is half-open, [start, end): past is everything before current, future is
    // everything after it, and all runs from 10 before current to 20 after it.
    switch (when) {
      case "past":
        start = 0;
        end = queue.current;
        break;

      case "future":
        start = queue.current + 1;
        end = queue.files.size();
        break;

      case "all":
        // Example: with current 3 and 50 files, start is -7, clamped to 0, and end is 24, so 24
        // rows.
        start = queue.current - 10;
        end = queue.current + 21;
        if (start < 0)
          start = 0;
        if (end > queue.files.size())
          end = queue.files.size();
        break;

      default:
        throw new IllegalArgumentException(
            "when must be 'past|future|all'");
    }

    if (start < 0)
      start = 0;

    int len = end - start;
    // An empty slice gives an empty array, e.g. future when current is the last index, where start
    // and end are both the size.
    if (len <= 0)
      len = 0;
    TrackHistoryEntry[] result = new TrackHistoryEntry[len];

    for (int index = 0; index < len; index++) {
      assert start < end;

      // start doubles as the queue index and advances once per row, while index fills the result
      // array.
      FileInfo f = queue.files.get(start);

      // Get suck and mood scores here
      DoublePair scores = backend.getScores(user.getId(), mood.getId(),
          f.getKey());

      // Same 1/10,000 scale as PlayerStatus: divide by 100 and truncate to whole percent.
      int suck = (int) (scores.first / 100);
      int moodScore = (int) (scores.second / 100);

      String status = f.getTitle();
      if (TrackStatus.MISSING == f.getStatus()) {
        status = status + " (MISSING)";
        status = "MISSING (MISSING)";
      } else {
        status = f.getReason().toString();
      }

      String entryWhen;
      // The label compares the queue index with current, so only the row at current is "now".
      if (start < queue.current) {
        entryWhen = "past";
      } else if (start > queue.current) {
        entryWhen = "future";
      } else {
        entryWhen = "now";
      }

      result[index] = new TrackHistoryEntry(f.getKey(),
          f.getTitle(), f.getArtist(), f.getAlbum(), suck, moodScore,
          status, f.getPlayCount(), entryWhen);

      start++;
    }

    return result;
  }
}
