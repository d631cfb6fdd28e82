/*
 * Replacement server standing in for the product's cloud-drive server (stubs/server).
 * Blobs: the paths that carry bytes or pages rather than API JSON — the upload receiver, the
 * download and thumbnail addresses (Range aware, always with Content-Length), avatars, library
 * logos, the share-link page, the signed web address (/sso) and the download server's /status.
 */
package com.velvovik.server;

import com.velvovik.server.Model.*;
import com.velvovik.server.Req.ApiError;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

final class Blobs {
  private final Store s;

  Blobs(Store s) {
    this.s = s;
  }

  void register(Router r) {
    r.raw("/upload", this::upload);
    r.raw("/dl/", this::download);
    r.raw("/thumb/", this::download);
    r.raw("/avatar/", this::avatar);
    r.raw("/logo/", req -> req.send(200, "image/png", png(FileApi.LOGOS.getOrDefault(
        req.path.substring(6).replace(".png", ""), FileApi.LOGOS.get("blue")))));
    r.raw("/link/", this::linkPage);
    r.raw("/sso", this::sso);
    // the web login page: the app's page bridge (window.Android) signs in with what is typed
    r.raw("/weblogin", req -> page(req, 200, "Sign in", "<form onsubmit=\"Android.send(JSON.stringify({method: 'gLogin',"
        + " username: this.username.value, password: this.password.value})); return false\">"
        + "<p><input name=\"username\" placeholder=\"Account\"></p><p><input name=\"password\" type=\"password\""
        + " placeholder=\"Password\"></p><p><button>Sign in</button></p></form>"));
    r.raw("/status", req -> req.json(200, Model.map("status", 1, "host", s.host())));
    // the app's update check: the latest release, the address of its APK and the APK's SHA-1
    r.raw("/api/checkAppUpdate", req -> req.json(200, Model.map("version", List.of(Model.map("showVersion", s.st.client.version,
        "appDown", s.downloadUrl(s.st.client.filehash, s.st.client.name),
        "hash", Store.sha1(Files.readAllBytes(s.blob(s.st.client.filehash))))))));
  }

  /** An upload session for one file; its bytes go to /upload/SESSION. */
  static Upload session(Store s, User u, int mountId, String dialogId, String path, String filehash, Node existing) {
    Upload up = new Upload();
    up.session = Store.randomHex(16);
    up.memberId = u.id;
    up.mountId = mountId;
    up.dialogId = dialogId;
    up.path = path;
    up.filehash = filehash;
    up.nodeHash = existing != null ? existing.hash : Store.randomHex(16);
    up.created = Store.now();
    s.st.uploads.removeIf(x -> x.done && x.created < up.created - 86400);
    s.st.uploads.add(up);
    return up;
  }

