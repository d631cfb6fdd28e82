/*
 * Replacement server standing in for the product's cloud-drive server (stubs/server).
 * OrgApi: enterprises, departments and their members, roles, and libraries (mounts) with their
 * members and departments. Changes are told to the ent:/org: group dialogs over the socket.
 */
package com.velvovik.server;

import com.velvovik.server.Model.*;

import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;

final class OrgApi {
  private final Store s;
  private final AccountApi account;

  OrgApi(Store s, AccountApi account) {
    this.s = s;
    this.account = account;
  }

  void register(Router r) {
    r.get("/1/account/ent", this::ents);
    r.get("/1/class/classes", req -> {
      User u = s.auth(req);
      Ent e = ent(req, u);
      return list(Store.where(s.st.libs, l -> l.entId == e.id && s.libRole(l, u.id) != null), l -> Model.map("org_id", l.orgId));
    });
    r.get("/1/account/roles", req -> {
      s.auth(req);
      return Model.map("list", roles());
    });
    r.get("/1/contact/group_member_list", this::groupMembers);
    r.get("/1/contact/group_list", req -> {
      Ent e = ent(req, s.auth(req));
      return list(Store.where(s.st.groups, g -> g.entId == e.id && g.parentId == req.num("group_id", 0)), this::groupJson);
    });
    r.get("/1/contact/member_groups", req -> {
      User u = s.auth(req);
      Ent e = ent(req, u);
      int who = req.num("_member_id", u.id);
      return list(Store.where(s.st.groups, g -> g.entId == e.id && g.memberIds.contains(who)), this::groupJson);
    });
    r.get("/1/contact/search_group", req -> {
      Ent e = ent(req, s.auth(req));
      String k = req.str("keyword").toLowerCase(Locale.ROOT);
      return list(Store.where(s.st.groups, g -> g.entId == e.id && g.name.toLowerCase(Locale.ROOT).contains(k)), this::groupJson);
    });
    r.get("/1/contact/ent_member_list", req -> {
      Ent e = ent(req, s.auth(req));
      List<Object> list = e.members.stream().map(m -> s.user(m.memberId)).filter(x -> x != null && matches(x, req.str("keyword")))
          .map(x -> memberJson(e, x, 0)).collect(Collectors.toList());
      return page(list, req.num("start", 0), req.num("size", 100));
    });
    r.get("/1/contact/top_member_list", this::topMembers);
    r.get("/1/contact/member_info", req -> {
      Ent e = ent(req, s.auth(req));
      User x = s.user(req.num("_member_id", 0));
      if (x == null || s.entMember(e, x.id) == null) throw Store.notFound("member");
      return memberJson(e, x, 0);
    });
    r.post("/1/contact/update_member", this::updateMember);
    r.any("/1/contact/add_group_member", req -> groupMembership(req, true));
    r.any("/1/contact/remove_group_member", req -> groupMembership(req, false));
    r.any("/1/contact/transfer_super_admin", req -> {
      User u = s.auth(req);
      Ent e = ent(req, u);
      if (e.superMemberId != u.id) throw Store.forbidden("only the super administrator can hand the role over");
      EntMember to = s.entMember(e, req.num("_member_id", 0));
      if (to == null) throw Store.notFound("member");
      e.superMemberId = to.memberId;
      to.admin = true;
      s.event("ent:" + e.id, u, "modify_ent", u.name + " handed the enterprise over", Model.map("ent_id", e.id));
      return Model.map();
    });
    r.post("/1/contact/update_group", req -> {
      Group g = entGroup(adminEnt(req), req.num("group_id", 0));
      g.name = req.need("name");
      return groupJson(g);
    });
    r.post("/1/contact/del_group", req -> {
      Group g = entGroup(adminEnt(req), req.num("group_id", 0));
      Map<String, Object> out = groupJson(g);
      deleteGroup(g);
      return out;
    });
    r.post("/1/contact/add_group", req -> {
      Ent e = adminEnt(req);
      if (req.num("group_id", 0) != 0) entGroup(e, req.num("group_id", 0));
      return groupJson(s.newGroup(e, req.need("name"), req.num("group_id", 0)));
    });
    r.post("/1/contact/add_member", this::addEntMember);
    r.get("/1/contact/check_exist_member", req -> {
      Ent e = ent(req, s.auth(req));
      User x = s.userByLogin(req.need("member_email"));
      if (x == null) return Model.map("is_member", 0, "is_exist", 0, "member_email", req.str("member_email"));
      return memberJson(e, x, 0);
    });
    r.post("/1/contact/remove_member", this::removeEntMember);
    // libraries
    r.get("/1/account/mount", req -> {
      User u = s.auth(req);
      return list(Store.where(s.st.libs, l -> s.libRole(l, u.id) != null), l -> libJson(l, u));
    });
    r.get("/1/library/info", req -> {
      User u = s.auth(req);
      return libJson(req.num("org_id", 0) > 0 ? s.libForOrg(u, req.num("org_id", 0)) : s.libFor(u, req.num("mount_id", 0)), u);
    });
    r.any("/1/library/update", req -> {
      User u = s.auth(req);
      Lib l = adminLib(req, u);
      if (req.has("name")) l.name = s.dialog("org:" + l.orgId).name = req.need("name");
      if (req.has("description")) l.description = req.str("description");
      if (req.has("logo")) l.logo = req.str("logo");
      libChanged(l, u, "modify_org", u.name + " changed " + l.name);
      return libJson(l, u);
    });
    r.any("/1/library/create", req -> {
      User u = s.auth(req);
      int entId = req.num("ent_id", 0);
      if (entId > 0) {
        Ent e = s.entOf(u, entId);
        if (!s.entMember(e, u.id).createOrg && !s.entAdmin(e, u.id)) throw Store.forbidden("you may not create libraries here");
      }
      Lib l = s.newLib(req.need("name"), entId, entId > 0 ? 0 : 20, u);
      l.description = req.str("description");
      l.logo = req.str("logo").isEmpty() ? "blue" : req.str("logo");
      if (!req.str("storage_point").isEmpty()) l.storagePoint = req.str("storage_point");
      return libJson(l, u);
    });
    r.post("/1/library/delete", req -> {
      User u = s.auth(req);
      Lib l = s.libForOrg(u, req.num("org_id", 0));
      if (l.ownerId != u.id && !s.entAdmin(s.ent(l.entId), u.id) && !s.rights(u, l, "").contains("org_delete")) {
        throw Store.forbidden("you may not delete this library");
      }
      libChanged(l, u, "quit_org", l.name + " was deleted");
      s.st.libs.remove(l);
      s.st.dialogs.removeIf(d -> d.id.equals("org:" + l.orgId));
      s.st.nodes.removeIf(n -> n.mountId == l.mountId);
      s.st.shortcuts.removeIf(x -> x.type != 1 && x.value == l.mountId);
      s.st.pathPerms.removeIf(p -> p.mountId == l.mountId);
      return Model.map("org_id", l.orgId);
    });
    r.post("/1/library/quit", req -> {
      User u = s.auth(req);
      Lib l = s.libForOrg(u, req.num("org_id", 0));
      if (l.ownerId == u.id) throw Store.forbidden("the owner cannot quit the library");
      l.members.removeIf(m -> m.memberId == u.id);
      libChanged(l, u, "quit_org", u.name + " left " + l.name);
      return Model.map("org_id", l.orgId);
    });
    r.get("/1/library/logos", req -> {
      s.auth(req);
      return list(FileApi.LOGOS.keySet(), c -> Model.map("url", s.base() + "/logo/" + c + ".png", "description", c, "value", c));
    });
    r.get("/1/library/servers", req -> {
      s.auth(req);
      return Model.map("list", List.of(Model.map("id", 1, "storage_point", "local", "name", "This server")));
    });
    r.get("/1/library/members", this::libraryMembers);
    r.get("/1/library/groups", req -> {
      Lib l = s.libForOrg(s.auth(req), req.num("org_id", 0));
      return list(l.groups, g -> mountInfo(l, g));
    });
    r.post("/1/library/add_member", req -> libMembers(req, "add"));
    r.post("/1/library/update_member", req -> libMembers(req, "update"));
    r.post("/1/library/remove_member", req -> {
      List<?> done = (List<?>) libMembers(req, "remove").get("list");
      return done.isEmpty() ? Model.map() : done.get(0);
    });
    r.post("/1/library/add_group", req -> libGroup(req, "add"));
    r.post("/1/library/update_group", req -> libGroup(req, "update"));
    r.post("/1/library/remove_group", req -> libGroup(req, "remove"));
  }

