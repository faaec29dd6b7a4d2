/*
 * Process entry point that starts one WebServer from a properties file and keeps the JVM alive
 * until shutdown. A shutdown hook stops the server and releases a latch that the main thread waits
 * on. start, stop and getPort guard the shared server reference with one lock, so a second start
 * is ignored and stop can run more than once.
 */
package galsavio.tamjb.Server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.BackendStartupException;
import tjb.ConfigurationException;
import tjb.DatabaseUpdateException;

public class Main {
  private static final Logger logger = LoggerFactory.getLogger(Main.class);

  private static final Object lock = new Object();
  private static WebServer server = null;

  public static void main(String[] args) {
    if (args.length != 1) {
      System.err.println("usage: Main <app.properties>");
      return;
    }
    String configFileName = args[0];

    // Only the shutdown hook counts this down, so the main thread blocks until the JVM begins
    // shutting down.
    final CountDownLatch latch = new CountDownLatch(1);

    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public final void run() {
        logger.info("Exiting: shutting down server");
        Main.stop();
        latch.countDown();
      }
    });

    start(configFileName);
    // start reports its own errors and leaves server null on failure.
    if (server == null) {
      System.exit(1);
    }

    System.out.println("Ctrl-C to Exit");
    try {
      latch.await();
    } catch (InterruptedException e) {
      logger.warn("Interrupted");
    }
    // Calling stop again is harmless here, because after the hook runs server is already null.
    stop();
    logger.info("exiting");
  }

  public static void start(String configFileName) {
    try {
      synchronized (lock) {
        if (server != null) {
          logger.warn("start() called but server is already running; ignoring.");
          return;
        }
        // The server is assigned once start() returns, so a failed start leaves none behind.
        WebServer newServer = new WebServer();
        newServer.start(configFileName);
        server = newServer;
      }
    } 
    catch (IOException e) {
      logger.error("IO error reading config file", e);
      System.err.println("Error reading the config file.");
      System.err.println(e.toString());
    }
    catch (DatabaseUpdateException ex) {
      logger.error("Exception updating the database", ex);
      System.err.println("Exception updating the database.");
      System.err.println(ex.toString());
    }
    catch(ConfigurationException | ClassNotFoundException | SQLException
        | BackendStartupException e) {
      logger.error("Exception starting server", e);
      System.err.println("Exception starting server.");
      System.err.println(e.toString());
    }
    catch (MissingPropertyException e) {
      // Unlike the other failures, this exits at once instead of returning. The lock has already
      // been released, so the shutdown hook's stop call can proceed.
      logger.error(e.toString());
      System.exit(1);
    }
  }

  public static void stop() {
    synchronized (lock) {
      if (server == null) {
        return;
      }
      server.stop();
      server = null;
    }
  }
  
  public static int getPort() {
    synchronized(lock) {
      return server == null ? 0 : server.port;
    }
  }
  
}
