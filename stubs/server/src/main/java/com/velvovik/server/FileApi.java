/*
 * Replacement server standing in for the product's cloud-drive server (stubs/server).
 * FileApi: the file tree (list, info, create, rename, delete, copy, move, lock, save, search),
 * versions, the recycle bin, favourite files, path rights, share links and remarks with @mentions.
 * Chat attachments are nodes of mount 0 that belong to a dialog.
 */
package com.velvovik.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velvovik.server.Model.*;
import com.velvovik.server.Req.ApiError;

import java.awt.Color;
import java.util.*;
import java.util.stream.Collectors;

final class FileApi {
  static final Map<String, Color> LOGOS = new LinkedHashMap<>(Map.of("blue", new Color(0x2f80ed),
      "green", new Color(0x27ae60), "orange", new Color(0xf2994a), "red", new Color(0xeb5757), "purple", new Color(0x9b51e0)));
  private static final List<String> READ = List.of("file_read", "file_preview");
  private static final List<String> DISCUSS = List.of("file_discuss", "file_read");
  private final Store s;

  FileApi(Store s) {
    this.s = s;
  }

  void register(Router r) {
    r.get("/1/file/ls", this::ls);
    r.get("/2/file/info", this::info);
    r.get("/2/file/attribute", req -> {
      Node n = node(s.auth(req), req, READ);
      List<Node> all = s.subtree(n);
      long folders = all.stream().filter(x -> x.dir && x != n).count();
      return Model.map("file_count", all.size() - folders - (n.dir ? 1 : 0), "folder_count", folders);
    });
    r.any("/2/file/exist", req -> {
      User u = s.auth(req);
      Lib l = s.libFor(u, req.num("mount_id", 0));
      String h = req.need("hash");
      Node n = Store.first(s.st.nodes, x -> !x.deleted && x.mountId == l.mountId
          && (x.hash.equals(h) || (x.current() != null && h.equals(x.current().filehash))));
      if (n == null) throw gone();
      return s.item(n, u, s.rights(u, l, n.path));
    });
    r.post("/2/file/create_folder", req -> create(req, true));
    r.route("/2/file/create_file", true, List.of("filehash", "filesize"), req -> create(req, false));
    r.post("/1/file/rename", this::rename);
    r.post("/1/file/del", this::delete);
    r.post("/1/file/copy", req -> copyOrMove(req, false));
    r.post("/1/file/move", req -> copyOrMove(req, true));
    r.post("/1/file/lock", this::lock);
    r.post("/2/file/save", this::save);
    r.get("/1/member/last_visit", this::lastVisit);
    r.get("/2/file/search", this::search);
    // transcoding for streaming: nothing to transcode here, the file itself is ready at once
    r.any("/2/file/add_trans", req -> transJson(node(s.auth(req), req, READ)));
    r.get("/2/file/trans_status", req -> {
      User u = s.auth(req);
      Node n = s.byHash(req.str("id"));
      if (n == null || n.deleted || rightsOf(u, n).isEmpty()) throw Store.notFound("transfer");
      return transJson(n);
    });
    r.get("/2/file/open", req -> {
      User u = s.auth(req);
      Node n = node(u, req, READ);
      Version v = version(n, req.str("hid"));
      if (n.dir) throw new ApiError(400, 40005, "a folder has no bytes");
      visit(u, n);
      String url = s.downloadUrl(v.filehash, Store.name(n.path));
      return Model.map("uris", List.of(url), "urls", List.of(url), "filehash", v.filehash, "filesize", v.filesize);
    });
    r.get("/1/file/get_url_by_filehash", this::urlByFilehash);
    r.post("/1/file/create_file_link", this::createLink);
    r.post("/2/file/add_remark", this::addRemark);
    r.post("/1/account/reply_message", this::replyNotice);
    r.get("/2/file/remark", req -> {
      Node n = node(s.auth(req), req, List.of("file_discuss", "file_read", "file_preview"));
      List<Object> list = Store.where(s.st.remarks, x -> x.nodeHash.equals(n.hash)).stream()
          .sorted(Comparator.comparingLong((Remark x) -> x.datelinems).reversed())
          .map(x -> (Object) Model.map("member_id", x.memberId, "message", x.message, "datelinems", x.datelinems,
              "dateline", x.datelinems / 1000, "member_name", x.memberName)).collect(Collectors.toList());
      return OrgApi.page(list, req.num("start", 0), req.num("size", 20));
    });
    r.get("/1/file/recycle", this::recycle);
    r.post("/1/file/recover", req -> recycled(req, true));
    r.post("/1/file/del_completely", req -> recycled(req, false));
    r.get("/2/file/history", req -> {
      Node n = node(s.auth(req), req, List.of("file_history", "file_read"));
      List<Object> list = new ArrayList<>();
      for (int i = n.versions.size() - 1; i >= 0; i--) {
        Version v = n.versions.get(i);
        list.add(Model.map("dateline", v.dateline, "act_name", v.act, "member_name", v.memberName, "member_id", v.memberId,
            "fullpath", n.path, "filehash", v.filehash, "filesize", v.filesize, "mount_id", n.mountId, "hid", v.hid,
            "version", v.version, "hash", n.hash));
      }
      return Model.map("count", list.size(), "list", list);
    });
    r.post("/2/file/revert", req -> {
      User u = s.auth(req);
      Node n = node(u, req, List.of("file_write"));
      Version v = Store.first(n.versions, x -> x.hid.equals(req.str("hid")));
      if (v == null) throw Store.notFound("version");
      Version nv = s.addVersion(n, v.filehash, v.filesize, u, "revert");
      return Model.map("hid", nv.hid, "version", nv.version);
    });
    r.post("/1/file/set_permission", this::setPermission);
    r.get("/1/file/get_member_permissions", req -> pathRights(req, false));
    r.get("/1/file/get_group_permissions", req -> pathRights(req, true));
    r.post("/1/favorites/add_file", req -> favFile(req, true));
    r.post("/1/favorites/del_file", req -> favFile(req, false));
    r.get("/1/favorites/get_files", req -> {
      User u = s.auth(req);
      int fav = req.num("fav_id", 0);
      Set<String> hashes = new LinkedHashSet<>();
      for (FavFile f : s.st.favFiles) if (f.memberId == u.id && (fav == 0 || f.favId == fav)) hashes.add(f.nodeHash);
      return OrgApi.page(items(u, hashes.stream().map(s::byHash).collect(Collectors.toList())), req.num("start", 0), req.num("size", 100));
    });
  }

