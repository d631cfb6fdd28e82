/*
 * Replacement server standing in for the product's cloud-drive server (stubs/server).
 * Main: starts everything on 127.0.0.1:PORT. One front door takes every connection on that port
 * and passes it whole to the REST server or, for /socket.io/ paths, to the socket.io server;
 * both of those listen on free loopback ports of their own. Nothing here contacts any other
 * address.
 *
 * Usage: Main PORT DATA_FOLDER   (system properties: drive.tokenTtl=SECONDS, drive.log=false,
 * drive.webLogin=true)
 */
package com.velvovik.server;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.*;

public final class Main {
  private Main() {
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
    Path data = Paths.get(args.length > 1 ? args[1] : "target/drive").toAbsolutePath();
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    ServerSocket door = new ServerSocket();
    door.setReuseAddress(true);
    door.bind(new InetSocketAddress(loopback, port), 128);
    Store store = new Store(port, data);
    store.ttlOverride = Long.getLong("drive.tokenTtl", 0L);
    ChatServer chat = new ChatServer(store);
    store.chat = chat;
    int chatPort = chat.start();

    HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 64);
    Router router = new Router(store, !"false".equals(System.getProperty("drive.log")));
    AccountApi account = new AccountApi(store);
    account.register(router);
    new OrgApi(store, account).register(router);
    new FileApi(store).register(router);
    new Blobs(store).register(router);
    chat.register(router);
    http.createContext("/", router);
    http.setExecutor(Executors.newCachedThreadPool(daemon("http")));
    http.start();

    ExecutorService pumps = Executors.newCachedThreadPool(daemon("door"));
    int httpPort = http.getAddress().getPort();
    Thread acceptor = new Thread(() -> {
      while (!door.isClosed()) {
        try {
          Socket c = door.accept();
          pumps.execute(() -> pass(c, loopback, httpPort, chatPort, pumps));
        } catch (IOException e) {
          if (!door.isClosed()) System.err.println("accept: " + e);
        }
      }
    }, "door-accept");
    acceptor.start();

    Executors.newSingleThreadScheduledExecutor(daemon("saver"))
        .scheduleWithFixedDelay(store::saveIfDirty, 1, 1, TimeUnit.SECONDS);
    CountDownLatch stop = new CountDownLatch(1);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        door.close();
      } catch (IOException ignored) {
        // closing anyway
      }
      http.stop(0);
      chat.stop();
      store.save();
      stop.countDown();
    }));
    System.out.println("drive-server: http://127.0.0.1:" + port + " (data " + data + ", seed client_id "
        + store.st.clientId + ")");
    stop.await();
  }

  static java.util.concurrent.ThreadFactory daemon(String name) {
    return r -> {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      return t;
    };
  }

  /** Reads the request line, picks the back end by path, then copies bytes both ways. */
  private static void pass(Socket client, InetAddress loopback, int httpPort, int chatPort, ExecutorService pumps) {
    try {
      client.setTcpNoDelay(true);
      InputStream in = client.getInputStream();
      byte[] head = new byte[8192];
      int n = 0;
      int eol = -1;
      while (eol < 0 && n < head.length) {
        int k = in.read(head, n, head.length - n);
        if (k < 0) break;
        for (int i = n; i < n + k; i++) {
          if (head[i] == '\n') {
            eol = i;
            break;
          }
        }
        n += k;
      }
      if (n == 0) {
        client.close();
        return;
      }
      String line = new String(head, 0, eol < 0 ? n : eol, StandardCharsets.ISO_8859_1);
      String[] parts = line.split(" ");
      String path = parts.length > 1 ? parts[1] : "/";
      int target = path.startsWith("/socket.io/") || path.startsWith("/socket.io?") || path.contains("/socket.io/")
          ? chatPort : httpPort;
      Socket back = new Socket(loopback, target);
      back.setTcpNoDelay(true);
      OutputStream bo = back.getOutputStream();
      bo.write(head, 0, n);
      bo.flush();
      pumps.execute(() -> copy(in, bo, back));
      copy(back.getInputStream(), client.getOutputStream(), client);
      closeQuietly(back);
      closeQuietly(client);
    } catch (IOException e) {
      closeQuietly(client);
    }
  }

  private static void copy(InputStream in, OutputStream out, Socket shutOutputOf) {
    byte[] buf = new byte[32 * 1024];
    try {
      int k;
      while ((k = in.read(buf)) >= 0) {
        out.write(buf, 0, k);
        out.flush();
      }
      shutOutputOf.shutdownOutput();
    } catch (IOException e) {
      closeQuietly(shutOutputOf);
    }
  }

  private static void closeQuietly(Socket s) {
    try {
      s.close();
    } catch (IOException ignored) {
      // already gone
    }
  }
}
