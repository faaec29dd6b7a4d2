/*
 * Serves mood records over HTTP. GET returns one mood when h.path holds an id, or every mood when
 * h.path is empty. POST reads a JSON Mood and creates a mood for the current user from its name.
 * PUT and DELETE take the id from h.path, refuse id 0, and pass the user's id to the backend along
 * with the change.
 */
package dorlalio.web;

import galsavio.tamjb.Engine.AuthRequiredException;
import galsavio.tamjb.Engine.ForbiddenException;
import galsavio.tamjb.Persistence.Mood;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class MoodHandler extends RouteHandler {
  public MoodHandler(String prefix) {
    // false selects prefix matching, so a URI with an id after the prefix still reaches this
    // handler.
    super(prefix, false);
  }

  @Override
  public void get(RequestContext h) {
    // An empty path means the whole list; any other path must parse as an id, and the second
    // argument to parseId labels that value.
    if (h.path.length() > 0) {
      long id = HttpUtil.parseId(h.path, "mood id");
      Mood mood = h.backend.getMood(id);
      HttpUtil.sendJson(h.response, mood);
    } else {
      HttpUtil.sendJson(h.response, h.backend.getMoods());
    }
  }

  @Override
  public void post(RequestContext h) {
    Gson gson = new Gson();
    Mood mood = null;
    try (InputStream bodyStream = h.request.getInputStream();
        InputStreamReader isr = new InputStreamReader(bodyStream);) {
      // Gson returns null for an empty body, and the check below turns that into the same error as
      // a missing name.
      mood = gson.fromJson(isr, Mood.class);
    } catch (IOException e1) {
      // A read failure surfaces as IllegalArgumentException, the same type used for bad input.
      throw new IllegalArgumentException("Could not read POST body");
    }

    if (null == mood || null == mood.getName()) {
      throw new IllegalArgumentException("name is required");
    }

    // Create the new Mood for this user
    mood = h.backend.createMood(h.user.getId(), mood.getName());
    // The reply carries the Mood returned by createMood, not the parsed body, so the client gets
    // the backend's result.
    HttpUtil.sendJson(h.response, mood);
  }

  @Override
  public void put(RequestContext h) {
    long id = HttpUtil.parseId(h.path, "id");
    // Id 0 is refused before the body is read.
    if (id == 0) {
      throw new IllegalArgumentException("Can not update mood 0");
    }

    Gson gson = new Gson();
    Mood mood = null;
    try (InputStream bodyStream = h.request.getInputStream();
        InputStreamReader isr = new InputStreamReader(bodyStream);) {
      mood = gson.fromJson(isr, Mood.class);
    } catch (IOException e1) {
      throw new IllegalArgumentException("Could not read POST body");
    }

    if (null == mood || null == mood.getName()) {
      throw new IllegalArgumentException("name is required");
    }

    // Only the name is taken from the body; the id always comes from the path, so any id in the
    // JSON is ignored.
    Mood arg = new Mood(mood.getName(), id);
    h.backend.updateMood(h.user.getId(), arg);

    HttpUtil.sendOk(h.response);
  }

  @Override
  public void delete(RequestContext h) throws AuthRequiredException,
      ForbiddenException {
    long id = HttpUtil.parseId(h.path, "id");
    if (id == 0) {
      throw new IllegalArgumentException("Can not update mood 0");
    }

    h.backend.deleteMood(h.user.getId(), id);
    HttpUtil.sendOk(h.response);
  }

}