  // --- lookups

  private static ApiError gone() {
    return new ApiError(404, 40402, "file not found");
  }

  /** The node a request names (mount_id with fullpath or hash), when the user has one of the rights. */
  private Node node(User u, Req r, List<String> anyRight) {
    int mount = r.num("mount_id", 0);
    Node n = mount == 0 ? chatNode(u, r) : r.str("fullpath").isEmpty() || r.str("fullpath").equals("null")
        ? s.byHash(r.str("hash")) : s.find(mount, Store.norm(r.str("fullpath")));
    if (n == null || n.deleted || n.mountId != mount) throw gone();
    if (mount != 0 && s.rights(u, s.libFor(u, mount), n.path).stream().noneMatch(anyRight::contains)) {
      throw Store.forbidden("no permission: " + String.join("/", anyRight));
    }
    return n;
  }

  /** A chat attachment: by dialog and path, or by hash or filehash in any dialog of the user. */
  private Node chatNode(User u, Req r) {
    String path = Store.norm(r.str("fullpath"));
    String hash = r.str("hash").isEmpty() ? r.str("filehash") : r.str("hash");
    return Store.first(s.st.nodes, n -> !n.deleted && n.mountId == 0 && n.dialogId != null && s.dialog(n.dialogId) != null
        && Store.md(s.dialog(n.dialogId), u.id) != null
        && ((n.dialogId.equals(r.str("dialog_id")) && n.path.equals(path))
        || (!hash.isEmpty() && (n.hash.equals(hash) || (n.current() != null && hash.equals(n.current().filehash))))));
  }

