/*
 * Answers player-status requests. Without a changeCount parameter it replies at once with the
 * current user's PlayerStatus. Otherwise it gives the request and the parsed counter to a
 * StatusPoller running on a shared pool of ten daemon threads.
 */
package dorlalio.web;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StatusHandler extends RouteHandler {
  // Executor for reply threads
  private final Executor executor;

  public StatusHandler(String prefix) {
    super(prefix, false);

    // Daemon threads keep waiting pollers from blocking JVM exit; at most ten run at once and
    // later tasks queue.
    this.executor = Executors.newFixedThreadPool(10, new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
      }
    });
  }

  @Override
  public void get(final RequestContext h) {
    String str = h.request.getParameter("changeCount");
    if (str == null) {
      // Return imediately
      HttpUtil.sendJson(h.response, PlayerStatus.makeStatus(h.backend, h.user));
      return;
    }

    final int changeCount;
    try {
      changeCount = Integer.parseInt(str);
    } catch (NumberFormatException e1) {
      // A non-numeric changeCount fails here, before any task is queued.
      throw new IllegalArgumentException("changeCount is not a number");
    }

    // get returns without replying; the response is left to the StatusPoller, which holds the
    // context h.
    this.executor.execute(new StatusPoller(h, changeCount));
  }
}
