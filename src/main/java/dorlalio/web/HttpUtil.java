/*
 * Reply helpers for route handlers. They parse numeric ids from path text, send any value as a
 * JSON 200 reply, or send a bare 200. I/O failures while replying are rethrown as
 * UncheckedIOException, and a bad number is rethrown as IllegalArgumentException.
 */
package dorlalio.web;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;

import org.simpleframework.http.Response;

public final class HttpUtil {
  private static final Gson gson = new Gson();

  /**
   * A non-numeric id becomes an IllegalArgumentException that names the field. For example,
   * parseId("x7", "mood") fails with: mood is not a number: 'x7'.
   */
  public static long parseId(String text, String what) {
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException(what + " is not a number: '" + text + "'");
    }
  }

  public static void sendJson(Response response, Object value) {
    response.setCode(200);
    response.setContentType("application/json");
    // The stream is closed right after the JSON is printed, which ends the body, so nothing can be
    // written to this response afterwards.
    try (PrintStream out = response.getPrintStream()) {
      out.print(gson.toJson(value));
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  public static void sendOk(Response response) {
    response.setCode(200);
    try {
      // Closing without writing a body sends the 200 with an empty body.
      response.close();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}