  private static Version version(Node n, String hid) {
    Version v = Store.first(n.versions, x -> x.hid.equals(hid));
    return v == null ? n.current() : v;
  }

  private List<String> rightsOf(User u, Node n) {
    if (n.mountId == 0) return List.of("file_read", "file_preview", "file_write");
    Lib l = s.libByMount(n.mountId);
    return l == null || s.libRole(l, u.id) == null ? List.of() : s.rights(u, l, n.path);
  }

  /** List entries of the live nodes the user may read or preview. */
  private List<Object> items(User u, List<Node> nodes) {
    List<Object> out = new ArrayList<>();
    for (Node n : nodes) {
      List<String> rights = n == null || n.deleted ? List.of() : rightsOf(u, n);
      if (rights.stream().anyMatch(READ::contains)) out.add(s.item(n, u, rights));
    }
    return out;
  }

  private List<String> paths(Req r) {
    return java.util.Arrays.stream(r.need("fullpaths").split("\\|")).map(Store::norm).filter(p -> !p.isEmpty())
        .collect(Collectors.toList());
  }

  private Map<String, Object> transJson(Node n) {
    Version v = n.current();
    return Model.map("status", 1, "percent", 100, "id", n.hash, "server", "",
        "url", v == null ? "" : s.downloadUrl(v.filehash, Store.name(n.path)));
  }

  // --- listing and info

  private Object ls(Req r) {
    User u = s.auth(r);
    int mount = r.num("mount_id", 0);
    String path = Store.norm(r.str("fullpath"));
    List<String> here = READ;
    List<Node> kids;
    if (mount == 0 && !r.str("dialog_id").isEmpty()) {
      kids = s.children(0, s.dialogFor(u, r.str("dialog_id")).id, path);
    } else {
      Lib l = s.libFor(u, mount);
      Node folder = s.find(mount, path);
      if (!path.isEmpty() && (folder == null || !folder.dir)) throw new ApiError(404, 40402, "folder not found");
      here = s.rights(u, l, path);
      if (!here.contains("file_upload") && here.stream().noneMatch(READ::contains)) throw Store.forbidden("no permission: file_read");
      kids = s.children(mount, null, path);
    }
    List<Object> items = kids.stream().map(n -> (Object) s.item(n, u, rightsOf(u, n))).collect(Collectors.toList());
    Map<String, Object> out = OrgApi.page(items, r.num("start", 0), r.num("size", -1));
    out.putAll(Model.map("permisson", here, "fullpath", path, "hide", 0, "collection_type", ""));
    return out;
  }

  private Object info(Req r) {
    User u = s.auth(r);
    Node n = node(u, r, List.of("file_read", "file_preview", "file_upload"));
    Version v = version(n, r.str("hid"));
    Map<String, Object> out = s.item(n, u, rightsOf(u, n));
    String url = v == null || n.dir ? "" : s.downloadUrl(v.filehash, Store.name(n.path));
    if (!url.isEmpty()) out.putAll(Model.map("filehash", v.filehash, "filesize", v.filesize, "hid", v.hid, "version", v.version));
    out.putAll(Model.map("uri", url, "preview", url, "uris", url.isEmpty() ? List.of() : List.of(url), "favorite", out.get("favorites")));
    return out;
  }

  // --- writing

