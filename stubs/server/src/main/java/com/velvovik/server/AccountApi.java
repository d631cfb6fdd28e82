/*
 * Replacement server standing in for the product's cloud-drive server (stubs/server).
 * AccountApi: login and tokens (password, refresh_token, gkkey and exchange_token grants), the
 * account, devices, settings, server addresses, notices, shortcuts and favourite labels.
 */
package com.velvovik.server;

import com.velvovik.server.Model.*;
import com.velvovik.server.Req.ApiError;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;

final class AccountApi {
  private static final long REFRESH_TTL_MS = 30L * 24 * 3600 * 1000;
  private final Store s;

  AccountApi(Store s) {
    this.s = s;
  }

  void register(Router r) {
    r.open("/oauth2/token2", this::token);
    r.open("/account/client-login", req -> {
      if (s.userByLogin(req.str("account")) == null) throw new ApiError(500, 40401, "account incorrect");
      return Model.map("domain", s.host());
    });
    r.open("/account/findpassword", req -> {
      User u = s.userByLogin(req.str("email"));
      if (u == null) throw Store.notFound("account with that e-mail");
      s.notice(u.id, "A password reset was asked for this account.", null, null);
      return Model.map("email", u.email);
    });
    r.post("/1/account/register", req -> {
      String account = req.str("username").isEmpty() ? req.need("email") : req.str("username");
      String email = req.str("email").isEmpty() ? account : req.str("email");
      if (s.userByLogin(account) != null || s.userByLogin(email) != null) throw new ApiError(409, 40901, "the account exists");
      User u = s.newUser(account, email, req.str("name").isEmpty() ? account : req.str("name"), req.need("password"), "");
      return Model.map("member_id", u.id, "member_name", u.name, "member_email", u.email);
    });
    r.post("/1/account/login_key", req -> {
      LoginKey k = new LoginKey();
      k.memberId = s.auth(req).id;
      k.key = Store.randomHex(16);
      k.expiresAt = System.currentTimeMillis() + 300_000;
      s.st.loginKeys.add(k);
      return Model.map("gkkey", k.key, "expires_in", 300);
    });
    r.get("/1/account/info", this::info);
    r.post("/1/account/logout", req -> {
      User u = s.auth(req);
      Token cur = s.token(req.str("token"));
      Device d = s.device(req.num("device_id", cur.deviceId));
      if (d != null && d.memberId == u.id) s.revokeDevice(d);
      else cur.revoked = true;
      return Model.map();
    });
    r.post("/1/account/activate_refresh", req -> {
      User u = s.auth(req);
      Token t = Store.first(s.st.tokens, x -> x.memberId == u.id && !x.revoked && x.refresh.equals(req.str("refresh_token")));
      if (t == null) throw new ApiError(400, 40002, "refresh token is not valid");
      t.refreshExpiresAt = System.currentTimeMillis() + REFRESH_TTL_MS;
      return Model.map();
    });
    r.post("/1/account/changepassword", this::changePassword);
    r.open("/1/account/set_info", this::setInfo);
    r.any("/1/config/source", req -> {
      if (!s.st.clientId.equals(req.str("client_id"))) throw new ApiError(400, 40004, "unknown client_id");
      Map<String, Object> ui = Model.map("link_expire_period", List.of(1, 7, 30, 0),
          "link_access_control", List.of("all", "lib", "password"), "hide_edit_password", 0, "show_edit_password", 1);
      // -Ddrive.webLogin=true: the app signs in on this server's web login page (Blobs, /weblogin).
      boolean web = Boolean.getBoolean("drive.webLogin");
      return Model.map("source", req.str("source"), "client_setting", Req.GSON.toJson(Model.map("watermark", 0,
          "use_custom_login_url", web ? 1 : 0, "custom_login_url", web ? s.base() + "/weblogin" : "", "login_with_slash", "",
          "force_http", 1, "ui", Req.GSON.toJson(ui))));
    });
    r.any("/1/account/servers", req -> {
      s.auth(req);
      return List.of(s.serverEntry(""));
    });
    r.get("/1/account/setting", req -> {
      s.auth(req);
      Map<String, Object> formats = Model.map(
          "doc", List.of("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "odt", "ods", "odp", "rtf", "txt"),
          "cad", List.of("dwg", "dxf"), "image", List.of("jpg", "jpeg", "png", "gif", "bmp", "webp"),
          "video", List.of("mp4", "mov", "avi", "mkv", "3gp"), "audio", List.of("mp3", "wav", "aac", "m4a", "ogg"));
      return Model.map("list", List.of(Model.map("setting", "preview_format", "property", Req.GSON.toJson(formats))));
    });
    r.any("/1/account/device_list", req -> {
      User u = s.auth(req);
      return Model.map("devices", devices(u, req), "disable_new_device", u.disableNewDevice ? 1 : 0);
    });
    r.get("/1/member/active_device", req -> Model.map("list", devices(s.auth(req), req)));
    r.post("/1/account/toggle_device", req -> {
      Device d = ownDevice(req);
      d.state = req.num("state", 1 - d.state) == 1 ? 1 : 0;
      if (d.state == 0) s.revokeDevice(d);
      return Model.map("device_id", d.id, "state", d.state);
    });
    r.post("/1/account/del_device", req -> {
      Device d = ownDevice(req);
      s.revokeDevice(d);
      s.st.devices.remove(d);
      return Model.map();
    });
    r.post("/1/account/disable_new_device", req -> {
      s.auth(req).disableNewDevice = req.num("state", 0) == 1;
      return Model.map();
    });
    r.get("/1/account/messages", this::notices);
    r.post("/1/account/read_message", req -> {
      User u = s.auth(req);
      int id = req.num("id", 0);
      for (Notice n : s.st.notices) if (n.memberId == u.id && (id == 0 || n.id == id)) n.state = 1;
      return Model.map();
    });
    // the notice's option carried out (the notices made here offer none, so any type handles it)
    r.post("/1/account/handle_message", req -> {
      s.ownNotice(s.auth(req), req.num("id", 0)).state = 1;
      return Model.map();
    });
    // shortcuts: type 1 is a favourite label, any other type a library mount
    r.get("/2/member/get_shortcuts", req -> {
      User u = s.auth(req);
      return Model.map("list", Store.where(s.st.shortcuts, x -> x.memberId == u.id).stream().map(this::shortcutJson).collect(Collectors.toList()));
    });
    r.post("/1/member/add_shortcut", req -> {
      User u = s.auth(req);
      Shortcut sc = shortcut(u, req);
      if (sc != null) return shortcutJson(sc);
      int value = req.num("value", 0);
      // label -1 is the built-in Starred files list and -10 the recent files: no label of the user's
      if (req.num("type", 0) != 1) s.libFor(u, value);
      else if (value != -1 && value != -10) label(u, value);
      sc = new Shortcut();
      sc.memberId = u.id;
      sc.type = req.num("type", 0);
      sc.value = value;
      sc.hash = Store.randomHex(8);
      sc.dateline = Store.now();
      s.st.shortcuts.add(sc);
      return shortcutJson(sc);
    });
    r.post("/1/member/del_shortcut", req -> {
      Shortcut sc = shortcut(s.auth(req), req);
      if (sc == null) throw Store.notFound("shortcut");
      s.st.shortcuts.remove(sc);
      return shortcutJson(sc);
    });
    r.post("/1/favorites/add_favorites", req -> labelJson(s.newLabel(s.auth(req), req.num("type", 1), req.need("name"), req.str("color"))));
    r.post("/1/favorites/set_favorites", req -> {
      Label l = label(s.auth(req), req.num("id", 0));
      if (!req.str("name").isEmpty()) l.name = req.str("name");
      if (req.has("color")) l.color = req.str("color");
      return labelJson(l);
    });
    r.post("/1/favorites/del_favorites", req -> {
      User u = s.auth(req);
      Label l = label(u, req.num("id", 0));
      s.st.labels.remove(l);
      s.st.favFiles.removeIf(f -> f.memberId == u.id && f.favId == l.id);
      s.st.shortcuts.removeIf(x -> x.memberId == u.id && x.type == 1 && x.value == l.id);
      return Model.map();
    });
    r.get("/1/favorites/get_favorites", req -> {
      User u = s.auth(req);
      int type = req.num("type", 0);
      return Model.map("list", Store.where(s.st.labels, l -> l.memberId == u.id && (type <= 0 || l.type == type))
          .stream().map(AccountApi::labelJson).collect(Collectors.toList()));
    });
  }

  // --- tokens

  private Object token(Req r) {
    if (!s.st.clientId.equals(r.str("client_id"))) throw ApiError.oauth(400, "invalid_client", "unknown client_id");
    if (!Req.signOk(r.params, s.st.clientSecret, List.of())) throw ApiError.oauth(400, "invalid_client", "sign does not match");
    // "info" is "CLIENT_ID;OS;APP_VERSION" (CloudUtils.getClientInfo)
    String[] info = r.str("info").split(";", -1);
    if (info.length == 3 && !info[2].isEmpty() && Store.compareVersions(info[2], s.st.client.minVersion) < 0) {
      throw ApiError.oauth(400, "deprecated_client", "this version of the app is no longer served; update it");
    }
    long now = System.currentTimeMillis();
    User u = null;
    Device device = null;
    switch (r.str("grant_type")) {
      case "password":
        u = s.userByLogin(r.str("username"));
        if (u != null && !Store.passwordMatches(u, r.str("password"))) u = null;
        break;
      case "refresh_token": {
        Token old = Store.first(s.st.tokens, t -> !t.revoked && t.refreshExpiresAt > now && t.refresh.equals(r.str("refresh_token")));
        if (old != null) {
          old.revoked = true;
          u = s.user(old.memberId);
          device = s.device(old.deviceId);
        }
        break;
      }
      case "gkkey": {
        LoginKey k = Store.first(s.st.loginKeys, x -> x.key.equals(r.str("gkkey")) && x.expiresAt > now);
        if (k != null) {
          s.st.loginKeys.remove(k);
          u = s.user(k.memberId);
        }
        break;
      }
      case "exchange_token": {
        Token t = Store.first(s.st.tokens, x -> !x.revoked && x.expiresAt > now && x.access.equals(r.str("exchange_token")));
        if (t != null) {
          u = s.user(t.memberId);
          device = s.device(t.deviceId);
        } else {
          u = s.userByLogin(r.str("username"));
          if (u != null && !Store.passwordMatches(u, r.str("password"))) u = null;
        }
        break;
      }
      default:
        throw ApiError.oauth(400, "unsupported_grant_type", "grant_type " + r.str("grant_type") + " is not served");
    }
    if (u == null) throw ApiError.oauth(400, "invalid_grant", "account, password or grant not valid");
    if (device == null) device = deviceFor(u, r);
    if (device.state == 0) throw ApiError.oauth(403, "access_denied", "this device is disabled");
    device.lastActivity = Store.now();
    Token t = new Token();
    t.access = Store.randomHex(20);
    t.refresh = Store.randomHex(20);
    t.memberId = u.id;
    t.deviceId = device.id;
    t.issued = now;
    t.expiresAt = now + s.tokenTtl() * 1000;
    t.refreshExpiresAt = now + REFRESH_TTL_MS;
    s.st.tokens.removeIf(x -> x.revoked && x.refreshExpiresAt < now);
    s.st.tokens.add(t);
    long count = s.devices(u.id).stream().filter(d -> d.state == 1).count();
    return Model.map("access_token", t.access, "expires_in", s.tokenTtl(), "refresh_token", t.refresh,
        "dateline", t.issued, "device_count", count, "member_id", u.id);
  }

  /** The device a login comes from, keyed by the app's "device" string; new ones are recorded. */
  private Device deviceFor(User u, Req r) {
    String key = !r.str("device").isEmpty() ? r.str("device") : !r.str("info").isEmpty() ? r.str("info") : "unknown device";
    Device d = Store.first(s.devices(u.id), x -> x.key.equals(key));
    if (d != null) return d;
    if (u.disableNewDevice && !s.devices(u.id).isEmpty()) throw ApiError.oauth(403, "access_denied", "new devices are not allowed");
    d = new Device();
    d.id = s.st.nextId++;
    d.memberId = u.id;
    d.key = key;
    d.info = r.str("info");
    d.name = key.length() > 60 ? key.substring(0, 60) : key;
    d.osName = "Android";
    d.osVersion = "";
    s.st.devices.add(d);
    return d;
  }

  // --- the account

  private Object info(Req r) {
    User u = s.auth(r);
    List<Label> labels = Store.where(s.st.labels, l -> l.memberId == u.id);
    Map<String, Object> names = Model.map();
    for (int i = 0; i < labels.size(); i++) names.put(String.valueOf(i + 1), labels.get(i).name);
    return Model.map("member_id", u.id, "member_email", u.email, "member_name", u.name, "avatar", avatar(u),
        "member_phone", u.phone, "member_account", u.account,
        "yunku_count", s.st.libs.stream().filter(l -> s.libRole(l, u.id) != null).count(),
        "product_id", 1, "product_name", "Enterprise", "favorite_names", names,
        "favorites", labels.stream().map(AccountApi::labelJson).collect(Collectors.toList()),
        "property", Model.map("edit_password", u.editPassword ? 1 : 0), "oauths", List.of());
  }

  String avatar(User u) {
    return s.base() + "/avatar/" + u.id + (u.avatarHash.isEmpty() ? "" : "?v=" + u.avatarHash.substring(0, 8));
  }

  /**
   * The old password decides the encoding: given Base64-encoded, the new one is decoded before it is
   * kept; given plain or as the MD5 hex the app's password screen sends (TextFormatter.encode), the
   * new one is kept as sent.
   */
  private Object changePassword(Req r) {
    User u = s.auth(r);
    String old = r.need("old_password");
    String neu = r.need("new_password");
    if (old.equals(Store.b64(u.password))) {
      try {
        neu = new String(Base64.getDecoder().decode(neu), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException notBase64) {
        // kept as sent
      }
    } else if (!old.equals(u.password) && !old.equalsIgnoreCase(Store.md5(u.password))) {
      throw new ApiError(400, 40003, "the old password is wrong");
    }
    u.password = neu;
    u.editPassword = false;
    for (Token t : s.st.tokens) {
      if (t.memberId == u.id && !t.access.equals(r.str("token")) && !t.refresh.equals(r.str("refresh_token"))) t.revoked = true;
    }
    return Model.map();
  }

  /** Multipart: token, sign (over the token only) and the picture as part "file". */
  private Object setInfo(Req r) throws Exception {
    if (!Req.signOk(Model.pick(r.params, "token"), s.st.clientSecret, List.of())) throw new ApiError(400, 40003, "sign does not match");
    User u = s.auth(r);
    if (!r.files.isEmpty()) u.avatarHash = s.putBlob(r.files.get(0).data, null);
    if (!r.str("member_name").isEmpty()) u.name = r.str("member_name");
    return Model.map("avatar", avatar(u));
  }

  private List<Object> devices(User u, Req r) {
    Token cur = s.token(r.str("token"));
    return s.devices(u.id).stream().map(d -> {
      int mine = cur != null && cur.deviceId == d.id ? 1 : 0;
      return (Object) Model.map("device_id", d.id, "is_current_device", mine, "os_name", d.osName, "os_version", d.osVersion,
          "last_activity", d.lastActivity, "allow_edit", 1 - mine, "allow_delete", 1 - mine, "state", d.state,
          "device_name", d.name, "device", d.info);
    }).collect(Collectors.toList());
  }

  private Device ownDevice(Req r) {
    User u = s.auth(r);
    Device d = s.device(r.num("device_id", 0));
    if (d == null || d.memberId != u.id) throw Store.notFound("device");
    return d;
  }

  private Object notices(Req r) {
    User u = s.auth(r);
    long since = r.lng("dateline", 0);
    List<Object> updates = Store.where(s.st.notices, n -> n.memberId == u.id && n.dateline >= since).stream()
        .sorted(Comparator.comparingLong((Notice n) -> n.dateline).reversed())
        .map(n -> (Object) Model.map("id", n.id, "dateline", n.dateline, "render_content", n.content, "org_logo", "",
            "member_photo", "", "mount_id", n.mountId, "fullpath", n.fullpath, "filehash", n.filehash, "dir", n.dir,
            "sort", 0, "member_name", n.memberName, "opts", List.of(),
            "property", Model.map("metadata", n.fullpath.isEmpty() ? Model.map() : Model.map("mount_id", n.mountId,
                "dir", n.dir, "fullpath", n.fullpath, "hash", n.hash, "content", n.content), "state", n.state)))
        .collect(Collectors.toList());
    return Model.map("dateline", Store.now(), "update_count", updates.size(), "updates", updates);
  }

  private Shortcut shortcut(User u, Req r) {
    return Store.first(s.st.shortcuts, x -> x.memberId == u.id && x.type == r.num("type", 0) && x.value == r.num("value", 0));
  }

  private Map<String, Object> shortcutJson(Shortcut sc) {
    return Model.map("type", sc.type, "value", sc.value, "hash", sc.hash, "dateline", sc.dateline);
  }

  private Label label(User u, int id) {
    Label l = Store.first(s.st.labels, x -> x.id == id && x.memberId == u.id);
    if (l == null) throw Store.notFound("label");
    return l;
  }

  static Map<String, Object> labelJson(Label l) {
    return Model.map("id", l.id, "type", l.type, "name", l.name, "color", l.color);
  }
}