  /**
   * Takes the bytes of a create_file session: POST or PUT /upload/SESSION with the file as the
   * body, or as the file part of a multipart body (MultipartUploader's shape). With a
   * Content-Range header ("bytes A-B/TOTAL") a piece lands at A and the file is stored once all
   * bytes are in; GET tells how many arrived. POST /upload with token, mount_id, fullpath and a
   * file part stores a file in one step.
   */
  private void upload(Req r) throws IOException {
    String id = r.path.length() > 8 ? r.path.substring(8) : "";
    Upload up;
    synchronized (s) {
      if (id.isEmpty()) {
        User u = s.auth(r);
        String path = Store.norm(r.str("fullpath").isEmpty() && !r.files.isEmpty() ? r.files.get(0).filename : r.str("fullpath"));
        s.require(u, s.libFor(u, r.num("mount_id", 0)), Store.parent(path), "file_upload");
        up = session(s, u, r.num("mount_id", 0), null, path, r.str("filehash"), s.find(r.num("mount_id", 0), path));
      } else {
        up = Store.first(s.st.uploads, x -> x.session.equals(id));
      }
    }
    if (up == null) throw new ApiError(404, 40403, "no such upload session");
    Path part = s.dataDir.resolve("uploads").resolve(up.session);
    Files.createDirectories(part.getParent());
    if (r.method.equals("GET")) {
      r.json(200, Model.map("session", up.session, "received", Files.exists(part) ? Files.size(part) : up.received,
          "done", up.done ? 1 : 0, "hash", up.nodeHash));
      return;
    }
    byte[] data = r.multipart && !r.files.isEmpty() ? r.files.get(0).data : r.rawBody;
    String range = r.header("Content-Range");
    long total = data.length;
    if (range != null && range.startsWith("bytes ")) {
      String[] ab = range.substring(6).split("[-/]");
      total = ab.length > 2 && !ab[2].trim().equals("*") ? Long.parseLong(ab[2].trim()) : -1;
      try (RandomAccessFile f = new RandomAccessFile(part.toFile(), "rw")) {
        f.seek(Long.parseLong(ab[0].trim()));
        f.write(data);
      }
    } else {
      Files.write(part, data);
    }
    long have = Files.size(part);
    if (total < 0 || have < total) {
      up.received = have;
      r.json(202, Model.map("state", 0, "received", have, "session", up.session));
      return;
    }
    byte[] all = Files.readAllBytes(part);
    String fh = s.putBlob(all, up.filehash);
    Files.deleteIfExists(part);
    Map<String, Object> out;
    synchronized (s) {
      boolean fresh = s.find(up.mountId, up.dialogId, up.path) == null;
      Node n = s.putFile(up.mountId, up.dialogId, up.path, fh, all.length, s.user(up.memberId), up.createDateline);
      if (fresh) n.hash = up.nodeHash;
      up.done = true;
      up.received = all.length;
      s.touch();
      out = Model.map("state", 1, "hash", n.hash, "filehash", fh, "filesize", all.length, "version", n.current().version,
          "hid", n.current().hid, "fullpath", n.path, "mount_id", n.mountId);
    }
    r.json(200, out);
  }

  /**
   * GET /dl/FILEHASH/NAME?k=KEY (or without k when a chat file holds those bytes: the app's chat
   * pictures) and /thumb/FILEHASH?k=KEY (or ?hash=NODE_HASH of a file holding those bytes).
   */
  private void download(Req r) throws IOException {
    String[] p = r.path.substring(r.path.indexOf('/', 1) + 1).split("/", 2);
    String name = p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : p[0];
    boolean ok = s.urlKey(p[0]).equals(r.str("k"));
    if (!ok && r.path.startsWith("/thumb/")) {
      synchronized (s) {
        Node n = s.byHash(r.str("hash"));
        ok = n != null && !n.deleted && n.versions.stream().anyMatch(v -> p[0].equals(v.filehash));
      }
    }
    if (!ok && r.path.startsWith("/dl/")) {
      synchronized (s) {
        ok = s.st.nodes.stream().anyMatch(n -> !n.deleted && n.dialogId != null
            && n.versions.stream().anyMatch(v -> p[0].equals(v.filehash)));
      }
    }
    if (!ok || !s.hasBlob(p[0])) throw new ApiError(404, 40402, "file not found");
    String type = URLConnection.guessContentTypeFromName(name);
    sendFile(r, s.blob(p[0]), type == null ? "application/octet-stream" : type, p.length > 1 ? name : null);
  }

