package galsavio.tamjb.Engine;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for the audio device, which is not part of this program: it decodes and sounds
 * nothing. With a FIFO name it writes the track file's bytes into that FIFO, whose reader paces
 * it; without one it waits the track's length.
 */
class AudioOutput {
  private final String fifoName;

  AudioOutput(String fifoName) {
    this.fifoName = fifoName;
  }

  /**
   * Blocks until the track is done: either for its length, at least 1 s, or until the FIFO reader
   * has taken every byte.
   */
  void play(Path file, int lengthInSeconds) throws IOException, InterruptedException {
    if (fifoName == null) {
      // A length of 0 still waits 1 s, so the player loop never spins.
      Thread.sleep(Math.max(1, lengthInSeconds) * 1000L);
      return;
    }
    // Opening a FIFO for writing blocks until a reader opens the other end.
    try (FileChannel fifo = FileChannel.open(Paths.get(fifoName), StandardOpenOption.WRITE)) {
      Files.copy(file, Channels.newOutputStream(fifo));
    }
  }
}
