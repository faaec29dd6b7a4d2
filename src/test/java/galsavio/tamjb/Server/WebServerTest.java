/*
 * Starts one server for the whole class on a free port, using a config and a web root made by
 * TestServer, and tests its static files and each REST function over HTTP. All tests share that
 * server and its database, and their order is not fixed, so users and moods made in one test stay
 * for the others, and each test picks its own names. The helpers wrap TestServer.send with a
 * 10-second timeout; json also asserts a 200 and parses the reply. Credentials are sent as HTTP
 * Basic, or not at all for a guest.
 */
package galsavio.tamjb.Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.BindException;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tjb.BackendStartupException;

/** The static files and the REST API of a running server, over HTTP. */
class WebServerTest {
  private static final String ADMIN = "admin:admin";

  @TempDir
  static Path dir;
  private static int port;
  private static WebServer server;

  @BeforeAll
  static void start() throws Exception {
    port = TestServer.freePort();
    Path config = TestServer.config(dir, port);
    Files.writeString(dir.resolve("web/style.css"), "p {}");
    Files.writeString(dir.resolve("web/notes.txt"), "notes");
    server = new WebServer();
    server.start(config.toString());
  }

  @AfterAll
  static void stop() {
    server.stop();
  }

  private static HttpResponse<String> send(String method, String path, String user, String body)
      throws Exception {
    return TestServer.send(port, method, path, user, body, Duration.ofSeconds(10));
  }

  private static int code(String method, String path, String user, String body) throws Exception {
    return send(method, path, user, body).statusCode();
  }

  private static JsonElement json(String method, String path, String user, String body)
      throws Exception {
    HttpResponse<String> response = send(method, path, user, body);
    // The body is the failure message, so a failed call shows the server's reply.
    assertEquals(200, response.statusCode(), response.body());
    return JsonParser.parseString(response.body());
  }

  /**
   * Finds a user's id by scanning the admin's user list by name, and returns 0 when no name
   * matches.
   */
  private static long userId(String name) throws Exception {
    for (JsonElement user : json("GET", "/func/user", ADMIN, null).getAsJsonArray()) {
      if (user.getAsJsonObject().get("name").getAsString().equals(name)) {
        return user.getAsJsonObject().get("id").getAsLong();
      }
    }
    return 0;
  }

  @Test
  void startFailsWhenThePortIsTakenOrTheSettingsAreMissing() throws Exception {
    assertThrows(BindException.class,
        () -> new WebServer().start(dir.resolve("app.properties").toString()));
    assertEquals(200, code("GET", "/func/status", null, null));

    // A separate folder gets its own database and free port, so the failure comes from the empty
    // settings table and not from the port.
    Path bare = Files.createDirectories(dir.resolve("bare"));
    Path config = TestServer.config(bare, TestServer.freePort());
    try (Connection connection = DriverManager.getConnection(TestServer.databaseUrl(bare))) {
      connection.createStatement().execute("DELETE FROM settings");
    }
    assertThrows(BackendStartupException.class, () -> new WebServer().start(config.toString()));
  }

  @Test
  void staticFilesComeFromTheWebRootOnly() throws Exception {
    HttpResponse<String> css = send("GET", "/style.css", null, null);
    assertEquals(200, css.statusCode());
    assertEquals("text/css", css.headers().firstValue("Content-Type").orElse(""));
    assertEquals("p {}", css.body());
    // "/" is answered with index.html.
    assertEquals("<p>index</p>", send("GET", "/", null, null).body());
    assertEquals(404, code("GET", "/missing.html", null, null));
    // notes.txt exists in the web root, yet it gets a 404.
    assertEquals(404, code("GET", "/notes.txt", null, null));
  }

  @Test
  void moodsAreListedMadeRenamedAndDeleted() throws Exception {
    // A new database already holds a mood named Default, and guests may list moods.
    assertTrue(json("GET", "/func/mood", null, null).toString().contains("\"Default\""));
    long id = json("POST", "/func/mood", ADMIN, "{\"name\":\"Chill\"}").getAsJsonObject()
        .get("id").getAsLong();
    assertEquals("Chill", json("GET", "/func/mood/" + id, null, null).getAsJsonObject()
        .get("name").getAsString());
    assertEquals(200, code("PUT", "/func/mood/" + id, ADMIN, "{\"name\":\"Calm\"}"));
    assertEquals("Calm", json("GET", "/func/mood/" + id, null, null).getAsJsonObject()
        .get("name").getAsString());
    assertEquals(200, code("DELETE", "/func/mood/" + id, ADMIN, null));
    assertFalse(json("GET", "/func/mood", null, null).toString().contains("Calm"));

    // Mood 1 may not be deleted, even by the admin; a null name is a bad request, and creating a
    // mood without credentials needs a login.
    assertEquals(403, code("DELETE", "/func/mood/1", ADMIN, null));
    assertEquals(400, code("POST", "/func/mood", ADMIN, "{\"name\":null}"));
    assertEquals(401, code("POST", "/func/mood", null, "{\"name\":\"Loud\"}"));
  }

