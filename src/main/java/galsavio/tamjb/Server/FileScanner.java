/*
 * Runnable that repeatedly walks the music root returned by the backend with a fresh ScanVisitor.
 * After each pass it sleeps for the configured interval, in milliseconds, and it stops when its
 * thread is interrupted.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileScanner implements Runnable {
  private static final Logger logger = LoggerFactory.getLogger(FileScanner.class);

  private final int interval;
  private final Backend backend;
  private ScanVisitor visitor;

  public FileScanner(Backend backend, int interval) {
    this.backend = backend;
    this.visitor = null;
    this.interval = interval;
  }


  @Override
  public void run() {
    final Path NULL_ROOT = Paths.get("");
    // Zero so the first pass starts at once.
    int sleepTime = 0;

    while (!Thread.currentThread().isInterrupted()) {
      try {
        Thread.sleep(sleepTime);
        final Path root = backend.getRootPath();

        if (Files.isSameFile(root, NULL_ROOT)) {
          // An empty directory is not the same as an empty string, so this
          // check ends up being necessary.
          logger.debug("mp3Root is empty. Not scanning");
          sleepTime = 10 * 1000;
          continue;
        }

        visitor = new ScanVisitor(backend, root);
        Files.walkFileTree(root, visitor);
        sleepTime = interval;
      } catch (IOException ioe) {
        sleepTime = 10 * 1000;
        logger.error("File scanner caught exception", ioe);
      }
      catch (InterruptedException ex) {
        logger.debug("Interrupted", ex);
        // Sleep clears the interrupt flag, so the flag is set again before returning.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

}
