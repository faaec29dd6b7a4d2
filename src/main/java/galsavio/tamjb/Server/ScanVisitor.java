package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Interfaces.TrackEvaluation;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.AudioPowerLevels;
import galsavio.tamjb.Persistence.FileInfo;

import java.io.File;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.FileClassifier;
import tjb.ScannerException;

/**
 * A ScanVisitor object is used to scan all the files in library and update
 * the database.
 */
public class ScanVisitor extends SimpleFileVisitor<Path> {
  private static final Logger logger = LoggerFactory.getLogger(ScanVisitor.class);
  private final Backend backend;
  private final Path root;

  ScanVisitor(Backend backend, Path root) {
    this.backend = backend;
    this.root = root;
  }

  private FileVisitResult processFile(Path path, BasicFileAttributes attrs) {
    // Returning TERMINATE here stops the whole walk, so an interrupted scanner thread ends
    // promptly.
    if (Thread.currentThread().isInterrupted()) {
      return FileVisitResult.TERMINATE;
    }

    // If this is a symlink we want to ignore it
    if (attrs.isSymbolicLink()) {
      logger.debug("Skipping symbolic link: {}", path);
      return FileVisitResult.CONTINUE;
    }

    if (!attrs.isRegularFile()) {
      logger.debug("Skipping: {}", path);
      return FileVisitResult.CONTINUE;
    }

    try {
      // Define how old a file has to be (in milliseconds) to avoid ignoring files
      // that are copied in over multiple scan iterations.  However if the
      // whole hierarchy was copied over half an hour or something this
      // doesn't work and we would need to keep track of which files we
      // scanned and their modification dates.
      final int minimumFileAge = 15000;

      final File pathAsFile = path.toFile();
      // lastModified() returns 0 for an unreadable or vanished file. The age is then huge, so the
      // file is not treated as too young.
      final long ageInMs = System.currentTimeMillis() - pathAsFile.lastModified();

      if (ageInMs >= minimumFileAge) {
        switch(FileClassifier.classify(pathAsFile.getName())) {
          case SUPPORTED_AUDIO_1:
          case SUPPORTED_AUDIO_2:
            try {
              // Tracks are stored by path relative to the scan root, so the same library keeps its
              // keys if the root moves.
              final Path resolved = root.relativize(path);
              final Path normalized = resolved.normalize();
              if (normalized.getNameCount() <= 0) {
                // This should never happen
                throw new ScannerException("Scanner found a file with no name?");
              } else if (normalized.getName(0).toString().equals("..")) {
                // This should never happen
                throw new ScannerException("Scanner found a file name that"
                    + " starts with '..'?");
              }
              final String trackPath = normalized.toString();

              // A track already stored stays as it is.
              if (!backend.hasTrack(trackPath)) {
                logger.debug("adding '{}'", trackPath);

                AudioFile f = AudioFileIO.read(path.toFile());
                Tag tag = f.getTag();

                // Handle untagged files as best we can
                if (tag == null) {
                  final FileInfo track = new FileInfo(
                          0, trackPath, "", "",
                          path.getFileName().toString(), 
                          0, "", 0,
                          TrackStatus.OK, 0, new AudioPowerLevels(),
                          TrackEvaluation.ALL_GOOD);

                  backend.addTrack(track);
                }
                else {
                  AudioHeader audioHead = f.getAudioHeader();

                  String title = tag.getFirst(FieldKey.TITLE);
                  // An empty title falls back to the file name, extension included. Genre, artist
                  // and album only replace null, so an empty string stays empty.
                  if (title == null || title.isEmpty()) {
                    final String possibleTitle = path.toFile().getName();
                    logger.info("Song title is empty, using file name: '{}'",
                            possibleTitle);
                    title = possibleTitle;
                  }

                  String genre = tag.getFirst(FieldKey.GENRE);
                  if (genre == null) {
                    genre = "unknown";
                  }

                  String artist = tag.getFirst(FieldKey.ARTIST);
                  if (artist == null) {
                    artist = "";
                  }

                  String album = tag.getFirst(FieldKey.ALBUM);
                  if (album == null) {
                    album = "";
                  }
                  String track = tag.getFirst(FieldKey.TRACK);
                  int trackNum = 0;
                  if (track != null && track.isEmpty() == false) {
                    // Values such as "3/12" fail to parse and become 0.
                    trackNum = parseIntTag(track, 0);
                  }

                  int duration = audioHead.getTrackLength();

                  FileInfo aTrack = new FileInfo(
                          0, trackPath, artist, album, title, 
                          trackNum, genre, duration,
                          TrackStatus.OK, 0, new AudioPowerLevels(),
                          TrackEvaluation.ALL_GOOD);

                  backend.addTrack(aTrack);
                }              
              } 
            } catch (CannotReadException | TagException | 
                ReadOnlyFileException | InvalidAudioFrameException ex) {
              logger.warn("Could not get properties for audio file", ex);
            }
            break;
          default:
            logger.info("Ignoring unknown file type {}", pathAsFile.getName());
        }
      } else {
        logger.debug("Too young: {}", pathAsFile);
      }
    } catch(SQLException | ScannerException ex) {
      // If we fail to process a file just log it and keep going. It's not
      // bad enough to die completely
      logger.error("Error processing file", ex);
    } catch(Exception ex) {
      // Any other exception is logged as well so the scan keeps going.
      logger.error("Unexpected exception processing file", ex);
    }
    return FileVisitResult.CONTINUE;
  }

  /**
   * Safely convert the given string to an int.  parseInt throws an
   * exception for bogus tag data on real-world mp3 files.  This is used
   * to catch the exception and return 0 instead.
   */
  private static int parseIntTag(String number, int defaultValue) {
    try {
      return Integer.parseInt(number);
    } catch (NumberFormatException ex) {
      logger.info("Tag contents were not an int, defaulting", ex);
      return 0;
    }
  }

  @Override
  public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
    return processFile(path, attrs);
  }
}