  /**
   * create_folder makes the folder at once. create_file stores the file at once when its bytes
   * are already here (state 1); otherwise it opens an upload session (state 0) whose address,
   * on this server, is the "uploads" entry.
   */
  private Object create(Req r, boolean folder) {
    User u = s.auth(r);
    int mount = r.num("mount_id", 0);
    String path = Store.norm(r.need("fullpath"));
    if (path.isEmpty()) throw new ApiError(400, 40001, "missing parameter: fullpath");
    String dialogId = mount == 0 ? s.dialogFor(u, r.need("dialog_id")).id : null;
    Node existing = s.find(mount, dialogId, path);
    if (mount != 0) {
      List<String> rights = s.rights(u, s.libFor(u, mount), Store.parent(path));
      if (!rights.contains("file_write") && !(rights.contains("file_upload") && (folder || existing == null))) {
        throw Store.forbidden("no permission: " + (existing == null ? "file_upload" : "file_write"));
      }
    }
    if (folder) {
      Node n = mount != 0 ? s.ensureFolder(mount, path, u) : existing;
      if (n == null) s.addVersion(n = s.newNode(0, dialogId, path, true, u, 0), "", 0, u, "create");
      return Model.map("state", 1, "hash", n.hash, "version", n.current().version, "filesize", 0, "fullpath", n.path);
    }
    String filehash = r.str("filehash");
    long size = r.lng("filesize", -1);
    if (s.hasBlob(filehash) && (size < 0 || size == s.blobSize(filehash))) {
      Node n = s.putFile(mount, dialogId, path, filehash, s.blobSize(filehash), u, r.lng("create_dateline", 0));
      return Model.map("state", 1, "hash", n.hash, "version", n.current().version, "filesize", n.current().filesize,
          "fullpath", n.path, "uploads", List.of());
    }
    Upload up = Blobs.session(s, u, mount, dialogId, path, filehash, existing);
    up.createDateline = r.lng("create_dateline", 0);
    return Model.map("state", 0, "hash", up.nodeHash, "version", existing == null ? 0 : existing.versions.size(),
        "filesize", Math.max(size, 0), "fullpath", path, "session", up.session,
        "uploads", List.of(s.serverEntry("upload/" + up.session)));
  }

  private void rewritePaths(Node root, String newPath) {
    String old = root.path;
    for (Node x : s.subtree(root)) x.path = newPath + x.path.substring(old.length());
    for (PathPerm p : s.st.pathPerms) {
      if (p.mountId == root.mountId && Store.under(p.path, old)) p.path = newPath + p.path.substring(old.length());
    }
  }

  private void checkLock(User u, Node n) {
    Node locked = Store.first(s.subtree(n), x -> x.lock > 0 && x.lockMemberId != u.id);
    if (locked != null) throw new ApiError(403, 40302, "locked by another member: " + locked.path);
  }

  private Object rename(Req r) {
    User u = s.auth(r);
    Node n = node(u, r, List.of("file_write"));
    String nm = Store.norm(r.need("newname"));
    if (nm.isEmpty() || nm.contains("/")) throw new ApiError(400, 40006, "bad name");
    checkLock(u, n);
    String target = (Store.parent(n.path).isEmpty() ? "" : Store.parent(n.path) + "/") + nm;
    if (!target.equals(n.path) && s.find(n.mountId, n.dialogId, target) != null) throw new ApiError(409, 40901, "a file has that name");
    rewritePaths(n, target);
    Version v = n.current();
    return Model.map("state", 1, "hash", n.hash, "version", v == null ? 0 : v.version, "filesize", v == null ? 0 : v.filesize,
        "fullpath", n.path);
  }

  /** Moves the nodes to the recycle bin; each deleted path keeps its own delete id. */
  private Object delete(Req r) {
    User u = s.auth(r);
    Lib l = s.libFor(u, r.num("mount_id", 0));
    for (String p : paths(r)) {
      Node n = s.find(l.mountId, p);
      if (n == null) throw gone();
      s.require(u, l, p, "file_delete");
      checkLock(u, n);
      String id = Store.randomHex(8);
      for (Node x : s.subtree(n)) {
        x.deleted = true;
        x.deleteId = id;
        x.deleteRoot = x == n;
        x.deletedAt = Store.now();
        x.deletedBy = u.id;
      }
    }
    return Model.map();
  }

