/*
 * Exposes the system settings. GET returns the backend's current SystemSettings as JSON. POST and
 * PUT both parse a SystemSettings body, pass it to updateSettings and reply with the settings that
 * call returns.
 */
package dorlalio.web;

import galsavio.tamjb.Persistence.SystemSettings;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class SettingsHandler extends RouteHandler {

  public SettingsHandler(String prefix) {
    // Prefix matching, so paths below the prefix also land here.
    super(prefix, false);
  }

  @Override
  public void get(RequestContext h) {
    SystemSettings settings = h.backend.getSettings();
    HttpUtil.sendJson(h.response, settings);
  }

  @Override
  public void post(RequestContext h) {
    Gson gson = new Gson();
    SystemSettings arg = null;

    try (InputStream bodyStream = h.request.getInputStream();
        InputStreamReader isr = new InputStreamReader(bodyStream);) {
      arg = gson.fromJson(isr, SystemSettings.class);
    } catch (IOException e1) {
      throw new IllegalArgumentException("Could not read POST body");
    }

    // No check is made on the parsed object; for an empty body Gson yields null, and that null is
    // passed on as is.
    SystemSettings settings = h.backend.updateSettings(arg);
    HttpUtil.sendJson(h.response, settings);
  }

  @Override
  public void put(RequestContext h) {
    Gson gson = new Gson();
    SystemSettings arg = null;

    try (InputStream bodyStream = h.request.getInputStream();
        InputStreamReader isr = new InputStreamReader(bodyStream);) {
      arg = gson.fromJson(isr, SystemSettings.class);
    } catch (IOException e1) {
      throw new IllegalArgumentException("Could not read PUT body");
    }

    // Same steps as post; only the read-error message differs.
    SystemSettings settings = h.backend.updateSettings(arg);
    HttpUtil.sendJson(h.response, settings);
  }

}