  @Test
  void usersAreMadeRenamedAndDeletedByTheAdmin() throws Exception {
    assertEquals(200, code("POST", "/func/user", ADMIN,
        "{\"name\":\"bob\",\"role\":\"MOUSE\",\"password\":\"pw\"}"));
    long id = userId("bob");
    assertEquals("MOUSE", json("GET", "/func/user/" + id, ADMIN, null).getAsJsonObject()
        .get("role").getAsString());
    assertEquals(200, code("PUT", "/func/user/" + id, ADMIN,
        "{\"id\":" + id + ",\"name\":\"rob\",\"role\":\"MOUSE\"}"));
    JsonObject rob = json("GET", "/func/user/" + id, ADMIN, null).getAsJsonObject();
    assertEquals("rob", rob.get("name").getAsString());
    assertEquals("pw", rob.get("password").getAsString());

    // A valid MOUSE login is refused with 403, while a wrong password gives 401.
    assertEquals(403, code("GET", "/func/user", "rob:pw", null));
    assertEquals(401, code("GET", "/func/user", "rob:wrong", null));
    // A new user without a password is rejected, as is an id that is not a number.
    assertEquals(400, code("POST", "/func/user", ADMIN, "{\"name\":\"al\",\"role\":\"MOUSE\"}"));
    assertEquals(400, code("GET", "/func/user/abc", ADMIN, null));

    assertEquals(200, code("DELETE", "/func/user/" + id, ADMIN, null));
    // Once the user is deleted, reading it returns the JSON literal null.
    assertEquals("null", send("GET", "/func/user/" + id, ADMIN, null).body());
  }

  @Test
  void settingsAreReadByAllAndChangedByACat() throws Exception {
    JsonObject settings = json("GET", "/func/settings", null, null).getAsJsonObject();
    // A new database's default mp3Root.
    assertEquals("/mp3", settings.get("mp3Root").getAsString());
    settings.addProperty("maxFinishedPlaying", 7);
    assertEquals(7, json("PUT", "/func/settings", ADMIN, settings.toString()).getAsJsonObject()
        .get("maxFinishedPlaying").getAsInt());
    settings.addProperty("desiredQueueSize", 9);
    assertEquals(9, json("POST", "/func/settings", ADMIN, settings.toString()).getAsJsonObject()
        .get("desiredQueueSize").getAsInt());
    assertEquals(7, json("GET", "/func/settings", null, null).getAsJsonObject()
        .get("maxFinishedPlaying").getAsInt());

    assertEquals(200, code("POST", "/func/user", ADMIN,
        "{\"name\":\"sam\",\"role\":\"MOUSE\",\"password\":\"pw\"}"));
    // The MOUSE user may not change settings.
    assertEquals(403, code("POST", "/func/settings", "sam:pw", settings.toString()));
  }

  @Test
  void statusAnswersAtOnceOrWhenTheQueueChanges() throws Exception {
    JsonObject status = json("GET", "/func/status", null, null).getAsJsonObject();
    assertEquals("Guest", status.get("userName").getAsString());
    assertFalse(status.has("nowPlaying"), "the library is empty");
    int changeCount = status.get("changeCount").getAsInt();

    // A changeCount other than the current one is answered at once with the current count; the
    // current count waits for a change, so the 2-second client timeout fires.
    assertEquals(changeCount, json("GET", "/func/status?changeCount=" + (changeCount + 1), null,
        null).getAsJsonObject().get("changeCount").getAsInt());
    assertThrows(HttpTimeoutException.class, () -> TestServer.send(port, "GET",
        "/func/status?changeCount=" + changeCount, null, null, Duration.ofSeconds(2)));
    // A changeCount that is not a number is a bad request.
    assertEquals(400, code("GET", "/func/status?changeCount=x", null, null));

    JsonObject admin = json("GET", "/func/status", ADMIN, null).getAsJsonObject();
    assertEquals("CAT", admin.get("role").getAsString());
    assertTrue(admin.get("isCatIn").getAsBoolean());
  }

  @Test
  void historyListsThePastTheFutureOrAll() throws Exception {
    // Only past, future and all are accepted; any other word gives 400.
    for (String when : new String[] {"past", "future", "all"}) {
      assertTrue(json("GET", "/func/history/" + when, null, null).isJsonArray());
    }
    assertEquals(400, code("GET", "/func/history/soon", null, null));
  }

  @Test
  void unknownFunctionsAndMethodsAreRefused() throws Exception {
    assertEquals(404, code("GET", "/func/nope", null, null));
    // A function called with a method it does not take gets 405, and the body names that method.
    HttpResponse<String> post = send("POST", "/func/status", ADMIN, "{}");
    assertEquals(405, post.statusCode());
    assertTrue(post.body().contains("POST"), post.body());
    HttpResponse<String> delete = send("DELETE", "/func/settings", ADMIN, null);
    assertEquals(405, delete.statusCode());
    assertTrue(delete.body().contains("DELETE"), delete.body());
    assertEquals(405, code("PATCH", "/func/mood", ADMIN, "{}"));
  }

  @Test
  void rolesDecideWhoMayDoWhat() throws Exception {
    assertEquals(401, code("GET", "/func/user", null, null));
    assertEquals(401, code("PUT", "/func/settings", null, "{}"));
    assertEquals(401, code("DELETE", "/func/mood/5", null, null));
    // Unknown credentials get 401 even on a route that guests may use, so bad credentials are
    // never treated as a guest.
    assertEquals(401, TestServer.send(port, "GET", "/func/mood", "nobody-here:x", null,
        Duration.ofSeconds(10)).statusCode());

    assertEquals(200, code("POST", "/func/user", ADMIN,
        "{\"name\":\"mia\",\"role\":\"MOUSE\",\"password\":\"pw\"}"));
    // A MOUSE may read settings and create moods, but may not change settings or read users.
    assertEquals(200, code("GET", "/func/settings", "mia:pw", null));
    assertEquals(403, code("PUT", "/func/settings", "mia:pw", "{}"));
    assertEquals(403, code("GET", "/func/user/1", "mia:pw", null));
    assertEquals(200, code("POST", "/func/mood", "mia:pw", "{\"name\":\"Mia's\"}"));
  }
}