  private Object copyOrMove(Req r, boolean move) {
    User u = s.auth(r);
    Lib from = s.libFor(u, r.num("mount_id", 0));
    Lib to = s.libFor(u, r.num("target_mount_id", from.mountId));
    String target = Store.norm(r.str("target_fullpath"));
    Node folder = s.find(to.mountId, target);
    if (!target.isEmpty() && (folder == null || !folder.dir)) throw new ApiError(404, 40402, "target folder not found");
    s.require(u, to, target, "file_upload");
    List<Object> done = new ArrayList<>();
    for (String p : paths(r)) {
      Node n = s.find(from.mountId, p);
      if (n == null) throw gone();
      s.require(u, from, p, move ? "file_delete" : "file_read");
      if (from == to && Store.under(target, n.path)) throw new ApiError(400, 40007, "cannot put a folder inside itself");
      String dest = (target.isEmpty() ? "" : target + "/") + Store.name(n.path);
      if (move && from == to && dest.equals(n.path)) continue;
      done.add(dest = s.freePath(to.mountId, dest));
      if (move) {
        checkLock(u, n);
        List<Node> tree = s.subtree(n);
        rewritePaths(n, dest);
        for (Node x : tree) x.mountId = to.mountId;
      } else {
        copyTree(n, to, dest, u);
      }
    }
    return Model.map("list", done);
  }

  /** Copies the node and everything under it to dest in the library to. */
  private void copyTree(Node n, Lib to, String dest, User u) {
    for (Node x : s.subtree(n)) {
      String np = dest + x.path.substring(n.path.length());
      if (x.dir) s.ensureFolder(to.mountId, np, u);
      else s.putFile(to.mountId, null, np, x.current().filehash, x.current().filesize, u, 0);
    }
  }

  private Object lock(Req r) {
    User u = s.auth(r);
    Node n = node(u, r, List.of("file_write"));
    if (n.lock > 0 && n.lockMemberId != u.id) {
      try {
        s.requireLibAdmin(u, s.libByMount(n.mountId));
      } catch (ApiError notAdmin) {
        throw new ApiError(403, 40302, "locked by another member");
      }
    }
    boolean want = !"unlock".equals(r.str("lock"));
    n.lock = want ? 1 : 0;
    n.lockMemberId = want ? u.id : 0;
    return Model.map("lock", want ? 2 : 0);
  }

  /** Saves a chat attachment (or a library file or folder) into a library folder; "filename" carries the hid. */
  private Object save(Req r) {
    User u = s.auth(r);
    Lib to = s.libFor(u, r.num("target_mount_id", 0));
    String target = Store.norm(r.str("target_fullpath"));
    s.require(u, to, target, "file_upload");
    Node src = r.num("mount_id", 0) == 0 ? chatNode(u, r) : node(u, r, List.of("file_read"));
    if (src != null && src.dir) {
      // a folder: its subtree copied into the target, as copyOrMove copies
      String dest = s.freePath(to.mountId, (target.isEmpty() ? "" : target + "/") + Store.name(src.path));
      copyTree(src, to, dest, u);
      Node n = s.find(to.mountId, dest);
      return s.item(n, u, s.rights(u, to, n.path));
    }
    Version v = src == null ? null : version(src, r.str("filename"));
    String filehash = v == null ? r.str("filehash") : v.filehash;
    String name = Store.name(src == null ? Store.norm(r.str("fullpath")) : src.path);
    if (!s.hasBlob(filehash) || name.isEmpty()) throw gone();
    Node n = s.putFile(to.mountId, null, s.freePath(to.mountId, (target.isEmpty() ? "" : target + "/") + name),
        filehash, s.blobSize(filehash), u, 0);
    return s.item(n, u, s.rights(u, to, n.path));
  }

  // --- finding and opening