  // --- helpers

  static <T> Map<String, Object> list(java.util.Collection<T> items, Function<T, Object> f) {
    return Model.map("list", items.stream().map(f).collect(Collectors.toList()));
  }

  static Map<String, Object> page(List<?> all, int start, int size) {
    int from = Math.max(0, Math.min(start, all.size()));
    int to = size <= 0 ? all.size() : Math.min(all.size(), from + size);
    return Model.map("count", all.size(), "list", new ArrayList<>(all.subList(from, to)));
  }

  /** Member ids as the app sends them: "3", "3,4", "3|4" or "[3,4]". */
  static List<Integer> ids(String raw) {
    List<Integer> out = new ArrayList<>();
    for (String p : raw.replaceAll("[\\[\\]\"]", "").split("[,|;\\s]+")) if (p.matches("\\d+")) out.add(Integer.parseInt(p));
    return out;
  }

  static boolean matches(User x, String keyword) {
    if (keyword == null || keyword.isEmpty() || keyword.equals("null")) return true;
    String k = keyword.toLowerCase(Locale.ROOT);
    return (x.name + "\n" + x.email + "\n" + x.account + "\n" + x.phone).toLowerCase(Locale.ROOT).contains(k);
  }

  static String letter(String name) {
    char c = name == null || name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
    return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
  }

