/*
 * Stands between callers and the SQLite database through JPA, and owns the player. Each read opens
 * a fresh entity manager; each write also runs in a transaction under one shared lock. The
 * constructor loads settings row 1 and the lowest CAT user id, and builds the PlaylistBackend.
 * start must run before stop, which interrupts the player thread and waits up to 10 s. The
 * settings and the time a CAT was last seen live in volatile fields that several threads read.
 */
package galsavio.tamjb.Engine;

import galsavio.tamjb.Interfaces.BackendStuckException;
import galsavio.tamjb.Interfaces.DoublePair;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.DatabaseSession;
import galsavio.tamjb.Persistence.EntityManagerWrapper;
import galsavio.tamjb.Persistence.FileInfo;
import galsavio.tamjb.Persistence.Mood;
import galsavio.tamjb.Persistence.SongMood;
import galsavio.tamjb.Persistence.SongMoodKey;
import galsavio.tamjb.Persistence.SongSuck;
import galsavio.tamjb.Persistence.SongSuckKey;
import galsavio.tamjb.Persistence.SystemSettings;
import galsavio.tamjb.Persistence.TransactionWrapper;
import galsavio.tamjb.Persistence.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Function;

import tjb.BackendStartupException;

/**
 * Root object of the app: the library, moods, users and settings in the database, and the
 * player.
 */
public class Backend {
  /**
   * Opened once in the constructor; every entity manager this class uses comes from it.
   */
  private final DatabaseSession session;
  // SQLite takes one writer at a time; the scanner, the player and the HTTP threads all write.
  private final Object writeLock = new Object();
  private final PlaylistBackend playlistBackend;
  /**
   * Cached copy of the settings row; getters read this copy, and only updateSettings replaces it.
   */
  private volatile SystemSettings settings;
  /**
   * Milliseconds of the last request made by a CAT user; 0 until one is seen.
   */
  private volatile long lastCatSeen;
  /**
   * Set by start; stop dereferences it, so start must have run first.
   */
  private Thread playerThread;

  /**
   * Loads the SQLite driver, reads schema.sql from the classpath and runs it statement by
   * statement by splitting on semicolons. Blank pieces, such as the text after the last semicolon,
   * are skipped. The script must therefore hold no semicolon inside a single statement.
   */
  public static void createDatabase(String jdbcUrl) throws SQLException, ClassNotFoundException {
    Class.forName("org.sqlite.JDBC");
    final String script;
    try (InputStream in = Backend.class.getResourceAsStream("/schema.sql")) {
      script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      // A failed read is reported as SQLException, the same checked type the schema step throws.
      throw new SQLException("Could not read the schema script", ex);
    }
    try (Connection connection = DriverManager.getConnection(jdbcUrl);
        Statement statement = connection.createStatement()) {
      for (String sql : script.split(";")) {
        if (!sql.isBlank()) {
          statement.execute(sql);
        }
      }
    }
  }

  public Backend(String connectionString, String fifoName)
      throws SQLException, ClassNotFoundException, BackendStartupException {
    session = new DatabaseSession("tjb", connectionString);
    try (EntityManagerWrapper em = session.createEntityManager()) {
      // Settings row 1 must exist; without it start-up fails with BackendStartupException, as
      // BackendTest checks.
      settings = em.find(SystemSettings.class, 1L);
      if (settings == null) {
        throw new BackendStartupException("The database holds no settings row 1");
      }
      // The lowest id among CAT users becomes the admin id. With no CAT user, MIN gives null and
      // AdminId becomes -1.
      final Long adminId = em.createQuery(
          "SELECT MIN(u.id) FROM UserInfo u WHERE u.role = :role", Long.class)
          .setParameter("role", UserInfo.Role.CAT).getSingleResult();
      UserInfo.AdminId = adminId == null ? -1 : adminId.intValue();
      // The player starts on the default mood. That Mood is detached once this entity manager
      // closes at the end of the block.
      playlistBackend = new PlaylistBackend(this, em.find(Mood.class, Mood.DefaultMoodId),
          new AudioOutput(fifoName));
    }
  }

  public void start() {
    // The player loop runs on its own thread named player.
    playerThread = new Thread(playlistBackend, "player");
    playerThread.start();
  }

  /**
   * The interrupt ends the player loop at its next sleep or at the top of its next round. If the
   * thread is still alive after a 10 s join, it is reported as BackendStuckException.
   */
  public void stop() throws InterruptedException, BackendStuckException {
    playerThread.interrupt();
    playerThread.join(10 * 1000);
    if (playerThread.isAlive()) {
      throw new BackendStuckException("The player thread did not stop within 10 s");
    }
  }

  /**
   * Built from the cached settings on every call, so a new mp3Root applies to the next track
   * played.
   */
  public Path getRootPath() {
    return Paths.get(settings.getMp3Root());
  }

  /**
   * True when at least one FileInfo row has exactly this file path.
   */
  public boolean hasTrack(String trackPath) throws SQLException {
    return read(em -> em.createNamedQuery("FileInfo.countByFilePath", Long.class)
        .setParameter("filePath", trackPath).getSingleResult()) > 0;
  }

  public void addTrack(FileInfo track) throws SQLException {
    write(em -> {
      em.persist(track);
      return track;
    });
  }

  public SystemSettings getSettings() {
    return settings;
  }

  public SystemSettings updateSettings(SystemSettings newSettings) {
    // merge returns the managed copy. It replaces the cached settings only after the transaction
    // has committed.
    settings = write(em -> em.merge(newSettings));
    return settings;
  }

  public Mood getMood(long id) {
    return read(em -> em.find(Mood.class, id));
  }

  public List<Mood> getMoods() {
    return read(em -> em.createQuery("SELECT m FROM Mood m ORDER BY m.id", Mood.class)
        .getResultList());
  }