  private Object lastVisit(Req r) {
    User u = s.auth(r);
    Set<String> seen = new LinkedHashSet<>();
    Store.where(s.st.visits, v -> v.memberId == u.id).stream().sorted(Comparator.comparingLong((Visit v) -> v.dateline).reversed())
        .forEach(v -> seen.add(v.nodeHash));
    List<Object> list = items(u, seen.stream().map(s::byHash).collect(Collectors.toList()));
    return Model.map("count", list.size(), "list", list);
  }

  private void visit(User u, Node n) {
    Visit v = new Visit();
    v.memberId = u.id;
    v.nodeHash = n.hash;
    v.dateline = Store.now();
    s.st.visits.add(v);
    if (s.st.visits.size() > 2000) s.st.visits.remove(0);
  }

  private Object search(Req r) {
    User u = s.auth(r);
    String k = r.str("keyword").toLowerCase(Locale.ROOT);
    int mount = r.num("mount_id", 0);
    List<Object> list = items(u, Store.where(s.st.nodes, n -> !n.deleted && n.mountId != 0 && !n.path.isEmpty()
        && (mount <= 0 || n.mountId == mount) && Store.name(n.path).toLowerCase(Locale.ROOT).contains(k)));
    return Model.map("count", list.size(), "list", list);
  }

  /** The address of bytes by their filehash, for a user who may read some file holding them. */
  private Object urlByFilehash(Req r) {
    User u = s.auth(r);
    String fh = r.need("filehash");
    int mount = r.num("mount_id", 0);
    if (mount != 0) s.libFor(u, mount);
    Node found = Store.first(s.st.nodes, n -> !n.deleted && n.mountId == mount && n.versions.stream().anyMatch(v -> fh.equals(v.filehash))
        && rightsOf(u, n).stream().anyMatch(READ::contains)
        && (mount != 0 || (s.dialog(n.dialogId) != null && Store.md(s.dialog(n.dialogId), u.id) != null)));
    boolean inChat = mount == 0 && s.st.msgs.stream().anyMatch(m -> m.file.contains(fh)
        && s.dialog(m.dialogId) != null && Store.md(s.dialog(m.dialogId), u.id) != null);
    if ((found == null && !inChat) || !s.hasBlob(fh)) throw gone();
    if (found != null && r.num("open", 0) == 1) visit(u, found);
    String url = s.downloadUrl(fh, found == null ? fh : Store.name(found.path));
    return Model.map("uris", List.of(url), "urls", List.of(url));
  }

  // --- links and remarks

  private Object createLink(Req r) {
    User u = s.auth(r);
    Node n = node(u, r, List.of("file_link"));
    Link k = new Link();
    k.code = Store.randomHex(6);
    k.mountId = n.mountId;
    k.nodeHash = n.hash;
    k.memberId = u.id;
    k.startline = r.lng("startline", 0);
    k.deadline = r.lng("deadline", 0);
    k.auth = r.str("auth");
    k.password = r.str("password");
    k.scope = r.str("scope");
    k.accessLimit = r.num("access_limit", -1);
    k.created = Store.now();
    s.st.links.add(k);
    return Model.map("link", s.base() + "/link/" + k.code, "code", k.code, "deadline", k.deadline);
  }

  /** A remark; each library member named after an "@" gets a notice and a "remind" chat message. */
  private Object addRemark(Req r) {
    User u = s.auth(r);
    return remark(u, node(u, r, DISCUSS), r.need("message"));
  }

  /** A reply to a notice about a file: a remark on that file (its "@" names told as any remark's); the notice handled. */
  private Object replyNotice(Req r) {
    User u = s.auth(r);
    Notice no = s.ownNotice(u, r.num("id", 0));
    Node n = no.fullpath.isEmpty() ? null : s.find(no.mountId, no.fullpath);
    if (n == null) throw Store.notFound("file of the notice");
    if (s.rights(u, s.libFor(u, n.mountId), n.path).stream().noneMatch(DISCUSS::contains)) throw Store.forbidden("no permission: file_discuss");
    no.state = 1;
    return remark(u, n, r.need("content"));
  }

