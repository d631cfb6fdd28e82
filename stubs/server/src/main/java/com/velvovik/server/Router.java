/*
 * Replacement server standing in for the product's cloud-drive server (stubs/server).
 * Router: the JDK HttpServer handler. API paths are checked for the app's "sign" and run one at
 * a time against the store; byte paths (upload, download, pages) run on their own.
 */
package com.velvovik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.velvovik.server.Req.ApiError;

import java.io.IOException;
import java.util.*;

final class Router implements HttpHandler {
  interface Handler {
    Object handle(Req r) throws Exception;
  }

  interface Raw {
    void handle(Req r) throws Exception;
  }

  private static final class Route {
    final boolean signed;
    final List<String> exclude;
    final Handler handler;

    Route(boolean signed, List<String> exclude, Handler handler) {
      this.signed = signed;
      this.exclude = exclude;
      this.handler = handler;
    }
  }

  private final Store s;
  private final boolean log;
  private final Map<String, Route> exact = new HashMap<>();
  private final Map<String, Route> prefixes = new LinkedHashMap<>();
  private final Map<String, Raw> raws = new LinkedHashMap<>();

  Router(Store s, boolean log) {
    this.s = s;
    this.log = log;
  }

  /** A signed path. GET and POST are both taken: the app's method per path is not checked. */
  void get(String path, Handler h) {
    route(path, true, List.of(), h);
  }

  void post(String path, Handler h) {
    route(path, true, List.of(), h);
  }

  void any(String path, Handler h) {
    route(path, true, List.of(), h);
  }

  /** A path the app calls without token or sign. */
  void open(String path, Handler h) {
    route(path, false, List.of(), h);
  }

  void route(String path, boolean signed, List<String> exclude, Handler h) {
    exact.put(path, new Route(signed, exclude, h));
  }

  void prefix(String prefix, Handler h) {
    prefixes.put(prefix, new Route(true, List.of(), h));
  }

  void raw(String prefix, Raw h) {
    raws.put(prefix, h);
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    Req r = null;
    int status = 200;
    try {
      r = new Req(ex);
      Route route = exact.get(r.path);
      if (route == null) {
        for (Map.Entry<String, Route> e : prefixes.entrySet()) {
          if (r.path.startsWith(e.getKey())) route = e.getValue();
        }
      }
      if (route != null) {
        Object out;
        synchronized (s) {
          if (route.signed && !Req.signOk(r.params, s.st.clientSecret, route.exclude)) {
            throw new ApiError(400, 40003, "sign does not match");
          }
          out = route.handler.handle(r);
          s.touch();
        }
        r.json(200, out);
        return;
      }
      for (Map.Entry<String, Raw> e : raws.entrySet()) {
        String p = e.getKey();
        if (r.path.equals(p) || r.path.startsWith(p.endsWith("/") ? p : p + "/")) {
          e.getValue().handle(r);
          return;
        }
      }
      throw new ApiError(404, 40400, "no such path: " + r.path);
    } catch (ApiError e) {
      status = e.status;
      if (r != null && !r.answered()) r.json(e.status, e.body);
    } catch (Exception e) {
      status = 500;
      e.printStackTrace();
      if (r != null && !r.answered()) r.json(500, Model.map("error_code", 50000, "error_msg", String.valueOf(e)));
    } finally {
      if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
      ex.close();
    }
  }
}