  private Ent ent(Req r, User u) {
    return s.entOf(u, r.num("ent_id", 0));
  }

  private Ent adminEnt(Req r) {
    User u = s.auth(r);
    Ent e = ent(r, u);
    if (!s.entAdmin(e, u.id)) throw Store.forbidden("enterprise administrators only");
    return e;
  }

  private Lib adminLib(Req r, User u) {
    Lib l = s.libForOrg(u, r.num("org_id", 0));
    s.requireLibAdmin(u, l);
    return l;
  }

  private Group entGroup(Ent e, int id) {
    Group g = s.group(id);
    if (g == null || g.entId != e.id) throw Store.notFound("department");
    return g;
  }

  // --- enterprises and departments

  private Object ents(Req r) {
    User u = s.auth(r);
    List<Object> list = new ArrayList<>();
    for (Ent e : Store.where(s.st.ents, x -> s.entMember(x, u.id) != null)) {
      EntMember m = s.entMember(e, u.id);
      boolean admin = s.entAdmin(e, u.id);
      Map<String, Object> prop = Model.map("enable_manage_member", admin || m.manageMember ? 1 : 0,
          "enable_create_org", admin || m.createOrg ? 1 : 0, "enable_publish_notice", admin || m.publishNotice ? 1 : 0,
          "ent_admin", admin ? 1 : 0, "ent_super_admin", e.superMemberId == u.id ? 1 : 0, "enable_manage_groups", admin ? "[0]" : "[]");
      Map<String, Object> o = Model.map("ent_id", e.id, "ent_name", e.name, "name", e.name, "add_dateline", e.created,
          "addtime", String.valueOf(m.addtime), "property", Req.GSON.toJson(prop), "roles", Req.GSON.toJson(roles()),
          "member_name", u.name, "member_count", e.members.size(), "state", 1, "product_id", 30, "trial", 0,
          "is_expired", 0, "super_member_id", e.superMemberId, "member_email", u.email, "member_account", u.account,
          "modules_setting", Model.map("history_limit", e.historyLimit));
      o.putAll(prop);
      list.add(o);
    }
    return Model.map("list", list);
  }

