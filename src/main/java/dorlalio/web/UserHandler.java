/*
 * Manages user accounts. GET returns one user by path id, or every user. POST saves a user from a
 * JSON body after checking the name, the role and that a password is present. PUT updates the user
 * whose id is in the path and keeps the stored password when the body sends none. DELETE removes a
 * user after confirming that user exists. POST and PUT both force Role.CAT when the id is
 * UserInfo.AdminId.
 */
package dorlalio.web;

import galsavio.tamjb.Persistence.UserInfo;
import galsavio.tamjb.Persistence.UserInfo.Role;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class UserHandler extends RouteHandler {
  public UserHandler(String prefix) {
    super(prefix, false);
  }

  @Override
  public void get(RequestContext h) {
    if (h.path.length() > 0) {
      long id = HttpUtil.parseId(h.path, "user id");
      UserInfo info = h.backend.getUser(id);
      HttpUtil.sendJson(h.response, info);
      return;
    }

    // No args, get all users
    HttpUtil.sendJson(h.response, h.backend.getUsers());
  }

  @Override
  public void post(RequestContext h) {
    Gson gson = new Gson();
    UserInfo user = null;
    try (InputStream bodyStream = h.request.getInputStream();
        InputStreamReader isr = new InputStreamReader(bodyStream);) {
      user = gson.fromJson(isr, UserInfo.class);
    } catch (IOException e1) {
      throw new IllegalArgumentException("Could not read POST body");
    }

    if (null == user.getName()) {
      throw new IllegalArgumentException("name is required");
    }

    if (user.getRole() == Role.UNKNOWN) {
      throw new IllegalArgumentException("invalid role");
    }

    // We do require a password here
    if (null == user.getPassword() || user.getPassword().isEmpty()) {
      throw new IllegalArgumentException("invalid password");
    }

    /*
     * Handle admin special case. If we are changing the
     * admin account, make sure it is a CAT.
     */
    if (user.getId() == UserInfo.AdminId) {
      // The rebuilt user carries id 0, not the admin id, and Role.CAT in place of the sent role.
      user = new UserInfo(user.getName(), 0, Role.CAT, user.getPassword());
    }

    h.backend.saveUser(user);
    HttpUtil.sendOk(h.response);
  }

  @Override
  public void put(RequestContext h) {
    long id = HttpUtil.parseId(h.path, "user id");
    // Id 0 is refused before the body is read.
    if (id == 0) {
      throw new IllegalArgumentException("Can not update id 0");
    }

    Gson gson = new Gson();
    UserInfo user = null;
    try (InputStream bodyStream = h.request.getInputStream();
        InputStreamReader isr = new InputStreamReader(bodyStream);) {
      user = gson.fromJson(isr, UserInfo.class);
    } catch (IOException e1) {
      throw new IllegalArgumentException("Could not read POST body");
    }

    // A body without an id leaves Gson's default 0, and 0 never equals the path id because 0 was
    // refused above.
    if (user.getId() != id) {
      throw new IllegalArgumentException("Can not change user id");
    }

    // Handle omitted password. Password in body takes precedence
    // If blank, look up and fill in the actual password.
    String password = user.getPassword();
    if (password == null || password.isEmpty()) {
      // The stored user is read only when no password was sent, so a request with a password never
      // looks up the old record.
      UserInfo old = h.backend.getUser(id);
      if (null == old) {
        throw new IllegalArgumentException(
            "User with this ID not found: " + id);
      }

      password = old.getPassword();
    }

    if (null == user.getName()) {
      throw new IllegalArgumentException("Parameter required: name");
    }

    // Role can not change for admin account
    Role role = user.getRole();
    if (id == UserInfo.AdminId) {
      role = Role.CAT;
    }

    // The saved user is rebuilt from checked parts: the path id, the resolved password and the
    // role, which may have been forced.
    user = new UserInfo(user.getName(), id, role, password);

    h.backend.saveUser(user);
    HttpUtil.sendOk(h.response);
  }

  @Override
  public void delete(RequestContext h) {
    long id = HttpUtil.parseId(h.path, "user id");

    // Make sure the user exists before deleting it
    if (h.backend.getUser(id) == null) {
      throw new IllegalArgumentException(
          "User with this ID not found: " + id);
    }

    // Unlike put, delete does not refuse id 0; any id whose user exists is removed.
    h.backend.deleteUser(id);
    HttpUtil.sendOk(h.response);
  }

}