  private Object remark(User u, Node n, String message) {
    Remark rm = new Remark();
    rm.nodeHash = n.hash;
    rm.memberId = u.id;
    rm.memberName = u.name;
    rm.message = message;
    rm.datelinems = System.currentTimeMillis();
    s.st.remarks.add(rm);
    Version v = n.current();
    String file = Req.GSON.toJson(List.of(Model.map("mount_id", n.mountId, "hash", n.hash, "filename", Store.name(n.path),
        "filehash", v == null ? "" : v.filehash, "hid", v == null ? "" : v.hid, "filesize", v == null ? 0 : v.filesize,
        "dir", n.dir ? 1 : 0, "fullpath", n.path)));
    for (User x : mentioned(rm.message, s.libByMount(n.mountId))) {
      if (x.id == u.id) continue;
      s.notice(x.id, u.name + " mentioned you on " + Store.name(n.path) + ": " + rm.message, n, u);
      Dialog d = s.dialog("remind:" + x.id);
      if (d != null) {
        s.chat.push(d, s.addMessage(d, u, "remind", rm.message, file, "[\"file_read\",\"file_preview\"]",
            Req.GSON.toJson(Model.map("title", Store.name(n.path), "sender_name", u.name)), ""), null);
      }
    }
    return Model.map("member_id", u.id, "message", rm.message, "datelinems", rm.datelinems, "member_name", u.name);
  }

  /**
   * Members named after an "@" by name (longest first), account or id, among those who see the library;
   * "[@ id=all]" names them all.
   */
  private List<User> mentioned(String message, Lib l) {
    List<User> out = new ArrayList<>();
    if (l == null) return out;
    List<User> members = s.libMemberIds(l).stream().map(s::user).filter(x -> x != null)
        .sorted(Comparator.comparingInt((User x) -> -x.name.length())).collect(Collectors.toList());
    if (message.contains("[@ id=all]")) return members;
    for (int i = message.indexOf('@'); i >= 0; i = message.indexOf('@', i + 1)) {
      String rest = message.substring(i + 1) + " ";
      User x = Store.first(members, m -> rest.startsWith(m.name) || rest.startsWith(m.account + " ") || rest.startsWith(m.id + " "));
      if (x != null && !out.contains(x)) out.add(x);
    }
    return out;
  }

  // --- recycle bin

  private Object recycle(Req r) {
    User u = s.auth(r);
    Lib l = s.libFor(u, r.num("mount_id", 0));
    String folder = Store.norm(r.str("fullpath"));
    s.require(u, l, folder, "file_recycle");
    List<Object> list = new ArrayList<>();
    for (Node n : Store.where(s.st.nodes, n -> n.deleted && n.deleteRoot && n.mountId == l.mountId && Store.under(n.path, folder))) {
      Map<String, Object> it = s.item(n, u, s.rights(u, l, n.path));
      User by = s.user(n.deletedBy);
      it.putAll(Model.map("delete_dateline", n.deletedAt, "last_dateline", n.deletedAt, "delete_member_name", by == null ? "" : by.name));
      list.add(it);
    }
    return Model.map("count", list.size(), "list", list);
  }