  public Mood createMood(long userId, String name) {
    // After the commit, the returned mood carries its generated id, which BackendTest reads back.
    return write(em -> {
      final Mood mood = new Mood(name, 0);
      em.persist(mood);
      return mood;
    });
  }

  public void updateMood(long userId, Mood mood) {
    // A bulk JPQL update that writes only the name, matched by id.
    write(em -> em.createQuery("UPDATE Mood m SET m.name = :name WHERE m.id = :id")
        .setParameter("name", mood.getName()).setParameter("id", mood.getId()).executeUpdate());
  }

  /**
   * Both checks run before any write: the guest is refused with AuthRequiredException, then the
   * default mood with ForbiddenException. An id with no row deletes nothing and raises no error.
   */
  public void deleteMood(long userId, long id) throws AuthRequiredException, ForbiddenException {
    if (userId == UserInfo.Guest.getId()) {
      throw new AuthRequiredException("The guest can not delete a mood");
    }
    if (id == Mood.DefaultMoodId) {
      throw new ForbiddenException("The default mood can not be deleted");
    }
    write(em -> em.createQuery("DELETE FROM Mood m WHERE m.id = :id")
        .setParameter("id", id).executeUpdate());
  }

  public UserInfo getUser(long id) {
    return read(em -> em.find(UserInfo.class, id));
  }

  public List<UserInfo> getUsers() {
    return read(em -> em.createQuery("SELECT u FROM UserInfo u ORDER BY u.id", UserInfo.class)
        .getResultList());
  }

  public UserInfo findUser(String name, String password) {
    // Name and password must both match exactly. No match gives null; if several rows match, the
    // first one returned is used.
    final List<UserInfo> found = read(em -> em.createQuery(
        "SELECT u FROM UserInfo u WHERE u.name = :name AND u.password = :password",
        UserInfo.class).setParameter("name", name).setParameter("password", password)
        .getResultList());
    return found.isEmpty() ? null : found.get(0);
  }

  public void saveUser(UserInfo user) {
    write(em -> {
      // Id 0 marks a user not yet stored, which is persisted; any other id is merged onto the
      // existing row.
      if (user.getId() == 0) {
        em.persist(user);
        return user;
      }
      return em.merge(user);
    });
  }

  public void deleteUser(long id) {
    write(em -> em.createQuery("DELETE FROM UserInfo u WHERE u.id = :id")
        .setParameter("id", id).executeUpdate());
  }

  /**
   * @return the suck and mood values of the track, in 1/100 percent.
   */
  public DoublePair getScores(long userId, long moodId, long trackKey) {
    // A missing row falls back to the class default. For example, user 3 with no rows gets 5000
    // for suck and 8500 for mood in BackendTest.
    return read(em -> {
      final SongSuck suck = em.find(SongSuck.class, new SongSuckKey(trackKey, userId));
      final SongMood mood = em.find(SongMood.class, new SongMoodKey(trackKey, moodId, userId));
      return new DoublePair(suck == null ? SongSuck.DefaultSuckValue : suck.getValue(),
          mood == null ? SongMood.DefaultMoodValue : mood.getValue());
    });
  }

  public void userSeen(UserInfo user) {
    // Only CAT users refresh lastCatSeen; guests and other roles leave it as it was.
    if (user.isACat()) {
      lastCatSeen = System.currentTimeMillis();
    }
  }

  public boolean isCatIn() {
    // Compares elapsed milliseconds with contributorTimeout. With a timeout of 0 the difference is
    // never below 0, so this is false even right after userSeen.
    return System.currentTimeMillis() - lastCatSeen < settings.getContributorTimeout();
  }

  public boolean isHidden(long userId) {
    return false;
  }

  public PlaylistBackend getPlaylistBackend() {
    return playlistBackend;
  }

  FileInfo getRandomTrack() {
    // The OK status ordinal is bound as the named query's first positional parameter. An empty
    // result gives null, which PlaylistBackend treats as an empty library.
    final List<?> found = read(em -> em.createNamedQuery("FileInfo.getRandom")
        .setParameter(1, TrackStatus.OK.ordinal()).getResultList());
    return found.isEmpty() ? null : (FileInfo) found.get(0);
  }

  /**
   * Counts a play of the track and returns the library's average play count.
   */
  long addPlay(FileInfo track) {
    // The database increments its stored count itself; the in-memory track is not saved.
    write(em -> em.createQuery(
        "UPDATE FileInfo f SET f.playCount = f.playCount + 1 WHERE f.key = :key")
        .setParameter("key", track.getKey()).executeUpdate());
    // Averaged after the increment has committed, so this play counts. For example, 3 plays over 2
    // tracks average 1.5, which Math.round turns into 2. An empty table gives null and thus 0.
    final Double average = read(em -> em.createQuery(
        "SELECT AVG(f.playCount) FROM FileInfo f", Double.class).getSingleResult());
    return average == null ? 0 : Math.round(average);
  }

  private <T> T read(Function<EntityManagerWrapper, T> work) {
    // Each call gets its own entity manager, closed when the work returns, so returned entities
    // are detached; no transaction and no lock are taken.
    try (EntityManagerWrapper em = session.createEntityManager()) {
      return work.apply(em);
    }
  }

  private <T> T write(Function<EntityManagerWrapper, T> work) {
    // Every write goes through writeLock, one at a time, inside its own transaction.
    synchronized (writeLock) {
      try (EntityManagerWrapper em = session.createEntityManager();
          TransactionWrapper transaction = em.transaction()) {
        transaction.begin();
        // If the work throws, commit is skipped and the exception propagates once both wrappers
        // have closed.
        final T result = work.apply(em);
        transaction.commit();
        return result;
      }
    }
  }
}
