/*
 * Carries everything one route handler call needs. That is the raw request and response, the path
 * left after the route's prefix, the backend, and the user RestApi resolved for the request.
 */
package dorlalio.web;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Persistence.UserInfo;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public final class RequestContext {
  public final Request request;
  public final Response response;
  public final String path;
  public final Backend backend;
  public final UserInfo user;

  public RequestContext(Request request, Response response, String path, Backend backend,
      UserInfo user) {
    this.request = request;
    this.response = response;
    this.path = path;
    this.backend = backend;
    this.user = user;
  }
}