  /** Recovers (under a free name when the path is taken again) or removes for good the latest deletion of each path. */
  private Object recycled(Req r, boolean recover) {
    User u = s.auth(r);
    Lib l = s.libFor(u, r.num("mount_id", 0));
    for (String p : paths(r)) {
      Node root = Store.where(s.st.nodes, n -> n.deleted && n.deleteRoot && n.mountId == l.mountId && n.path.equals(p)).stream()
          .max(Comparator.comparingLong(n -> n.deletedAt)).orElseThrow(() -> new ApiError(404, 40402, "not in the recycle bin: " + p));
      s.require(u, l, p, recover ? "file_recycle" : "file_delete");
      String id = root.deleteId;
      if (!recover) {
        List<Node> gone = Store.where(s.st.nodes, x -> id.equals(x.deleteId));
        s.st.nodes.removeAll(gone);
        s.st.favFiles.removeIf(f -> gone.stream().anyMatch(x -> x.hash.equals(f.nodeHash)));
        continue;
      }
      String dest = s.freePath(l.mountId, p);
      s.ensureFolder(l.mountId, Store.parent(dest), u);
      for (Node x : Store.where(s.st.nodes, x -> id.equals(x.deleteId))) {
        x.deleted = x.deleteRoot = false;
        x.deleteId = null;
        x.path = dest + x.path.substring(p.length());
      }
    }
    return Model.map();
  }

  // --- path rights and favourites

  /** permission is a JSON object {"<member or department id>": ["file_read", ...]}; an empty list removes the entry. */
  private Object setPermission(Req r) {
    User u = s.auth(r);
    Lib l = s.libFor(u, r.num("mount_id", 0));
    s.requireLibAdmin(u, l);
    String path = Store.norm(r.str("fullpath"));
    boolean group = r.num("is_group", 0) == 1;
    JsonElement el = new JsonParser().parse(r.need("permission"));
    if (!el.isJsonObject()) throw new ApiError(400, 40008, "permission must be a JSON object of id -> rights");
    for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
      int id = (int) Double.parseDouble(e.getKey());
      s.st.pathPerms.removeIf(p -> p.mountId == l.mountId && p.path.equals(path) && p.group == group && p.id == id);
      if (!e.getValue().isJsonArray() || e.getValue().getAsJsonArray().size() == 0) continue;
      PathPerm pp = new PathPerm();
      pp.mountId = l.mountId;
      pp.path = path;
      pp.group = group;
      pp.id = id;
      e.getValue().getAsJsonArray().forEach(x -> pp.permissions.add(x.getAsString()));
      s.st.pathPerms.add(pp);
    }
    return Model.map();
  }

  /** The library's members, or its departments, each with its rights on the path: the explicit ones, else its role's. */
  private Object pathRights(Req r, boolean groups) {
    Lib l = s.libFor(s.auth(r), r.num("mount_id", 0));
    String path = Store.norm(r.str("fullpath"));
    List<Object> list = new ArrayList<>();
    if (groups) {
      for (LibGroup lg : l.groups) {
        Group g = s.group(lg.groupId);
        Set<String> file = s.pathRights(l, path, p -> p.group && p.id == lg.groupId);
        list.add(Model.map("group_id", lg.groupId, "group_name", g == null ? "" : g.name,
            "permissions", file != null ? file : fileRights(s.role(lg.roleId).permissions)));
      }
    } else {
      for (int id : s.libMemberIds(l)) {
        User x = s.user(id);
        if (x != null) list.add(Model.map("member_id", id, "member_name", x.name, "member_email", x.email,
            "permissions", fileRights(s.rights(x, l, path))));
      }
    }
    return Model.map("count", list.size(), "list", list);
  }

  private static List<String> fileRights(Collection<String> rights) {
    return rights.stream().filter(x -> x.startsWith("file_")).collect(Collectors.toList());
  }

  private Object favFile(Req r, boolean add) {
    User u = s.auth(r);
    Node n = node(u, r, READ);
    int fav = r.num("fav_id", 0);
    // fav_id -1: the member's starred files, no label of its own.
    if (fav != -1 && Store.first(s.st.labels, l -> l.id == fav && l.memberId == u.id) == null) throw Store.notFound("label");
    s.st.favFiles.removeIf(f -> f.memberId == u.id && f.favId == fav && f.nodeHash.equals(n.hash));
    if (add) {
      FavFile f = new FavFile();
      f.memberId = u.id;
      f.favId = fav;
      f.nodeHash = n.hash;
      f.dateline = Store.now();
      s.st.favFiles.add(f);
    }
    return Model.map();
  }
}
