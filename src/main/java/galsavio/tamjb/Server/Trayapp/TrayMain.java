/*
 * Runs a desktop launcher that shows the server as a system-tray icon. main first works out a
 * per-user data directory from the OS, and on first run creates an SQLite database and a
 * properties file there. It then builds the tray icon with a popup menu whose items open the web
 * UI in a browser, stop or start the server, or exit. Main.start gets the config path only after
 * the icon has been added. After that the main thread sleeps in an endless loop. Wherever
 * Main.getPort returns 0, the server is treated as not running.
 */
package galsavio.tamjb.Server.Trayapp;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Server.Main;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class TrayMain
{
  /**
   * Static so the anonymous listeners can show balloon messages on the icon after main has built
   * it.
   */
  static private TrayIcon trayIcon = null;

  /**
   * Startup main().
   */
  public static void main(String[] args) {
    String dataDirectory = null;

    /*
     * Test OS
     */
    String os = System.getProperty("os.name").toUpperCase();
    // The OS is chosen by substring of the upper-cased os.name: WIN means Windows, MAC means
    // macOS, and anything else takes the Linux path.
    if (os.contains("WIN")) {
      // Windows
      String localAppData = System.getenv("LOCALAPPDATA");
      // If LOCALAPPDATA is unset, dataDirectory stays null and the program ends at the check
      // below.
      if (localAppData != null) {
        dataDirectory = Paths.get(localAppData, "Dorlalio").toString();
      }
    } else {
      String home = System.getProperty("user.home");
      // On macOS the result is ~/Library/Application Support/.dorlalio; on Linux it is
      // ~/.dorlalio.
      if (os.contains("MAC")) {
        // MacOS
        home += "/Library/Application Support";
      }

      // MacOS and Linux
      if (home != null) {
        home += "/.dorlalio";
        dataDirectory = home;
      }
    }

    if (dataDirectory == null) {
      JOptionPane.showMessageDialog(null,
          "Could not compute user data directory location",
          "Dorlalio",
          JOptionPane.ERROR_MESSAGE);
      // Without a data directory there is no place for the config or database, so startup stops
      // here.
      System.exit(1);
    }

    Path props = Paths.get(dataDirectory, "dorlalio.properties");
    String configPath = props.toString();
    File configFile = new File(configPath);
    // Setup runs only when the properties file is missing; an existing file is used unchanged.
    if (!configFile.exists()) {
      // No config file. Create a database and config file
      configFile.getParentFile().mkdirs();

      try {
        // The port is written as a string under listenPort.
        int port = 7076;   // TODO: Assign port here
        String dbname = "dorlalio.db";

        // Example: a data directory of /home/u/.dorlalio gives
        // jdbc:sqlite:/home/u/.dorlalio/dorlalio.db.
        String connect = "jdbc:sqlite:" + Paths.get(dataDirectory, dbname).toString();
        Backend.createDatabase(connect);   // Create the database

        // Create the config file
        Path newConfigPath = Paths.get(dataDirectory, "dorlalio.properties");
        Properties config = new Properties();
        config.setProperty("connectionString", connect);
        config.setProperty("webRoot", "web");
        config.setProperty("listenPort", Integer.toString(port));

        // A failed write is caught by the outer catch and ends the program the same way a database
        // error does.
        try(OutputStream out = new FileOutputStream(newConfigPath.toString())) {
          config.store(out, null);
        }
      } catch (ClassNotFoundException | IOException | SQLException e) {
        JOptionPane.showMessageDialog(null,
            "Error creating user database: " + e.toString(),
            "Dorlalio",
            JOptionPane.ERROR_MESSAGE);
        // The program exits before the tray is built, so a half-made setup is never started.
        System.exit(1);
      }

      // Fall through (configFile now exists)
    }

    /*
     * Create system tray menu
     */
    try {
      // The check runs before any AWT tray object is made.
      if (!SystemTray.isSupported()) {
        // Could pop up an error message?
        System.err.println("System tray not supported. Exiting");
        System.exit(1);
      }

      // The menu has to be added before the tray icon is created
      final SystemTray tray = SystemTray.getSystemTray();
      // The popup starts empty and is filled below; the icon holds a reference to it, so items
      // added later still show.
      final PopupMenu popup = new PopupMenu();

      String resName = "/images/droopynar-32.png";
      URL resURL = TrayMain.class.getResource(resName);
      if (resURL == null) {
        throw new FileNotFoundException("image not found: " + resName);
      }

      // Create a scaled image
      BufferedImage image = ImageIO.read(resURL);
      // This TrayIcon is built only to learn the platform's icon size; the width drives the
      // scaling, and -1 keeps the aspect ratio.
      TrayIcon sizingIcon = new TrayIcon(image);
      Image scaledImage = image.getScaledInstance(sizingIcon.getSize().width, -1,
          Image.SCALE_SMOOTH);
      trayIcon = new TrayIcon(scaledImage, "Dorlalio", popup);
      trayIcon.addMouseListener(new MouseListener() {
        @Override
        public final void mouseClicked(MouseEvent e) {
          // Only clicks with a count of two or more open the browser; single clicks are ignored.
          if (e.getClickCount() < 2)
            return;

          /*
           * This is a double-click event, launch a browser
           */
          int port = Main.getPort();
          if (0 == port) {
            trayIcon.displayMessage("Dorlalio",
                "Player is not running, no GUI to show!", TrayIcon.MessageType.INFO);
            return;
          }

          try {
            URI uri = new URI("http", null, "localhost", port, "/", null, null);

            Desktop desktop = null;
            if (Desktop.isDesktopSupported()) {
              desktop = Desktop.getDesktop();
            }

            // Without browse support nothing happens and no message is shown.
            if (null != desktop && desktop.isSupported(Desktop.Action.BROWSE)) {
              desktop.browse(uri);
            }
          } catch (URISyntaxException | IOException f) {
            trayIcon.displayMessage("Dorlalio",
                "Could not launch browser: " + f.toString(),
                TrayIcon.MessageType.WARNING);
          }
        }

        @Override
        public final void mousePressed(MouseEvent e) {
        }

        @Override
        public final void mouseReleased(MouseEvent e) {
        }

        @Override
        public final void mouseEntered(MouseEvent e) {
        }

        @Override
        public final void mouseExited(MouseEvent e) {
        }
      });

      /*
       * Implement right-click menu (the double click really should be
       * sufficiant.)
       */
      MenuShortcut showShortcut = new MenuShortcut(KeyEvent.getExtendedKeyCodeForChar('S'),
          false);
      // The same browser-opening steps as the double-click, reached from the menu.
      MenuItem showItem = new MenuItem("Show In Browser", showShortcut);
      showItem.addActionListener(new ActionListener() {
        @Override
        public final void actionPerformed(ActionEvent e) {
          int port = Main.getPort();
          if (0 == port) {
            trayIcon.displayMessage("Dorlalio",
                "Player is not running, no GUI to show!", TrayIcon.MessageType.INFO);
            return;
          }

          try {
            URI uri = new URI("http", null, "localhost", port, "/", null, null);

            Desktop desktop = null;
            if (Desktop.isDesktopSupported()) {
              desktop = Desktop.getDesktop();
            }

            if (null != desktop && desktop.isSupported(Desktop.Action.BROWSE)) {
              desktop.browse(uri);
            }
          } catch (URISyntaxException | IOException f) {
            trayIcon.displayMessage("Dorlalio",
                "Could not launch browser: " + f.toString(),
                TrayIcon.MessageType.WARNING);
          }
        }
      });
      popup.add(showItem);
      // In an AWT popup menu, a MenuItem labelled "-" is drawn as a separator.
      popup.add(new MenuItem("-"));
      MenuItem stopItem = new MenuItem("Stop");
      stopItem.addActionListener(new ActionListener() {
        @Override
        public final void actionPerformed(ActionEvent e) {
          // Stop leaves the process and the tray icon running, so Start can launch the server
          // again.
          Main.stop();
        }
      });
      popup.add(stopItem);
      MenuItem startItem = new MenuItem("Start");
      startItem.addActionListener(new ActionListener() {
        @Override
        public final void actionPerformed(ActionEvent e) {
          // Start reuses the configPath worked out above, which is effectively final and so can be
          // captured here.
          Main.start(configPath);
        }
      });
      popup.add(startItem);
      popup.add(new MenuItem("-"));

      MenuShortcut exitShortcut = new MenuShortcut(KeyEvent.getExtendedKeyCodeForChar('E'),
          false);
      MenuItem exitItem = new MenuItem("Exit", exitShortcut);
      exitItem.addActionListener(new ActionListener() {
        @Override
        public final void actionPerformed(ActionEvent e) {
          // Do an orderly shutdown!
          Main.stop();
          System.exit(0);
        }
      });

      popup.add(exitItem);

      // tray.add can throw AWTException, and in that case Main.start is never reached.
      tray.add(trayIcon);

      /*
       * Start main backend here, RIGHT AFTER the tray icon was
       * displayed with no error flagged.
       */
      Main.start(configPath);

      /*
       * Keep the main thread alive: simply park it forever.
       */
      for (;;) {
        // Interrupts are swallowed, so the loop never ends; the process stops only through
        // System.exit, for example from Exit.
        try {
          Thread.sleep(100000);
        } catch (InterruptedException e) {
        }
      }
    } catch (AWTException | IOException e) {
      /*
       * AWTException comes from adding the tray icon, IOException
       * from loading the image.
       *
       * Print the exception and exit the program.
       */
      System.err.println("Error creating the system tray menu");
      System.err.println(e.toString());
      System.err.println("TrayMain exiting");
      // Both caught exceptions come from steps before Main.start, so no server is running when
      // main returns here.
      return;
    }
  }

}
