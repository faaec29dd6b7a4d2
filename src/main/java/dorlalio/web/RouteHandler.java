/*
 * Base class for URI routes. Each handler owns a prefix plus an exact-or-prefix flag; matches
 * tests a URI against them, and remainder strips the prefix and one leading slash. Each verb
 * method throws MethodNotAllowedException with the verb and prefix unless a subclass overrides it.
 */
package dorlalio.web;

import galsavio.tamjb.Engine.AuthRequiredException;
import galsavio.tamjb.Engine.ForbiddenException;

public abstract class RouteHandler {
  private String prefix;
  private boolean exactMatch;

  public final boolean matches(String uri) {
    if (this.exactMatch) {
      return uri.equals(this.prefix);
    }
    // This is plain string matching, so a prefix of /mood also matches /moods.
    return uri.startsWith(this.prefix);
  }

  public final String remainder(String uri) {
    if (this.exactMatch) {
      return "";
    }

    // Assumes uri matches the prefix: for prefix /mood, the uri /mood/7 gives 7 and /mood gives an
    // empty string.
    String s = uri.substring(this.prefix.length());
    if (s.startsWith("/")) {
      s = s.substring(1);
    }
    return s;
  }

  public RouteHandler(String prefix, boolean exactMatch) {
    this.prefix = prefix;
    this.exactMatch = exactMatch;
  }

  public void get(RequestContext h) throws AuthRequiredException, MethodNotAllowedException {
    throw new MethodNotAllowedException("GET:" + prefix);
  }

  public void post(RequestContext h) throws MethodNotAllowedException {
    throw new MethodNotAllowedException("POST:" + prefix);
  }

  public void put(RequestContext h) throws MethodNotAllowedException {
    throw new MethodNotAllowedException("PUT:" + prefix);
  }

  public void delete(RequestContext h) throws AuthRequiredException, ForbiddenException, MethodNotAllowedException {
    throw new MethodNotAllowedException("DELETE:" + prefix);
  }
}
