package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Interfaces.BackendStuckException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.BackendStartupException;
import tjb.ConfigurationException;
import tjb.DatabaseUpdateException;
import tjb.RestApi;

public class WebServer {
  private static final Logger logger = LoggerFactory.getLogger(WebServer.class);

  // These are loaded from the configuration file
  private String webRoot;
  private String connectionString;
  int port;
  private String fifoName;

  // Root object of the app
  private Backend backend;

  private Thread scannerThread;
  private Server httpServer;
  private Connection connection;



  public WebServer() {
    this.backend = null;
    this.scannerThread = null;
    this.httpServer = null;
    this.connection = null;
  }



  /**
   * Here we initialize the logger, read the config file, open or create
   * the database, and put everything in motion.
   *
   * @param configFileName
   * @throws java.io.IOException
   * @throws tjb.ConfigurationException
   * @throws tjb.DatabaseUpdateException
   * @throws java.lang.ClassNotFoundException
   * @throws java.sql.SQLException
   * @throws galsavio.tamjb.Server.MissingPropertyException
   * @throws tjb.BackendStartupException
   */
  public final void start(String configFileName) throws 
    MissingPropertyException, IOException, ConfigurationException,
    DatabaseUpdateException, ClassNotFoundException, SQLException, BackendStartupException
  {
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream(configFileName)) {
      props.load(in);
    }

    // Grab required parameters from the properties file
    connectionString = getRequiredProperty(props, "connectionString");
    webRoot = getRequiredProperty(props, "webRoot");
    // These checks cannot fire, because getRequiredProperty already throws
    // MissingPropertyException for an absent key.
    if (connectionString == null) {
      throw new ConfigurationException(
          "connectionString not found in the configuration");
    }
    if (webRoot == null) {
      throw new ConfigurationException("webRoot not found in the configuration");
    }

    String listenPortString = props.getProperty("listenPort");
    if (listenPortString == null) {
      throw new ConfigurationException(
          "listenPortString not found in the configuration");
    }
    try {
      // The port is not range-checked here. An out-of-range value fails later in InetSocketAddress
      // with IllegalArgumentException.
      port = Integer.parseInt(listenPortString);
    } catch (NumberFormatException ex) {
      throw new ConfigurationException("listenPort is not a valid number: "
          + listenPortString);
    }

    // fifoName is optional and may stay null. It is passed as-is to Backend.
    fifoName = props.getProperty("fifoName");

    // The migration runs before the backend opens the database, so the backend always sees the
    // migrated schema.
    DatabaseSetup.migrateDatabase(connectionString);
    // Configure log levels and stuff
    configureLogging(connectionString);
  }

  private void configureLogging(final String connectionString)
      throws SQLException, ClassNotFoundException, BackendStartupException, IOException {
    // Configure JUL first
    // Crush down noise in the logs
    java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
    Handler[] handlers = rootLogger.getHandlers();
    for (Handler handler : handlers) {
      // This lowers only handlers already attached to the JUL root logger at this point. Handlers
      // added later keep their own level.
      handler.setLevel(Level.SEVERE);
    }
    java.util.logging.Logger jaudiotagger = java.util.logging.Logger.getLogger("org.jaudiotagger");
    if (jaudiotagger != null) {
      jaudiotagger.setLevel(Level.SEVERE);
    }

    try {
      // Construct backend on the main thread. If this throws any of the
      // database connection exceptions we won't have left anything half-
      // initialized.
      backend = new Backend(connectionString, fifoName);
      FileScanner fs = new FileScanner(backend, 4 * 1000 * 1000);
      scannerThread = new Thread(fs);
    } catch (SQLException | ClassNotFoundException | BackendStartupException ex) {
      logger.error("Startup failed", ex);
      throw ex;
    }

    try {
      // Start both the scanner thread and backend thread.
      scannerThread.start();
      // The scanner thread starts before the backend thread, so the first scan may begin while the
      // backend is still starting.
      backend.start();
      StaticFileServer staticFileServer = new StaticFileServer(webRoot);
      RestApi apiServer = new RestApi(backend);
      RequestHandler requestHandler = new RequestHandler(staticFileServer, apiServer);
      httpServer = new ContainerServer(requestHandler);
      connection = new SocketConnection(httpServer);
      InetSocketAddress address = new InetSocketAddress(port);
      connection.connect(address);
    } catch (IOException ex) {
      // If this fails partway, for example when the port is taken, the threads already started
      // are stopped.
      logger.error("Web Server exception", ex);
      stop();
      throw ex;
    }
  }

  /**
   * The order matters: incoming connections close first, then the HTTP server, then the scanner,
   * then the backend, so no request reaches a stopped backend. Each step is skipped when its field
   * is still null.
   */
  public final void stop() {
    if (connection != null) {
      try {
        connection.close();
      }
      catch (IOException ioe) {}
    }

    if (httpServer != null) {
      try {
        logger.info("Stopping web server...");
        httpServer.stop();
        logger.info("web server stopped");
      }
      catch (IOException ioe) {}
    }

    if (scannerThread != null) {
      logger.info("Stopping scanner...");
      scannerThread.interrupt();

      try {
        // Wait 10 seconds to shut down
        scannerThread.join(1000 * 10);
        logger.info("scanner stopped");
      }
      catch (InterruptedException ie) {
        logger.error("Scanner join() was interrupted", ie);
      }
    }

    if (backend != null) {
      try {
        logger.info("Stopping player...");
        backend.stop();
        logger.info("player stopped");
      } catch (InterruptedException ie) {
        logger.error("player stop was interrupted");
      } catch (BackendStuckException e) {
        logger.error("backend thread won't die");
      }
    }
  }

  private static String getRequiredProperty(Properties props, String propertyName)
      throws MissingPropertyException
  {
    String value = props.getProperty(propertyName);
    if (value == null) {
      throw new MissingPropertyException(propertyName);
    }
    return value;
  }
}
