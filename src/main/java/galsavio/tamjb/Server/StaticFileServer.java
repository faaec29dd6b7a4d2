package galsavio.tamjb.Server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.simpleframework.http.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.MissingFileException;

/**
 * Serves static files from a designated directory.  Currently this only 
 * serves a few particular files needed for the web interface to work.
 */
class StaticFileServer {

  private static final Logger logger = LoggerFactory.getLogger(StaticFileServer.class);

  private final File root;

  StaticFileServer(String rootPath) {
    root = new File(rootPath);
  }

  /**
   * Try to server the given path from the file system.  The path must be
   * within the directory provided by rootPath at construction (i.e. no 
   * '..' to escape).
   * @param path from the HTTP request.
   * @param response to send the file on.
   * @throws MissingFileException if the file is missing, outside the root
   * or of an unknown type.
   * @throws IOException if the file cannot be sent.
   */
  final void serveFile(String path, final Response response)
      throws MissingFileException, IOException {
    // Constructing this File object does not open a file. One of the
    // subsequent steps will.
    File file = new File(root, path);
    // A directory request is served as the index.html inside it.
    if (file.isDirectory()) {
      file = new File(file, "index.html");
    }
    // Both sides are made absolute and normalized, so ".." segments cannot escape the root. A
    // missing file, an escaping path and a directory without index.html all give the same
    // MissingFileException.
    if (!file.toPath().toAbsolutePath().normalize()
        .startsWith(root.toPath().toAbsolutePath().normalize())
        || !file.isFile()) {
      throw new MissingFileException("Invalid file: " + file.getPath());
    }

    final String name = file.getName();
    // A name with no dot uses the whole name as the extension, which falls through to the
    // unknown-type error.
    final String lowerExt = name.substring(name.lastIndexOf('.')+1).toLowerCase();
    final String fileType;    // This is for the file extension used, not the Java type.
    switch(lowerExt) {
      case "html":
        fileType = "text/html";
        break;
      case "js":
        fileType = "application/x-javascript";
        break;
      case "png":
        fileType = "image/png";
        break;
      case "css":
        fileType = "text/css";
        break;
      default:
        throw new MissingFileException("Unknown file extension: " + lowerExt);
    }

    response.setContentType(fileType);
    // Files of 2 GiB or more overflow this int cast.
    response.setContentLength((int)file.length());
    try (OutputStream os = response.getOutputStream()) {
      Files.copy(file.toPath(), os);
    }
  }
}
