/*
 * Replacement server standing in for the product's cloud-drive server (stubs/server).
 * Store: the state (seeded once from seed.json, then kept in <data>/state.json), the blob folder,
 * token checks, rights, and the file-tree and dialog helpers the REST and chat handlers share.
 */
package com.velvovik.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.velvovik.server.Model.*;
import com.velvovik.server.Req.ApiError;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Store {
  private static final Pattern SAFE_HASH = Pattern.compile("[A-Za-z0-9_\\-]{1,128}");
  private static final SecureRandom RANDOM = new SecureRandom();

  final int port;
  final Path dataDir;
  final Path blobDir;
  State st;
  ChatServer chat;
  long ttlOverride;
  private volatile boolean dirty;

  Store(int port, Path dataDir) throws IOException {
    this.port = port;
    this.dataDir = dataDir;
    this.blobDir = dataDir.resolve("blobs");
    Files.createDirectories(blobDir);
    Path file = dataDir.resolve("state.json");
    if (Files.exists(file)) {
      st = Req.GSON.fromJson(Files.readString(file), State.class);
    } else {
      st = new State();
      seed();
      save();
    }
  }

  // --- small helpers

  static <T> T first(Collection<T> c, Predicate<? super T> p) {
    for (T t : c) if (p.test(t)) return t;
    return null;
  }

  static <T> List<T> where(Collection<T> c, Predicate<? super T> p) {
    return c.stream().filter(p).collect(Collectors.toList());
  }

  static ApiError notFound(String what) {
    return new ApiError(404, 40401, "no such " + what);
  }

  static ApiError forbidden(String why) {
    return new ApiError(403, 40301, why);
  }

  static long now() {
    return System.currentTimeMillis() / 1000;
  }

  static String randomHex(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  static String sha1(byte[] data) {
    return digest("SHA-1", data);
  }

  /** Lower-case hex MD5 of the text's UTF-8 bytes (the app's TextFormatter.encode). */
  static String md5(String s) {
    return digest("MD5", s.getBytes(StandardCharsets.UTF_8));
  }

  private static String digest(String algorithm, byte[] data) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte x : MessageDigest.getInstance(algorithm).digest(data)) sb.append(String.format("%02x", x));
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static String enc(String s) {
    return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  static String b64(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  /** Access-token lifetime in seconds: the seed's, unless -Ddrive.tokenTtl says otherwise for this run. */
  long tokenTtl() {
    return ttlOverride > 0 ? ttlOverride : st.tokenTtl;
  }

  String host() {
    return "127.0.0.1:" + port;
  }

  String base() {
    return "http://" + host();
  }

  /** One server entry as ServerAddress.fromJson reads it: every one is this server. */
  Map<String, Object> serverEntry(String path) {
    return Model.map("hostname", "127.0.0.1", "hostname-in", "127.0.0.1", "port", String.valueOf(port),
        "https", "", "path", path, "sign", st.previewSecret);
  }

  // --- persistence and seed

  void touch() {
    dirty = true;
  }

  synchronized void saveIfDirty() {
    if (dirty) save();
  }

  synchronized void save() {
    try {
      Path tmp = dataDir.resolve("state.json.tmp");
      Files.writeString(tmp, Req.GSON.toJson(st));
      Files.move(tmp, dataDir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      dirty = false;
    } catch (IOException e) {
      System.err.println("state not saved: " + e);
    }
  }

  private void seed() throws IOException {
    Seed seed = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        .fromJson(new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8), Seed.class);
    st.clientId = seed.clientId;
    st.clientSecret = seed.clientSecret;
    st.previewSecret = seed.previewSecret;
    st.tokenTtl = seed.tokenTtl;
    st.urlKey = randomHex(16);
    st.roles.addAll(seed.roles);
    st.client = seed.clientRelease;
    st.client.filehash = putBlob(st.client.content.getBytes(StandardCharsets.UTF_8), null);
    st.client.content = null;
    Map<String, User> users = new HashMap<>();
    for (User u : seed.users) {
      users.put(u.account, newUser(u.account, u.email, u.name, u.password, u.phone));
      users.get(u.account).editPassword = u.editPassword;
    }
    for (SeedEnt se : seed.enterprises) {
      Ent e = new Ent();
      e.id = st.nextId++;
      e.name = se.name;
      e.created = now();
      e.superMemberId = users.get(se.superAdmin).id;
      st.ents.add(e);
      Dialog ed = newDialog("ent:" + e.id, e.name, "ent", String.valueOf(e.superMemberId), e.id);
      // the notice dialog: its creator is the enterprise (the app reads it as the ent_id)
      Dialog nd = newDialog("notice:" + e.id, "Announcements", "notice", String.valueOf(e.id), e.id);
      for (String a : se.members) {
        EntMember m = addEntMember(e, users.get(a).id);
        m.admin = m.manageMember = m.publishNotice = se.admins.contains(a);
        ed.members.add(memberDialog(m.memberId));
        nd.members.add(memberDialog(m.memberId));
      }
      addMessage(nd, users.get(se.superAdmin), "notice", "Welcome to " + e.name + ".", null, null,
          Req.GSON.toJson(Model.map("title", "Welcome", "state", "0")), "");
      Map<String, Group> groups = new HashMap<>();
      for (SeedDept d : se.departments) {
        Group g = newGroup(e, d.name, d.parent == null ? 0 : groups.get(d.parent).id);
        d.members.forEach(a -> g.memberIds.add(users.get(a).id));
        groups.put(d.key, g);
      }
      for (SeedLib sl : se.libraries) {
        User owner = users.get(sl.owner);
        Lib lib = newLib(sl.name, e.id, 0, owner);
        lib.description = sl.description;
        lib.logo = sl.logo;
        sl.members.forEach((a, role) -> setLibMember(lib, users.get(a).id, role));
        sl.departments.forEach((k, role) -> setLibGroup(lib, groups.get(k).id, role));
        syncGroupDialog("org:" + lib.orgId, libMemberIds(lib));
        sl.folders.forEach(f -> ensureFolder(lib.mountId, norm(f), owner));
        for (Map.Entry<String, String> f : sl.files.entrySet()) {
          byte[] bytes = f.getValue().getBytes(StandardCharsets.UTF_8);
          putFile(lib.mountId, null, norm(f.getKey()), putBlob(bytes, null), bytes.length, owner, 0);
        }
      }
    }
  }

  /** A new account with its personal library, default labels, and system and reminder dialogs. */
  User newUser(String account, String email, String name, String password, String phone) {
    User u = new User();
    u.id = 1 + st.users.stream().mapToInt(x -> x.id).max().orElse(0);
    u.account = account;
    u.email = email;
    u.name = name;
    u.password = password;
    u.phone = phone == null ? "" : phone;
    u.created = now();
    st.users.add(u);
    String[][] labels = {{"Important", "Red"}, {"Later", "Yellow"}, {"Done", "Green"}};
    for (String[] d : labels) newLabel(u, 1, d[0], d[1]);
    newDialog("sys:" + u.id, "System", "sys", "0", 0).members.add(memberDialog(u.id));
    newDialog("remind:" + u.id, "Reminders", "remind", "0", 0).members.add(memberDialog(u.id));
    newLib(u.name + " - personal", 0, 20, u).logo = "green";
    return u;
  }

  Label newLabel(User u, int type, String name, String color) {
    Label l = new Label();
    l.id = st.nextId++;
    l.memberId = u.id;
    l.type = type;
    l.name = name;
    l.color = color;
    st.labels.add(l);
    return l;
  }

  EntMember addEntMember(Ent e, int memberId) {
    EntMember m = new EntMember();
    m.memberId = memberId;
    m.addtime = now();
    e.members.add(m);
    return m;
  }

  Group newGroup(Ent e, String name, int parentId) {
    Group g = new Group();
    g.id = st.nextId++;
    g.entId = e.id;
    g.name = name;
    g.parentId = parentId;
    st.groups.add(g);
    return g;
  }

  /** A new library, its owner as administrator, and (for enterprise ones) its group dialog. */
  Lib newLib(String name, int entId, int orgType, User owner) {
    Lib lib = new Lib();
    lib.orgId = st.nextId++;
    lib.mountId = st.nextId++;
    lib.entId = entId;
    lib.name = name;
    lib.orgType = orgType;
    lib.ownerId = owner.id;
    lib.created = now();
    setLibMember(lib, owner.id, 1);
    st.libs.add(lib);
    if (orgType != 20) newDialog("org:" + lib.orgId, name, "org", String.valueOf(owner.id), entId).members.add(memberDialog(owner.id));
    return lib;
  }

  LibMember setLibMember(Lib lib, int memberId, int roleId) {
    LibMember m = first(lib.members, x -> x.memberId == memberId);
    if (m == null) {
      m = new LibMember();
      m.memberId = memberId;
      m.addtime = now();
      lib.members.add(m);
    }
    m.roleId = roleId;
    return m;
  }

  LibGroup setLibGroup(Lib lib, int groupId, int roleId) {
    LibGroup g = first(lib.groups, x -> x.groupId == groupId);
    if (g == null) {
      g = new LibGroup();
      g.groupId = groupId;
      g.addtime = now();
      lib.groups.add(g);
    }
    g.roleId = roleId;
    return g;
  }

  // --- accounts and tokens

  User user(int id) {
    return first(st.users, u -> u.id == id);
  }

  /** By account, e-mail or phone; a "domain\\user" or "domain/user" login is taken by its user part. */
  User userByLogin(String login) {
    if (login == null) return null;
    String l = login.trim().substring(Math.max(login.trim().lastIndexOf('\\'), login.trim().lastIndexOf('/')) + 1);
    return first(st.users, u -> u.account.equalsIgnoreCase(l) || u.email.equalsIgnoreCase(l) || (!u.phone.isEmpty() && u.phone.equals(l)));
  }

  /** Compares dotted versions part by part, by each part's leading number ("1.10" is newer than "1.9"; missing is 0). */
  static int compareVersions(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int d = Integer.compare(versionPart(x, i), versionPart(y, i));
      if (d != 0) return d;
    }
    return 0;
  }

  private static int versionPart(String[] parts, int i) {
    String n = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
    return n.isEmpty() ? 0 : Integer.parseInt(n);
  }

  /** The password as the app may send it: plain, or Base64 of its bytes (encodePassword). */
  static boolean passwordMatches(User u, String sent) {
    return sent != null && (sent.equals(u.password) || sent.equals(b64(u.password)));
  }

  Token token(String access) {
    return first(st.tokens, t -> t.access.equals(access));
  }

  /** The account behind the request's token; 401 when missing, unknown, revoked or expired. */
  User auth(Req r) {
    return auth(r.str("token"));
  }

  User auth(String access) {
    Token t = access == null || access.isEmpty() ? null : token(access);
    if (t == null || t.revoked || user(t.memberId) == null) throw new ApiError(401, 40102, "invalid token");
    if (t.expiresAt < System.currentTimeMillis()) throw new ApiError(401, 40101, "token expired");
    Device d = device(t.deviceId);
    if (d != null && d.state == 0) throw new ApiError(401, 40310, "this device is disabled");
    if (d != null) d.lastActivity = now();
    return user(t.memberId);
  }

  Device device(int id) {
    return first(st.devices, d -> d.id == id);
  }

  List<Device> devices(int memberId) {
    return where(st.devices, d -> d.memberId == memberId);
  }

  void revokeDevice(Device d) {
    for (Token t : st.tokens) if (t.deviceId == d.id) t.revoked = true;
  }

  // --- enterprises and rights

  Ent ent(int id) {
    return first(st.ents, e -> e.id == id);
  }

  EntMember entMember(Ent e, int memberId) {
    return e == null ? null : first(e.members, m -> m.memberId == memberId);
  }

  /** The enterprise, when the user belongs to it; 403/404 otherwise. */
  Ent entOf(User u, int entId) {
    Ent e = ent(entId);
    if (e == null) throw notFound("enterprise");
    if (entMember(e, u.id) == null) throw forbidden("not a member of this enterprise");
    return e;
  }

  boolean entAdmin(Ent e, int memberId) {
    EntMember m = entMember(e, memberId);
    return m != null && (m.admin || e.superMemberId == memberId);
  }

  Group group(int id) {
    return first(st.groups, g -> g.id == id);
  }

  /** The departments a member is in, with their parents. */
  Set<Integer> groupsOf(int memberId) {
    Set<Integer> out = new LinkedHashSet<>();
    for (Group g : st.groups) {
      if (!g.memberIds.contains(memberId)) continue;
      for (Group p = g; p != null && out.add(p.id); p = group(p.parentId)) {
        // up to the top department
      }
    }
    return out;
  }

  /** The members of a department and of those under it. */
  Set<Integer> groupMembers(Group g) {
    Set<Integer> out = new LinkedHashSet<>(g.memberIds);
    for (Group c : st.groups) if (c.parentId == g.id) out.addAll(groupMembers(c));
    return out;
  }

  Role role(int id) {
    return first(st.roles, r -> r.id == id);
  }

  Lib libByMount(int mountId) {
    return first(st.libs, l -> l.mountId == mountId);
  }

  /** The member's role in the library: owner 1, direct membership, else the best department role. */
  Integer libRole(Lib lib, int memberId) {
    if (lib.ownerId == memberId) return 1;
    LibMember m = first(lib.members, x -> x.memberId == memberId);
    if (m != null) return m.state == 1 ? m.roleId : null;
    Set<Integer> mine = groupsOf(memberId);
    return lib.groups.stream().filter(g -> mine.contains(g.groupId)).map(g -> g.roleId).min(Integer::compare).orElse(null);
  }

  Set<Integer> libMemberIds(Lib lib) {
    Set<Integer> ids = new LinkedHashSet<>();
    ids.add(lib.ownerId);
    for (LibMember m : lib.members) if (m.state == 1) ids.add(m.memberId);
    for (LibGroup g : lib.groups) if (group(g.groupId) != null) ids.addAll(groupMembers(group(g.groupId)));
    return ids;
  }

  /** The library behind a mount, when the user may see it; 403/404 otherwise. */
  Lib libFor(User u, int mountId) {
    Lib lib = libByMount(mountId);
    if (lib == null) throw notFound("library");
    if (libRole(lib, u.id) == null) throw forbidden("not a member of this library");
    return lib;
  }

  Lib libForOrg(User u, int orgId) {
    Lib lib = first(st.libs, l -> l.orgId == orgId);
    if (lib == null) throw notFound("library");
    if (libRole(lib, u.id) == null && !entAdmin(ent(lib.entId), u.id)) throw forbidden("not a member of this library");
    return lib;
  }

  /** The rights on a path: the role's, with the deepest explicit path rights replacing its file rights. */
  List<String> rights(User u, Lib lib, String path) {
    List<String> out = new ArrayList<>();
    if (entAdmin(ent(lib.entId), u.id)) out.addAll(List.of("ent_group", "ent_org", "ent_member"));
    Integer rid = libRole(lib, u.id);
    Role role = rid == null ? null : role(rid);
    if (role == null) return out;
    Set<Integer> mine = groupsOf(u.id);
    Set<String> file = role.orgAdmin ? null : pathRights(lib, path, x -> x.group ? mine.contains(x.id) : x.id == u.id);
    for (String s : role.permissions) if (file == null || !s.startsWith("file_")) out.add(s);
    if (file != null) out.addAll(file);
    return out;
  }

  /** The explicit rights of whose on the path, from the deepest folder up that has any; null when none. */
  Set<String> pathRights(Lib lib, String path, Predicate<PathPerm> whose) {
    Set<String> file = null;
    for (String p = path; file == null; p = parent(p)) {
      String at = p;
      for (PathPerm pp : where(st.pathPerms, x -> x.mountId == lib.mountId && x.path.equals(at) && whose.test(x))) {
        if (file == null) file = new LinkedHashSet<>();
        file.addAll(pp.permissions);
      }
      if (p.isEmpty()) break;
    }
    return file;
  }

  void require(User u, Lib lib, String path, String right) {
    if (!rights(u, lib, path).contains(right)) throw forbidden("no permission: " + right);
  }

  void requireLibAdmin(User u, Lib lib) {
    Integer rid = libRole(lib, u.id);
    if (!(rid != null && role(rid) != null && role(rid).orgAdmin) && !entAdmin(ent(lib.entId), u.id)) {
      throw forbidden("library administrators only");
    }
  }

  // --- blobs

  Path blob(String filehash) {
    return blobDir.resolve(filehash);
  }

  boolean hasBlob(String filehash) {
    return filehash != null && SAFE_HASH.matcher(filehash).matches() && Files.exists(blob(filehash));
  }

  /** Keeps the bytes under the hash the client named (when it is a plain token), else their SHA-1. */
  String putBlob(byte[] data, String claimed) throws IOException {
    String fh = claimed != null && SAFE_HASH.matcher(claimed).matches() ? claimed : sha1(data);
    Path tmp = blobDir.resolve(fh + ".tmp" + randomHex(4));
    Files.write(tmp, data);
    Files.move(tmp, blob(fh), StandardCopyOption.REPLACE_EXISTING);
    return fh;
  }

  long blobSize(String filehash) {
    try {
      return Files.size(blob(filehash));
    } catch (IOException e) {
      return 0;
    }
  }

  /** Address of the bytes of one file version on this server, keyed so it cannot be guessed. */
  String downloadUrl(String filehash, String filename) {
    String nm = filename == null || filename.isEmpty() ? filehash : filename;
    return base() + "/dl/" + filehash + "/" + enc(nm) + "?k=" + urlKey(filehash);
  }

  String urlKey(String filehash) {
    return Req.hmac(filehash, st.urlKey).replace('+', '-').replace('/', '_').replace("=", "");
  }

  // --- the file tree

  /** Paths are kept without leading or trailing slashes; the root is "". */
  static String norm(String p) {
    String s = p == null ? "" : p.replace('\\', '/').replaceAll("/+", "/");
    return s.replaceAll("^/|/$", "");
  }

  static String parent(String p) {
    return p.lastIndexOf('/') < 0 ? "" : p.substring(0, p.lastIndexOf('/'));
  }

  static String name(String p) {
    return p.substring(p.lastIndexOf('/') + 1);
  }

  static boolean under(String path, String folder) {
    return folder.isEmpty() || path.equals(folder) || path.startsWith(folder + "/");
  }

  static boolean same(String a, String b) {
    return (a == null || a.isEmpty()) ? (b == null || b.isEmpty()) : a.equals(b);
  }

  Node find(int mountId, String dialogId, String path) {
    return first(st.nodes, n -> !n.deleted && n.mountId == mountId && same(n.dialogId, dialogId) && n.path.equals(path));
  }

  Node find(int mountId, String path) {
    return find(mountId, null, path);
  }

  Node byHash(String hash) {
    return first(st.nodes, n -> n.hash.equals(hash));
  }

  List<Node> children(int mountId, String dialogId, String folder) {
    List<Node> out = where(st.nodes, n -> !n.deleted && n.mountId == mountId && same(n.dialogId, dialogId)
        && !n.path.isEmpty() && parent(n.path).equals(folder));
    out.sort((a, b) -> a.dir != b.dir ? (a.dir ? -1 : 1) : a.path.compareToIgnoreCase(b.path));
    return out;
  }

  List<Node> subtree(Node root) {
    return where(st.nodes, n -> !n.deleted && n.mountId == root.mountId && same(n.dialogId, root.dialogId) && under(n.path, root.path));
  }

  Node newNode(int mountId, String dialogId, String path, boolean dir, User u, long created) {
    Node n = new Node();
    n.hash = randomHex(16);
    n.mountId = mountId;
    n.dialogId = dialogId;
    n.path = path;
    n.dir = dir;
    n.created = created > 0 ? created : now();
    n.createMemberId = u.id;
    n.createMemberName = u.name;
    st.nodes.add(n);
    return n;
  }

  /** Creates the folder and any missing parents; refuses when a file sits on the way. */
  Node ensureFolder(int mountId, String path, User u) {
    if (path.isEmpty()) return null;
    ensureFolder(mountId, parent(path), u);
    Node n = find(mountId, path);
    if (n != null && !n.dir) throw new ApiError(409, 40901, "a file has that name: " + path);
    if (n == null) addVersion(n = newNode(mountId, null, path, true, u, 0), "", 0, u, "create");
    return n;
  }

  Version addVersion(Node n, String filehash, long size, User u, String act) {
    Version v = new Version();
    v.hid = randomHex(16);
    v.version = n.versions.size() + 1;
    v.filehash = filehash;
    v.filesize = size;
    v.dateline = now();
    v.memberId = u.id;
    v.memberName = u.name;
    v.act = act;
    n.versions.add(v);
    n.modified = v.dateline;
    n.lastMemberId = u.id;
    n.lastMemberName = u.name;
    return v;
  }

  /** Writes a file: a new node, or a new version of the one at that path. */
  Node putFile(int mountId, String dialogId, String path, String filehash, long size, User u, long created) {
    if (mountId != 0) ensureFolder(mountId, parent(path), u);
    Node n = find(mountId, dialogId, path);
    if (n != null && n.dir) throw new ApiError(409, 40901, "a folder has that name: " + path);
    if (n != null && n.lock > 0 && n.lockMemberId != u.id) throw new ApiError(403, 40302, "the file is locked by another member");
    if (n == null) n = newNode(mountId, dialogId, path, false, u, created);
    if (n.current() == null || !filehash.equals(n.current().filehash)) {
      addVersion(n, filehash, size, u, n.versions.isEmpty() ? "create" : "edit");
    }
    return n;
  }

  /** A free name next to an existing one: "a (1).txt". */
  String freePath(int mountId, String path) {
    int dot = name(path).lastIndexOf('.');
    String stem = dot > 0 ? path.substring(0, path.length() - name(path).length() + dot) : path;
    String ext = dot > 0 ? name(path).substring(dot) : "";
    String cand = path;
    for (int i = 1; find(mountId, cand) != null; i++) cand = stem + " (" + i + ")" + ext;
    return cand;
  }

  long usedBytes(int mountId) {
    return st.nodes.stream().filter(n -> n.mountId == mountId && !n.dir && n.current() != null)
        .mapToLong(n -> n.current().filesize).sum();
  }

  /** One file-list entry with the keys FileItem2 reads. */
  Map<String, Object> item(Node n, User u, List<String> rights) {
    Version v = n.current();
    String filehash = v == null ? "" : v.filehash;
    String nm = name(n.path);
    List<Integer> favs = where(st.favFiles, f -> f.memberId == u.id && f.nodeHash.equals(n.hash))
        .stream().map(f -> f.favId).collect(Collectors.toList());
    long discuss = st.remarks.stream().filter(r -> r.nodeHash.equals(n.hash)).count();
    Map<String, Object> property = Model.map("discuss", String.valueOf(discuss), "tag", n.tag, "collection_type", "",
        "permisson", rights);
    boolean image = !n.dir && nm.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)") && !filehash.isEmpty();
    return Model.map("mount_id", n.mountId, "hash", n.hash, "filehash", filehash,
        "filesize", v == null ? 0 : v.filesize, "fullpath", n.path, "filename", nm, "dir", n.dir ? 1 : 0,
        "cmd", 0, "last_dateline", n.modified, "last_member_id", n.lastMemberId,
        "last_member_name", n.lastMemberName, "create_member_id", n.createMemberId,
        "create_dateline", n.created, "create_member_name", n.createMemberName,
        "lock", n.lock == 0 ? 0 : (n.lockMemberId == u.id ? 2 : 1),
        "thumbnail", image ? base() + "/thumb/" + filehash + "?k=" + urlKey(filehash) : "",
        "property", Req.GSON.toJson(property), "favorites", favs,
        "version", v == null ? 0 : v.version, "hid", v == null ? "" : v.hid);
  }

  Notice notice(int memberId, String content, Node n, User from) {
    Notice no = new Notice();
    no.id = st.nextId++;
    no.memberId = memberId;
    no.dateline = now();
    no.content = content;
    if (n != null) {
      no.mountId = n.mountId;
      no.fullpath = n.path;
      no.filehash = n.current() == null ? "" : n.current().filehash;
      no.dir = n.dir ? 1 : 0;
      no.hash = n.hash;
    }
    no.memberName = from == null ? "" : from.name;
    st.notices.add(no);
    return no;
  }

  /** One of the member's notices, by id; 404 otherwise. */
  Notice ownNotice(User u, int id) {
    Notice no = first(st.notices, n -> n.memberId == u.id && n.id == id);
    if (no == null) throw notFound("notice");
    return no;
  }

  // --- dialogs (datelines in ms)

  Dialog newDialog(String id, String name, String type, String creator, int entId) {
    Dialog d = new Dialog();
    d.id = id;
    d.name = name;
    d.type = type;
    d.creator = creator;
    d.entId = entId;
    d.created = d.dateline = System.currentTimeMillis();
    st.dialogs.add(d);
    return d;
  }

  Dialog dialog(String id) {
    return first(st.dialogs, d -> d.id.equals(id));
  }

  static MemberDialog md(Dialog d, int memberId) {
    return first(d.members, m -> m.memberId == memberId);
  }

  static MemberDialog memberDialog(int memberId) {
    MemberDialog md = new MemberDialog();
    md.memberId = memberId;
    return md;
  }

  /** The private dialog of two members, made on first use: id "private:A&B&ENT", creator "A&B". */
  Dialog privateDialog(int a, int b, int entId) {
    int lo = Math.min(a, b);
    int hi = Math.max(a, b);
    Dialog d = dialog("private:" + lo + "&" + hi + "&" + entId);
    if (d == null) {
      d = newDialog("private:" + lo + "&" + hi + "&" + entId, user(hi).name, "private", lo + "&" + hi, entId);
      d.members.add(memberDialog(lo));
      if (hi != lo) d.members.add(memberDialog(hi));
    }
    return d;
  }

  /** A dialog the member may use, making a private one on first use; 403/404 otherwise. */
  Dialog dialogFor(User u, String id) {
    Dialog d = dialog(id);
    if (d == null && id.startsWith("private:")) {
      try {
        String[] p = id.substring(8).split("&");
        int a = Integer.parseInt(p[0]);
        int b = Integer.parseInt(p[1]);
        if ((a == u.id || b == u.id) && user(a) != null && user(b) != null) {
          d = privateDialog(a, b, p.length > 2 ? Integer.parseInt(p[2]) : 0);
        }
      } catch (RuntimeException malformed) {
        // answered as not found below
      }
    }
    if (d == null) throw notFound("dialog");
    if (md(d, u.id) == null) throw forbidden("not a member of this dialog");
    return d;
  }

  /** Stores a message in a dialog and moves the dialog's dateline (strictly increasing per dialog). */
  Msg addMessage(Dialog d, User sender, String act, String content, String file, String permission, String metadata, String property) {
    Msg m = new Msg();
    m.id = randomHex(12);
    m.dialogId = d.id;
    m.sender = sender == null ? 0 : sender.id;
    m.senderName = sender == null ? "" : sender.name;
    m.act = act == null || act.isEmpty() ? "message" : act;
    m.content = content == null ? "" : content;
    m.dateline = Math.max(System.currentTimeMillis(), d.dateline + 1);
    m.file = file == null || file.isEmpty() ? "[]" : file;
    m.permission = permission == null || permission.isEmpty() ? "[]" : permission;
    m.metadata = metadata == null || metadata.isEmpty() ? "{}" : metadata;
    m.property = property == null ? "" : property;
    st.msgs.add(m);
    d.dateline = m.dateline;
    d.lastMessage = Req.GSON.toJson(msgJson(m));
    MemberDialog mine = sender == null ? null : md(d, sender.id);
    if (mine != null) mine.readDateline = m.dateline;
    touch();
    return m;
  }

  /** A change told to a group dialog's members over the socket. */
  void event(String dialogId, User actor, String act, String text, Map<String, Object> property) {
    Dialog d = dialog(dialogId);
    if (d != null) chat.push(d, addMessage(d, actor, act, text, null, null, null, Req.GSON.toJson(property)), null);
  }

  /** A message's JSON; one with no permission leaves it out. */
  static Map<String, Object> msgJson(Msg m) {
    Map<String, Object> out = Model.map("id", m.id, "dialog_id", m.dialogId, "sender", m.sender, "sender_name", m.senderName,
        "act", m.act, "content", m.content, "dateline", m.dateline, "property", m.property,
        "permission", m.permission, "file", m.file, "metadata", m.metadata);
    if (m.permission.matches("\\[\\s*]")) out.remove("permission");
    return out;
  }

  Map<String, Object> dialogJson(Dialog d, int memberId) {
    MemberDialog mine = md(d, memberId);
    long read = mine == null ? 0 : mine.readDateline;
    long unread = st.msgs.stream().filter(m -> m.dialogId.equals(d.id) && m.dateline > read && m.sender != memberId).count();
    MemberDialog other = first(d.members, m -> m.memberId != memberId);
    String name = "private".equals(d.type) && other != null && user(other.memberId) != null ? user(other.memberId).name : d.name;
    return Model.map("id", d.id, "name", name, "type", d.type, "creator", d.creator,
        "create_dateline", d.created, "ent_id", d.entId, "dateline", d.dateline, "unread_count", unread,
        "last_message", d.lastMessage, "members", d.members.stream().map(x -> x.memberId).collect(Collectors.toList()),
        "setting", settingJson(mine));
  }

  static String settingJson(MemberDialog m) {
    return "{\"top\":" + (m == null ? 0 : m.top) + ",\"not_disturb\":" + (m == null ? 0 : m.notDisturb) + "}";
  }

  /** Keeps a group dialog's members in line with its library or enterprise. */
  void syncGroupDialog(String id, Set<Integer> memberIds) {
    Dialog d = dialog(id);
    if (d == null) return;
    d.members.removeIf(m -> !memberIds.contains(m.memberId));
    for (int m : memberIds) if (md(d, m) == null) d.members.add(memberDialog(m));
  }
}