  private List<Object> roles() {
    return s.st.roles.stream().map(r -> (Object) Model.map("id", r.id, "name", r.name, "admin", r.orgAdmin ? 1 : 0,
        "org_admin", r.orgAdmin ? 1 : 0, "description", r.description, "permissions", r.permissions,
        "default_role", r.defaultRole ? 1 : 0, "member_type", r.id)).collect(Collectors.toList());
  }

  private void deleteGroup(Group g) {
    for (Group c : Store.where(s.st.groups, c -> c.parentId == g.id)) deleteGroup(c);
    s.st.groups.remove(g);
    for (Lib l : s.st.libs) l.groups.removeIf(x -> x.groupId == g.id);
    s.st.pathPerms.removeIf(p -> p.group && p.id == g.id);
  }

  private String groupPath(Group g) {
    return g == null ? "" : groupPath(s.group(g.parentId)) + g.id + "/";
  }

  Map<String, Object> groupJson(Group g) {
    return Model.map("id", g.id, "code", String.valueOf(g.id), "ent_id", g.entId, "name", g.name, "parent_id", g.parentId,
        "state", g.state, "count", s.groupMembers(g).size(), "child", s.st.groups.stream().filter(c -> c.parentId == g.id).count(),
        "path", groupPath(g), "member_ids", g.memberIds);
  }

  Map<String, Object> memberJson(Ent e, User x, int groupId) {
    EntMember m = s.entMember(e, x.id);
    Group g = groupId > 0 ? s.group(groupId) : Store.first(s.st.groups, y -> y.entId == e.id && y.memberIds.contains(x.id));
    Lib own = Store.first(s.st.libs, l -> l.orgType == 20 && l.ownerId == x.id);
    boolean admin = s.entAdmin(e, x.id);
    return Model.map("member_name", x.name, "member_id", x.id, "member_phone", x.phone, "member_email", x.email,
        "user_id", String.valueOf(x.id), "member_letter", letter(x.name), "mount_id", own == null ? 0 : own.mountId,
        "org_id", own == null ? 0 : own.orgId, "group_id", g == null ? 0 : g.id, "member_title", m == null ? "" : m.title,
        "state", m == null ? 0 : m.state, "ent_id", e.id, "out_id", "",
        "enable_create_org", m != null && (admin || m.createOrg) ? 1 : 0,
        "enable_publish_notice", m != null && (admin || m.publishNotice) ? 1 : 0,
        "enable_manage_member", m != null && (admin || m.manageMember) ? 1 : 0, "ent_admin", admin ? 1 : 0,
        "is_member", m != null ? 1 : 0, "is_exist", 1, "phone", x.phone, "email", x.email,
        "avatar", account.avatar(x), "member_account", x.account);
  }

  private Object groupMembers(Req r) {
    Ent e = ent(r, s.auth(r));
    int gid = r.num("group_id", 0);
    Set<Integer> ids = new LinkedHashSet<>();
    if (gid == 0) e.members.forEach(m -> ids.add(m.memberId));
    else ids.addAll(r.num("show_child", 0) == 1 ? s.groupMembers(entGroup(e, gid)) : entGroup(e, gid).memberIds);
    List<Object> list = ids.stream().map(s::user).filter(x -> x != null && s.entMember(e, x.id) != null && matches(x, r.str("keyword")))
        .sorted(Comparator.comparing((User x) -> x.name.toLowerCase(Locale.ROOT))).map(x -> memberJson(e, x, gid))
        .collect(Collectors.toList());
    return page(list, r.num("start", 0), r.num("size", 500));
  }

