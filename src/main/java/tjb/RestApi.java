/*
 * Routes one function request. It resolves the user from Basic credentials, or takes the guest,
 * and records the visit. It then picks the first handler whose prefix matches, enforces the role
 * rules, and calls the handler method for the HTTP verb with the rest of the path. An unknown
 * function, missing credentials or a missing role each become an exception; an unsupported verb is
 * answered here with 405.
 */
package tjb;

import dorlalio.web.HistoryHandler;
import dorlalio.web.MethodNotAllowedException;
import dorlalio.web.MoodHandler;
import dorlalio.web.RequestContext;
import dorlalio.web.RouteHandler;
import dorlalio.web.SettingsHandler;
import dorlalio.web.StatusHandler;
import dorlalio.web.UserHandler;
import galsavio.tamjb.Engine.AuthRequiredException;
import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Engine.ForbiddenException;
import galsavio.tamjb.Persistence.UserInfo;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Finds the user and the handler of a /func/ request, applies the role rules and calls the
 * handler's method.
 */
public class RestApi {
  private final Backend backend;
  /**
   * Matched in array order; the first match wins.
   */
  private final RouteHandler[] handlers;

  public RestApi(Backend backend) {
    this.backend = backend;
    this.handlers = new RouteHandler[] {
        new MoodHandler("mood"), new UserHandler("user"), new SettingsHandler("settings"),
        new StatusHandler("status"), new HistoryHandler("history")};
  }

  public void dispatch(String function, Request req, Response resp)
      throws AuthRequiredException, ForbiddenException, FunctionNotFoundException, IOException,
      ScannerException, SQLException {
    // Bad credentials throw before the handler lookup, so even a request for an unknown function
    // fails with AuthRequiredException.
    final UserInfo user = findUser(req);
    backend.userSeen(user);

    RouteHandler handler = null;
    for (RouteHandler candidate : handlers) {
      if (candidate.matches(function)) {
        handler = candidate;
        break;
      }
    }
    if (handler == null) {
      throw new FunctionNotFoundException("No such function: " + function);
    }

    final String method = req.getMethod();
    // The user route needs a CAT for every verb, and the settings route for every verb but GET.
    // For example, a plain user sending PUT to settings passes the guest check and then gets
    // ForbiddenException.
    final boolean catOnly = handler instanceof UserHandler
        || (handler instanceof SettingsHandler && !method.equals("GET"));
    // The guest is refused with AuthRequiredException, not ForbiddenException, for any non-GET and
    // for any CAT-only route.
    if ((catOnly || !method.equals("GET")) && user.isGuest()) {
      throw new AuthRequiredException(method + " " + function + " needs a user");
    }
    if (catOnly && !user.isACat()) {
      throw new ForbiddenException(method + " " + function + " needs a CAT");
    }

    final RequestContext context =
        new RequestContext(req, resp, handler.remainder(function), backend, user);
    try {
      switch (method) {
        case "GET":
          handler.get(context);
          break;
        case "POST":
          handler.post(context);
          break;
        case "PUT":
          handler.put(context);
          break;
        case "DELETE":
          handler.delete(context);
          break;
        default:
          // Other verbs, for example PATCH, get a 405 whose plain-text body is the verb and
          // function.
          throw new MethodNotAllowedException(method + ":" + function);
      }
    } catch (MethodNotAllowedException ex) {
      resp.setCode(405);
      resp.setDescription("Method Not Allowed");
      resp.setContentType("text/plain; charset=UTF-8");
      try (PrintStream out = resp.getPrintStream()) {
        out.print(ex.getMessage());
      }
    }
  }

  /**
   * No Authorization header means the guest. A header that is not Basic, is not Base64, lacks a
   * colon or matches no user throws AuthRequiredException. Only the first colon splits, so
   * passwords may contain colons; for example, bob:a:b gives the password a:b.
   */
  private UserInfo findUser(Request req) throws AuthRequiredException {
    final String authorization = req.getValue("Authorization");
    if (authorization == null) {
      return UserInfo.Guest;
    }
    if (authorization.startsWith("Basic ")) {
      try {
        final String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)),
            StandardCharsets.UTF_8).split(":", 2);
        final UserInfo user = pair.length == 2 ? backend.findUser(pair[0], pair[1]) : null;
        if (user != null) {
          return user;
        }
      } catch (IllegalArgumentException ex) {
        // Not Base64: refused below like a wrong password.
      }
    }
    throw new AuthRequiredException("Unknown user or wrong password");
  }
}
