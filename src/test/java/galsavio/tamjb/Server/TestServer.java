package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

/**
 * Makes a database, a web root and a config file in a folder, and sends requests to a server.
 */
final class TestServer {
  /**
   * One client for all requests, pinned to HTTP/1.1 so it sends no HTTP/2 upgrade headers to the
   * server.
   */
  private static final HttpClient client =
      HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  static int freePort() throws Exception {
    // Port 0 lets the system pick a free port. The socket is closed before returning, so the port
    // is only free at that moment.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static String databaseUrl(Path dir) {
    // Each folder gets its own SQLite file, so tests in different folders share no data.
    return "jdbc:sqlite:" + dir.resolve("test.db");
  }

  /** @return the config file, naming a new database, the folder web and the port. */
  static Path config(Path dir, int port) throws Exception {
    Backend.createDatabase(databaseUrl(dir));
    Files.createDirectories(dir.resolve("web"));
    Files.writeString(dir.resolve("web/index.html"), "<p>index</p>");
    // Files.writeString returns the path it wrote, which is the config file.
    return Files.writeString(dir.resolve("app.properties"), "connectionString="
        + databaseUrl(dir) + "\nwebRoot=" + dir.resolve("web") + "\nlistenPort=" + port + "\n");
  }

  /** @param user name:password for HTTP Basic, or null for none */
  static HttpResponse<String> send(int port, String method, String path, String user,
      String body, Duration timeout) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(
        URI.create("http://localhost:" + port + path)).timeout(timeout).method(method,
        body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    if (user != null) {
      // Basic auth is the Base64 of the UTF-8 "name:password", e.g. "admin:admin" becomes
      // "YWRtaW46YWRtaW4=".
      request.header("Authorization", "Basic "
          + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