  /** Members sharing an enterprise, the latest private chats first. */
  private Object topMembers(Req r) {
    User u = s.auth(r);
    Set<Integer> ids = new LinkedHashSet<>();
    s.st.dialogs.stream().filter(d -> "private".equals(d.type) && Store.md(d, u.id) != null)
        .sorted(Comparator.comparingLong((Dialog d) -> d.dateline).reversed())
        .forEach(d -> d.members.forEach(m -> ids.add(m.memberId)));
    s.st.ents.stream().filter(e -> s.entMember(e, u.id) != null).forEach(e -> e.members.forEach(m -> ids.add(m.memberId)));
    ids.remove(u.id);
    List<Object> list = new ArrayList<>();
    for (int id : ids) {
      Ent shared = Store.first(s.st.ents, e -> s.entMember(e, u.id) != null && s.entMember(e, id) != null);
      if (shared != null && s.user(id) != null) list.add(memberJson(shared, s.user(id), 0));
    }
    return Model.map("count", list.size(), "list", list);
  }

  private Object updateMember(Req r) {
    Ent e = adminEnt(r);
    for (int id : ids(r.need("_member_ids"))) {
      EntMember m = s.entMember(e, id);
      if (m == null) throw Store.notFound("member: " + id);
      if (r.has("state")) m.state = r.num("state", m.state);
      if (m.state == 0) for (Token t : s.st.tokens) if (t.memberId == id) t.revoked = true;
      if (r.has("enable_publish_notice")) m.publishNotice = r.num("enable_publish_notice", 0) == 1;
      if (r.has("enable_create_org")) m.createOrg = r.num("enable_create_org", 0) == 1;
      if (r.has("member_phone") && !"null".equals(r.str("member_phone"))) s.user(id).phone = r.str("member_phone");
      if (r.has("group_ids") && !"null".equals(r.str("group_ids"))) {
        List<Integer> want = ids(r.str("group_ids"));
        for (Group g : Store.where(s.st.groups, g -> g.entId == e.id)) {
          g.memberIds.remove(Integer.valueOf(id));
          if (want.contains(g.id)) g.memberIds.add(id);
        }
      }
    }
    s.event("ent:" + e.id, null, "modify_ent_member", "members changed", Model.map("ent_id", e.id));
    return Model.map();
  }

  private Object groupMembership(Req r, boolean add) {
    Ent e = adminEnt(r);
    Group g = entGroup(e, r.num("group_id", 0));
    for (int id : ids(r.need("_member_ids"))) {
      if (s.entMember(e, id) == null) throw Store.notFound("member of the enterprise: " + id);
      g.memberIds.remove(Integer.valueOf(id));
      if (add) g.memberIds.add(id);
    }
    s.event("ent:" + e.id, null, add ? "join_group" : "quit_group", g.name, Model.map("ent_id", e.id, "group_id", g.id));
    return Model.map();
  }

  private Object addEntMember(Req r) {
    User u = s.auth(r);
    Ent e = adminEnt(r);
    String email = r.need("member_email");
    User x = s.userByLogin(email);
    if (x == null) {
      x = s.newUser(email.replaceAll("@.*", ""), email, r.str("member_name").isEmpty() ? email : r.str("member_name"),
          r.str("member_password").isEmpty() ? Store.randomHex(4) : r.str("member_password"), r.str("member_phone"));
    }
    if (s.entMember(e, x.id) == null) {
      EntMember m = s.addEntMember(e, x.id);
      m.publishNotice = r.num("enable_publish_notice", 0) == 1;
      m.createOrg = r.num("enable_create_org", 1) == 1;
    }
    int gid = r.num("group_id", 0);
    if (gid > 0 && !entGroup(e, gid).memberIds.contains(x.id)) entGroup(e, gid).memberIds.add(x.id);
    entChanged(e, u, "join_ent", x.name + " joined " + e.name);
    s.notice(x.id, u.name + " added you to " + e.name, null, u);
    return memberJson(e, x, gid);
  }

