package galsavio.tamjb.Engine;

import galsavio.tamjb.Persistence.FileInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tracks played and to be played; files[current] is playing. Status pollers wait on this
 * object until changeCount moves.
 */
public class PlayQueue {
  /**
   * Raised and notified under this object's monitor after each track the player finishes.
   */
  public int changeCount;
  public long avgPlayCount;
  public int current;
  /**
   * Copy-on-write, so HTTP threads can read the list while the player adds and removes entries.
   */
  public List<FileInfo> files = new CopyOnWriteArrayList<>();

  /**
   * Null when current is past the end, for example while the library is empty.
   */
  public FileInfo nowPlaying() {
    return current < files.size() ? files.get(current) : null;
  }
}