  /** The bytes, whole (200) or from a "Range: bytes=A-[B]" (206), always with Content-Length. */
  static void sendFile(Req r, Path p, String type, String name) throws IOException {
    long size = Files.size(p);
    long start = 0;
    long end = size - 1;
    int status = 200;
    String range = r.header("Range");
    if (range != null && range.matches("bytes=\\d*-\\d*")) {
      String[] ab = range.substring(6).split("-", -1);
      if (ab[0].isEmpty()) {
        start = ab[1].isEmpty() ? 0 : Math.max(0, size - Long.parseLong(ab[1]));
      } else {
        start = Long.parseLong(ab[0]);
        if (!ab[1].isEmpty()) end = Math.min(end, Long.parseLong(ab[1]));
      }
      if (start > end + 1 || (start >= size && size > 0)) {
        r.ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
        r.send(416, "text/plain", new byte[0]);
        return;
      }
      status = 206;
      r.ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
    }
    long len = Math.max(0, end - start + 1);
    r.ex.getResponseHeaders().set("Content-Type", type);
    r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
    r.ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
    if (name != null) r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + Store.enc(name));
    // a fixed length makes the JDK server send Content-Length (0 included) and never chunk
    r.ex.sendResponseHeaders(status, r.method.equals("HEAD") || len == 0 ? -1 : len);
    if (!r.method.equals("HEAD")) {
      try (InputStream in = Files.newInputStream(p); OutputStream out = r.ex.getResponseBody()) {
        in.skipNBytes(start);
        byte[] buf = new byte[64 * 1024];
        for (long left = len; left > 0; ) {
          int n = in.read(buf, 0, (int) Math.min(buf.length, left));
          if (n < 0) break;
          out.write(buf, 0, n);
          left -= n;
        }
      }
    }
    r.ex.close();
  }

  private void avatar(Req r) throws IOException {
    User u;
    synchronized (s) {
      u = r.path.substring(8).matches("\\d+") ? s.user(Integer.parseInt(r.path.substring(8))) : null;
    }
    if (u != null && s.hasBlob(u.avatarHash)) sendFile(r, s.blob(u.avatarHash), "image/png", null);
    else r.send(200, "image/png", png(new Color(0x90a4ae)));
  }

  static byte[] png(Color c) throws IOException {
    BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, c.getRGB());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void page(Req r, int status, String title, String body) throws IOException {
    r.send(status, "text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
        + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
  }

  /** GET /link/CODE[?password=..]: the shared file or folder with download links, while the link is valid. */
  private void linkPage(Req r) throws IOException {
    StringBuilder body = new StringBuilder();
    String title;
    int status = 200;
    synchronized (s) {
      Link k = Store.first(s.st.links, x -> x.code.equals(r.path.substring(6)));
      Node n = k == null ? null : s.byHash(k.nodeHash);
      long deadline = k == null ? 0 : k.deadline > 100_000_000_000L ? k.deadline / 1000 : k.deadline;
      if (n == null || n.deleted) {
        title = "Link not found";
        status = 404;
      } else if ((deadline > 0 && deadline < Store.now()) || (k.accessLimit >= 0 && k.visits >= k.accessLimit)) {
        title = "Link expired";
        status = 410;
      } else if (!k.password.isEmpty() && !k.password.equals(r.str("password"))) {
        title = "Password needed";
        status = 401;
        body.append("<form><input type=\"password\" name=\"password\"><button>Open</button></form>");
      } else {
        k.visits++;
        s.touch();
        title = Store.name(n.path);
        body.append("<ul>");
        for (Node x : n.dir ? s.subtree(n) : List.of(n)) {
          if (x.dir || x.current() == null) continue;
          body.append("<li><a href=\"").append(esc(s.downloadUrl(x.current().filehash, Store.name(x.path)))).append("\">")
              .append(esc(x.path.substring(Store.parent(n.path).length()))).append("</a> (").append(x.current().filesize)
              .append(" bytes)</li>");
        }
        body.append("</ul>");
        s.notice(k.memberId, "Your link to " + Store.name(n.path) + " was opened", n, null);
      }
    }
    page(r, status, title, body.toString());
  }

  /**
   * The signed web address CloudApi.getSignedUrl builds: url, token, t, n and sign (over url, n,
   * t and token with the client secret). A path on this server is followed; any other address is
   * only shown, never fetched.
   */
  private void sso(Req r) throws IOException {
    synchronized (s) {
      if (!Req.signOk(Model.pick(r.params, "url", "n", "t", "token"), s.st.clientSecret, List.of())) {
        throw new ApiError(400, 40003, "sign does not match");
      }
      s.auth(r);
    }
    String url = r.str("url");
    if (url.startsWith("/") || url.startsWith(s.base() + "/")) r.redirect(url);
    else page(r, 200, "Page", "<p>" + esc(url) + "</p>");
  }
}
