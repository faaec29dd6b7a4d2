/*
 * Answers GET requests on its route with the user's track history for the remaining path, sent as
 * JSON.
 */
package dorlalio.web;

public final class HistoryHandler extends RouteHandler {
  public HistoryHandler(String prefix) {
    super(prefix, false);
  }

  @Override
  public void get(RequestContext h) {
    HttpUtil.sendJson(h.response, TrackHistoryEntry.getHistory(h.backend, h.user, h.path));
  }
}
