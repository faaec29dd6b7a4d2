/*
 * Holds a snapshot of player state that is sent to web clients as JSON: the queue change counter,
 * who is asking, the current mood, the track now playing and that track's scores. makeAnonStatus
 * builds it for the guest with fixed scores. makeStatus builds it for a known user and asks the
 * backend to score the playing track for that user and mood. Both factories read the queue and the
 * mood from the playlist backend at the moment of the call.
 */
package dorlalio.web;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Engine.PlayQueue;
import galsavio.tamjb.Engine.PlaylistBackend;
import galsavio.tamjb.Interfaces.DoublePair;
import galsavio.tamjb.Persistence.FileInfo;
import galsavio.tamjb.Persistence.Mood;
import galsavio.tamjb.Persistence.UserInfo;

public final class PlayerStatus {
  // Change counter of the play queue
  public int changeCount;

  // UserID
  public long userId;

  /**
   * Null until a factory sets it; the guest status uses an empty string.
   */
  public String userName;
  /**
   * Stays null in the guest status.
   */
  public String role;

  // Cat listener is in
  public boolean isCatIn;

  // Listener has "hidden" from the cat
  public boolean amIHidden;

  // User, mood, currently playing
  public long moodId;
  public String moodName;
  /**
   * Null when the queue reports nothing playing, in which case makeStatus keeps the default
   * percentages.
   */
  public FileInfo nowPlaying;

  // User sucess and mood
  public int suckPercent;
  public int moodPercent;
  public long avgPlayCount;   // Average play count

  public PlayerStatus(int changeCount, long userId) {
    this.changeCount = changeCount;
    this.userId = userId;
    this.nowPlaying = null;

    // Default values
    this.userName = null;
    this.role = null;
    this.isCatIn = false;
    this.amIHidden = false;
    this.moodId = 0;
    this.moodName = null;
    this.nowPlaying = null;
    // When nothing is playing, makeStatus does not overwrite these defaults, so such a status
    // reports suck 100 and mood 0.
    this.suckPercent = 100;
    this.moodPercent = 0;
    this.avgPlayCount = 0;
  }

  public static PlayerStatus makeAnonStatus(Backend backend) {
    PlayerStatus result;

    PlayQueue queue = backend.getPlaylistBackend().getQueue();
    // userId comes from UserInfo.Guest rather than from any request user.
    result = new PlayerStatus(queue.changeCount, UserInfo.Guest.getId());

    result.nowPlaying = queue.nowPlaying();
    result.userName = "";
    result.isCatIn = backend.isCatIn();
    result.amIHidden = false;
    result.avgPlayCount = queue.avgPlayCount;

    PlaylistBackend plb = backend.getPlaylistBackend();
    Mood mood = plb.getMood();
    result.moodId = mood.getId();
    result.moodName = mood.getName();

    // Fixed scores for the anonymous status
    result.suckPercent = 0;
    // The guest always sees suck 0 and mood 100, whatever is playing, which differs from the
    // constructor defaults.
    result.moodPercent = 100;

    return result;
  }

  public static PlayerStatus makeStatus(Backend backend, UserInfo user) {
    PlayerStatus result;

    PlayQueue queue = backend.getPlaylistBackend().getQueue();
    result = new PlayerStatus(queue.changeCount, user.getId());

    result.nowPlaying = queue.nowPlaying();
    result.userName = user.getName();
    // role is the enum's string form, so the client sees the role name.
    result.role = user.getRole().toString();
    result.isCatIn = backend.isCatIn();
    // Hidden state is looked up per user; the guest is always reported as not hidden.
    result.amIHidden = backend.isHidden(user.getId());
    result.avgPlayCount = queue.avgPlayCount;

    PlaylistBackend plb = backend.getPlaylistBackend();
    Mood mood = plb.getMood();
    result.moodId = mood.getId();
    result.moodName = mood.getName();

    if (result.nowPlaying != null) {
      // This pair is 1/100 percent (1/10,000)
      DoublePair scores = backend.getScores(user.getId(),
          mood.getId(), result.nowPlaying.getKey());

      // Dividing by 100 turns the 1/10,000 value into whole percent, and the int cast truncates: a
      // score of 7550.0 gives 75.
      result.suckPercent = (int) (scores.first / 100);
      result.moodPercent = (int) (scores.second / 100);
    }

    return result;
  }
}