  /** Removes members from the enterprise; libraries they own there pass to _to_member_id. */
  private Object removeEntMember(Req r) {
    User u = s.auth(r);
    Ent e = adminEnt(r);
    int to = r.num("_to_member_id", e.superMemberId);
    if (s.entMember(e, to) == null) throw Store.notFound("member to hand over to");
    for (int id : ids(r.need("_member_ids"))) {
      if (id == e.superMemberId || id == to) throw Store.forbidden("that member cannot be removed");
      e.members.removeIf(m -> m.memberId == id);
      for (Group g : s.st.groups) if (g.entId == e.id) g.memberIds.remove(Integer.valueOf(id));
      for (Lib l : Store.where(s.st.libs, l -> l.entId == e.id)) {
        if (l.ownerId == id) s.setLibMember(l, l.ownerId = to, 1);
        l.members.removeIf(m -> m.memberId == id);
        s.syncGroupDialog("org:" + l.orgId, s.libMemberIds(l));
      }
    }
    entChanged(e, u, "quit_ent", "members left " + e.name);
    return Model.map();
  }

  private void entChanged(Ent e, User actor, String act, String text) {
    for (String kind : List.of("ent:", "notice:")) {
      s.syncGroupDialog(kind + e.id, e.members.stream().map(m -> m.memberId).collect(Collectors.toSet()));
    }
    s.event("ent:" + e.id, actor, act, text, Model.map("ent_id", e.id));
  }

  // --- libraries

  Map<String, Object> libJson(Lib l, User u) {
    Integer rid = s.libRole(l, u.id);
    long used = s.usedBytes(l.mountId);
    LibMember mine = Store.first(l.members, m -> m.memberId == u.id);
    Map<String, Object> property = Model.map("permissions", s.rights(u, l, ""), "hide", 0, "link_max_day", 0, "hide_member", 0);
    return Model.map("mount_id", l.mountId, "org_id", l.orgId, "ent_id", l.entId, "org_name", l.name,
        "org_description", l.description, "org_logo_url", s.base() + "/logo/" + (l.logo.isEmpty() ? "blue" : l.logo) + ".png",
        "org_type", l.orgType, "member_id", u.id, "member_name", u.name, "member_email", u.email,
        "member_type", l.ownerId == u.id ? 0 : (rid == null ? 5 : rid), "size_org_use", used, "size_org_total", l.sizeTotal,
        "size_use", used, "size_total", l.sizeTotal, "member_count", s.libMemberIds(l).size(), "group_count", l.groups.size(),
        "property", Req.GSON.toJson(property), "add_dateline", mine == null ? l.created : mine.addtime,
        "owner_member_id", l.ownerId, "role_ids", "[" + (rid == null ? "" : rid) + "]", "storage_point", l.storagePoint,
        "storage_ethernet", 1);
  }

  /** Keeps the library's group dialog in step and tells its members what changed. */
  private void libChanged(Lib l, User actor, String act, String text) {
    s.syncGroupDialog("org:" + l.orgId, s.libMemberIds(l));
    s.event("org:" + l.orgId, actor, act, text, Model.map("org_id", l.orgId, "mount_id", l.mountId, "ent_id", l.entId));
  }

  private Map<String, Object> memberInfo(Lib l, int id, Integer roleId, int state, long addtime) {
    User x = s.user(id);
    int rid = roleId == null ? 0 : roleId;
    return Model.map("org_id", l.orgId, "mount_id", l.mountId, "ent_id", l.entId, "member_id", id,
        "user_id", String.valueOf(id), "member_filter", "", "member_type", l.ownerId == id ? 0 : rid, "role_id", rid,
        "state", state, "addtime", addtime, "member_letter", letter(x == null ? "" : x.name),
        "member_name", x == null ? "" : x.name, "member_email", x == null ? "" : x.email, "role_ids", "[" + rid + "]");
  }

