/*
 * Routes each HTTP request by path and method. Paths beginning with /func/ go to the REST API, GET
 * requests for any other path go to the static file server, and other methods get 405. Every
 * exception becomes an error response whose status depends on its type, with a short plain-text
 * body.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.AuthRequiredException;
import galsavio.tamjb.Engine.ForbiddenException;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.FunctionNotFoundException;
import tjb.MissingFileException;
import tjb.RestApi;
import tjb.ScannerException;

/**
 * This is called directly by the SimpleFramework engine to handle incoming
 * HTTP requests on the configured port.
 */
public class RequestHandler implements Container {
  private static final Logger logger = LoggerFactory.getLogger(RequestHandler.class);
  private final StaticFileServer fileServer;
  private final RestApi api;

  RequestHandler(StaticFileServer fileServer, RestApi api) {
    this.fileServer = fileServer;
    this.api = api;
  }

  @Override
  public void handle(Request req, Response resp) {
    try {
      final Path path = req.getPath();
      final String url = path.getPath();

      if (url.startsWith("/func/")) {
        // REST request goes here
        logger.debug("Rest request: {}", url);
        // Strips the six-character /func/ prefix, so /func/abc dispatches abc.
        final String function = url.substring(6);
        api.dispatch(function, req, resp);
      } else {
        // Non-GET requests are logged and answered 405.
        switch (req.getMethod()) {
          case "GET":
            fileServer.serveFile(url, resp);
            break;
          default:
            logger.info("Ignoring request method {}", req.getMethod());
            resp.setCode(405);
            resp.setDescription("Method Not Allowed");
            resp.close();
        }
      }
    } catch (IllegalArgumentException illegalParameter) {
      // Known exceptions map to statuses: bad parameters 400, missing file or function 404,
      // authentication needed 401, refusal 403, and I/O, scanner or SQL failures 500. The final
      // catch gives 500 to anything else, so the request still gets an answer.
      logger.debug("illegal parameter", illegalParameter);
      sendError(resp, 400, "Invalid parameter", illegalParameter);
    } catch (MissingFileException fileNotFound) {
      logger.debug("File not found", fileNotFound);
      sendError(resp, 404, "File not found", fileNotFound);
    } catch (FunctionNotFoundException functionNotFound) {
      logger.debug("Function not found", functionNotFound);
      sendError(resp, 404, "Function not found", functionNotFound);
    } catch (AuthRequiredException authRequired) {
      logger.debug("Auth fail", authRequired);
      sendError(resp, 401, "Authorization required", authRequired);
    } catch (ForbiddenException forbidden) {
      logger.debug("Auth fail", forbidden);
      sendError(resp, 403, "Forbiddden", forbidden);
    } catch (IOException | ScannerException | SQLException ex) {
      logger.error("Internal error handling request", ex);
      sendError(resp, 500, "Internal error", ex);
    } catch (Exception ex) {
      logger.error("Nasty unchecked/unexpected exception", ex);
      sendError(resp, 500, "Internal error", ex);
    }
  }

  /**
   * Replaces whatever the response already holds with an error status and description. The UTF-8
   * text body is "That didn't work: " followed by the exception's toString.
   */
  private static void sendError(Response resp, final int code,
			                final String descr, Exception ex) {
    try {
      // Reset drops headers and content already buffered, so the error is not mixed with a partial
      // reply. If reset fails, the error is still written.
      resp.reset();
    } catch (IOException rex) {
      // Internal error happened and then HTTP couldn't even be reset. Is
      // that even possible?  Maybe this can be ignored.
      logger.error("Could not reset HTTP response. AUGH.", rex);
    }
    resp.setCode(code);
    resp.setDescription(descr);
    resp.setContentType("text/plain; charset=UTF-8");
    // Closing the print stream finishes the response body.
    try (PrintStream out = resp.getPrintStream()) {
      out.print("That didn't work: ");
      out.print(ex.toString());
    } catch (IOException ioe) {
      logger.error("Error while trying to send error response body.", ioe);
    }
  }
}
