/*
 * Classifies a file by its extension, ignoring case. .mp3 and .ogg map to the two supported types
 * and anything else is unsupported; for example, SONG.MP3 gives SUPPORTED_AUDIO_1.
 */
package tjb;

import java.util.Locale;

public final class FileClassifier {
  public enum FileType { SUPPORTED_AUDIO_1, SUPPORTED_AUDIO_2, UNSUPPORTED }

  public static FileType classify(String fileName) {
    String lower = fileName.toLowerCase(Locale.ROOT);
    if (lower.endsWith(".mp3")) {
      return FileType.SUPPORTED_AUDIO_1;
    }
    if (lower.endsWith(".ogg")) {
      return FileType.SUPPORTED_AUDIO_2;
    }
    return FileType.UNSUPPORTED;
  }
}