  private Object libraryMembers(Req r) {
    Lib l = s.libForOrg(s.auth(r), r.num("org_id", 0));
    List<Object> list = new ArrayList<>();
    Set<Integer> listed = new LinkedHashSet<>();
    for (LibMember m : l.members) {
      if (s.user(m.memberId) != null && matches(s.user(m.memberId), r.str("keyword")) && listed.add(m.memberId)) {
        list.add(memberInfo(l, m.memberId, m.roleId, m.state, m.addtime));
      }
    }
    for (int id : r.num("with_group", 0) == 1 ? s.libMemberIds(l) : Set.<Integer>of()) {
      if (s.user(id) != null && matches(s.user(id), r.str("keyword")) && listed.add(id)) {
        Map<String, Object> m = memberInfo(l, id, s.libRole(l, id), 1, l.created);
        m.put("member_filter", "group");
        list.add(m);
      }
    }
    Map<String, Object> out = page(list, r.num("start", 0), r.num("size", 500));
    out.put("error_list", List.of());
    return out;
  }

  private Map<String, Object> libMembers(Req r, String op) {
    User u = s.auth(r);
    Lib l = adminLib(r, u);
    List<Object> done = new ArrayList<>();
    List<Object> errors = new ArrayList<>();
    for (int id : ids(r.need("_member_ids"))) {
      User x = s.user(id);
      LibMember m = Store.first(l.members, y -> y.memberId == id);
      String problem = x == null ? "no such member"
          : l.entId > 0 && s.entMember(s.ent(l.entId), id) == null ? "not a member of the enterprise"
          : id == l.ownerId && !op.equals("add") ? "the owner's place cannot change"
          : m == null && !op.equals("add") ? "not in the library" : null;
      if (problem != null) {
        errors.add(Model.map("member_id", id, "member_name", x == null ? "" : x.name, "error_code", 40301, "error_msg", problem));
        continue;
      }
      if (op.equals("add")) {
        m = s.setLibMember(l, id, r.num("role_id", 4));
        s.notice(id, u.name + " added you to " + l.name, null, u);
      } else if (op.equals("remove")) {
        l.members.remove(m);
      } else {
        m.roleId = r.num("role_id", m.roleId);
        m.state = r.num("state", m.state);
      }
      done.add(memberInfo(l, id, m.roleId, m.state, m.addtime));
    }
    libChanged(l, u, op.equals("add") ? "join_org" : op.equals("remove") ? "quit_org" : "modify_org_role",
        u.name + " changed the members of " + l.name);
    return Model.map("list", done, "error_list", errors);
  }

  private Map<String, Object> mountInfo(Lib l, LibGroup g) {
    Group grp = s.group(g.groupId);
    return Model.map("org_id", l.orgId, "mount_id", l.mountId, "ent_id", l.entId, "group_id", g.groupId,
        "role_id", g.roleId, "addtime", g.addtime, "path", groupPath(grp), "name", grp == null ? "" : grp.name,
        "count", grp == null ? 0 : s.groupMembers(grp).size());
  }

  private Object libGroup(Req r, String op) {
    User u = s.auth(r);
    Lib l = adminLib(r, u);
    Group g = s.group(r.num("group_id", 0));
    if (g == null || g.entId != l.entId) throw Store.notFound("department in the library's enterprise");
    LibGroup lg = Store.first(l.groups, x -> x.groupId == g.id);
    if (lg == null && !op.equals("add")) throw Store.notFound("department in the library");
    if (op.equals("remove")) l.groups.remove(lg);
    else lg = s.setLibGroup(l, g.id, r.num("role_id", lg == null ? 4 : lg.roleId));
    libChanged(l, u, op.equals("add") ? "join_org_group" : op.equals("remove") ? "quit_org_group" : "modify_org_group_role", g.name);
    return mountInfo(l, lg);
  }
}
