/*
 * Replacement server standing in for the product's cloud-drive server (stubs/server).
 * ChatServer: the socket.io side (Socket.IO v2 / Engine.IO v3, what socket.io-client 1.0.0
 * speaks) — namespace "/dialog" for chat, the root namespace for document-preview progress —
 * and the chat REST paths (dialogs, read marks, settings, message pages, sharing to members).
 */
package com.velvovik.server;

import com.corundumstudio.socketio.*;
import com.google.gson.*;
import com.velvovik.server.Model.*;
import com.velvovik.server.Req.ApiError;

import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

final class ChatServer {
  private static final Set<String> CLIENT_ACTS = Set.of("message", "secret", "remind", "notice");
  private final Store s;
  private SocketIOServer server;
  private SocketIONamespace dialogs;
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(Main.daemon("socket-timer"));

  ChatServer(Store s) {
    this.s = s;
  }

  /** Starts socket.io on a free loopback port (reached through the front door); returns that port. */
  int start() throws Exception {
    int port;
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = probe.getLocalPort();
    }
    Configuration cfg = new Configuration();
    cfg.setHostname("127.0.0.1");
    cfg.setPort(port);
    cfg.setContext("/socket.io");
    cfg.getSocketConfig().setReuseAddress(true);
    server = new SocketIOServer(cfg);
    dialogs = server.addNamespace("/dialog");
    dialogs.addConnectListener(this::onDialogConnect);
    dialogs.addEventListener("sendMessage", Object.class, (client, data, ack) -> onEvent(client, data, true));
    dialogs.addEventListener("setDialogRead", Object.class, (client, data, ack) -> onEvent(client, data, false));
    server.addConnectListener(this::onPreviewConnect);
    // the preview's "password" message: no file here is encrypted, so there is nothing to open
    server.addEventListener("message", Object.class, (client, data, ack) -> { });
    server.start();
    return port;
  }

  void stop() {
    if (server != null) server.stop();
  }

  /**
   * Sends an event a moment after a connect: socket.io-client 1.0.0 hands events that arrive
   * before the namespace's CONNECT packet to listeners with the event name as first argument.
   */
  private void later(SocketIOClient client, String event, Object data) {
    timer.schedule(() -> client.sendEvent(event, data), 150, TimeUnit.MILLISECONDS);
  }

  private static Map<String, String> params(HandshakeData h, String... keys) {
    Map<String, String> m = new LinkedHashMap<>();
    for (String k : keys) if (h.getSingleUrlParam(k) != null) m.put(k, h.getSingleUrlParam(k));
    return m;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> errBody(ApiError e, String session) {
    Map<String, Object> body = new LinkedHashMap<>((Map<String, Object>) e.body);
    body.put("session_id", session);
    return body;
  }

  private static String room(int memberId) {
    return "m:" + memberId;
  }

  private static String text(JsonObject o, String key, String def) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
  }

  // --- the /dialog namespace

  /** Query token, dateline and sign (over token and dateline); answers "connected" or "err". */
  private void onDialogConnect(SocketIOClient client) {
    Map<String, String> p = params(client.getHandshakeData(), "token", "dateline", "sign");
    synchronized (s) {
      try {
        if (!Req.signOk(p, s.st.clientSecret, List.of())) throw new ApiError(400, 40003, "sign does not match");
        User u = s.auth(p.get("token"));
        client.set("member", u.id);
        client.joinRoom(room(u.id));
        later(client, "connected", Model.map("member_id", u.id, "member_name", u.name,
            "dateline", System.currentTimeMillis(), "session", client.getSessionId().toString()));
      } catch (ApiError e) {
        later(client, "err", errBody(e, ""));
      }
    }
  }

  /**
   * sendMessage (answered by "response" to the sender and "message" to the dialog's other
   * sockets) or setDialogRead (told as "dialogRead" to the reader's other sockets). The app
   * emits its payloads as JSON strings; objects are taken too.
   */
  private void onEvent(SocketIOClient client, Object data, boolean send) {
    JsonObject o;
    try {
      JsonElement el = data instanceof String ? new JsonParser().parse((String) data) : Req.GSON.toJsonTree(data);
      o = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    } catch (RuntimeException bad) {
      o = new JsonObject();
    }
    String session = text(o, "session_id", "");
    synchronized (s) {
      try {
        Integer id = client.get("member");
        User u = s.auth(client.getHandshakeData().getSingleUrlParam("token"));
        if (id == null || id != u.id) throw new ApiError(401, 40102, "not signed in on this socket");
        Dialog d = s.dialogFor(u, text(o, "dialog_id", ""));
        EntMember em = s.entMember(s.ent(d.entId), u.id);
        if (send && d.type.equals("notice") && !(em != null && em.publishNotice || s.entAdmin(s.ent(d.entId), u.id))) {
          throw Store.forbidden("no right to publish notices");
        }
        if (send) {
          String act = CLIENT_ACTS.contains(text(o, "act", "")) ? text(o, "act", "") : "message";
          Msg m = s.addMessage(d, u, act, text(o, "content", ""), text(o, "file", "[]"), text(o, "permission", "[]"),
              text(o, "metadata", "{}"), text(o, "property", ""));
          client.sendEvent("response", Model.map("session_id", session, "result", Store.msgJson(m)));
          push(d, m, client);
        } else {
          MemberDialog md = Store.md(d, u.id);
          md.readDateline = Math.max(md.readDateline, d.dateline);
          md.readChanged = System.currentTimeMillis();
          s.touch();
          dialogs.getRoomOperations(room(u.id)).sendEvent("dialogRead", client, Model.map("dialog_id", d.id, "read_dateline", md.readDateline));
        }
      } catch (ApiError e) {
        client.sendEvent("err", errBody(e, session));
      }
    }
  }

  /** Sends a stored message to every member's sockets, except the one that sent it. */
  void push(Dialog d, Msg m, SocketIOClient exclude) {
    if (dialogs == null) return;
    for (MemberDialog md : d.members) {
      if (exclude == null) dialogs.getRoomOperations(room(md.memberId)).sendEvent("message", Store.msgJson(m));
      else dialogs.getRoomOperations(room(md.memberId)).sendEvent("message", exclude, Store.msgJson(m));
    }
  }

  /**
   * Document preview: the root namespace with ext, filehash, url and sign (signed with the
   * "sign" of the m-doc server entry). There is no converter here: the file's own address is
   * handed back when "progress" reaches 100.
   */
  private void onPreviewConnect(SocketIOClient client) {
    Map<String, String> p = params(client.getHandshakeData(), "ext", "filehash", "url", "sign");
    if (!p.containsKey("filehash")) return;
    String url = p.getOrDefault("url", "");
    if (!Req.signOk(p, s.st.previewSecret, List.of())) {
      later(client, "err", Model.map("error_code", 40003, "error_msg", "sign does not match"));
    } else if (!s.hasBlob(p.get("filehash")) || !url.startsWith(s.base() + "/")) {
      later(client, "err", Model.map("error_code", 40402, "error_msg", "file not found"));
    } else {
      for (int i = 1; i <= 3; i++) {
        int progress = i == 3 ? 100 : i * 30;
        timer.schedule(() -> client.sendEvent("progress", Model.map("isencrypted", 0, "progress", progress,
            "url", progress == 100 ? url : "")), 150L * i, TimeUnit.MILLISECONDS);
      }
    }
  }

  // --- chat REST

  /** The member's dialogs whose value changed after "dateline", newest first (the app's cursor is the first). */
  private Object changed(Req r, ToLongFunction<MemberDialog> when, boolean settings) {
    User u = s.auth(r);
    long since = r.lng("dateline", 0);
    List<Object> list = s.st.dialogs.stream().filter(d -> Store.md(d, u.id) != null && when.applyAsLong(Store.md(d, u.id)) > since)
        .sorted(Comparator.comparingLong((Dialog d) -> when.applyAsLong(Store.md(d, u.id))).reversed())
        .map(d -> (Object) (settings ? Model.map("dialog_id", d.id, "dateline", Store.md(d, u.id).settingChanged,
            "setting", Store.settingJson(Store.md(d, u.id)))
            : Model.map("dialog_id", d.id, "read_dateline", Store.md(d, u.id).readDateline)))
        .collect(Collectors.toList());
    return Model.map("count", list.size(), "list", list);
  }

  void register(Router r) {
    r.get("/dialogs2", req -> {
      User u = s.auth(req);
      List<Object> list = s.st.dialogs.stream().filter(d -> Store.md(d, u.id) != null && d.dateline > req.lng("dateline", 0))
          .sorted(Comparator.comparingLong((Dialog d) -> d.dateline).reversed()).map(d -> (Object) s.dialogJson(d, u.id))
          .collect(Collectors.toList());
      return Model.map("count", list.size(), "list", list);
    });
    r.get("/dialogs/read", req -> changed(req, md -> md.readDateline, false));
    r.get("/dialogs/setting", req -> changed(req, md -> md.settingChanged, true));
    r.prefix("/dialog/", this::dialogPath);
    r.post("/file", this::shareToMembers);
  }

  /** /dialog/ID, /dialog/ID/message, /dialog/ID/messages and PUT /dialog/ID/member. */
  private Object dialogPath(Req r) {
    User u = s.auth(r);
    String[] parts = r.path.substring(8).split("/");
    Dialog d = s.dialogFor(u, URLDecoder.decode(parts[0].replace("+", "%2B"), StandardCharsets.UTF_8));
    String what = parts.length > 1 ? parts[1] : "";
    if (what.isEmpty()) return s.dialogJson(d, u.id);
    if (what.equals("member")) {
      MemberDialog md = Store.md(d, u.id);
      if (r.has("top")) md.top = r.num("top", 0) > 0 ? 1 : 0;
      if (r.has("not_disturb")) md.notDisturb = r.num("not_disturb", 0) > 0 ? 1 : 0;
      md.settingChanged = System.currentTimeMillis();
      Map<String, Object> out = Model.map("dialog_id", d.id, "setting", Store.settingJson(md), "dateline", md.settingChanged);
      if (dialogs != null) dialogs.getRoomOperations(room(u.id)).sendEvent("dialogSetting", out);
      return out;
    }
    if (!what.equals("message") && !what.equals("messages")) throw new ApiError(404, 40400, "no such path");
    // "message" with direction "down" pages forward from the dateline; "up" and "messages" take the newest;
    // "up" includes the message at the dateline, which the app's stored ranges count as still to fetch
    boolean latest = what.equals("messages");
    long at = latest ? r.lng("from_dateline", 0) : r.lng("dateline", 0);
    int size = Math.max(1, r.num("size", latest ? 10 : 20));
    boolean down = latest || "down".equals(r.str("direction"));
    List<Msg> pick = Store.where(s.st.msgs, m -> m.dialogId.equals(d.id) && (down ? m.dateline > at : (at <= 0 || m.dateline <= at)));
    pick.sort(Comparator.comparingLong(m -> m.dateline));
    pick = down && !latest ? pick.subList(0, Math.min(size, pick.size())) : pick.subList(Math.max(0, pick.size() - size), pick.size());
    List<Object> list = pick.stream().sorted(Comparator.comparingLong((Msg m) -> m.dateline).reversed()).map(Store::msgJson)
        .collect(Collectors.toList());
    return Model.map("count", list.size(), "list", list);
  }

  /** POST /file: a file message to each receiver in their private dialog; replies with a bare array. */
  private Object shareToMembers(Req r) {
    User u = s.auth(r);
    List<Integer> receivers = OrgApi.ids(r.need("receiver"));
    if (receivers.isEmpty() || receivers.stream().anyMatch(id -> s.user(id) == null)) throw Store.notFound("receiver");
    List<Object> out = new ArrayList<>();
    for (int id : receivers) {
      Dialog d = s.privateDialog(u.id, id, r.num("ent_id", 0));
      Msg m = s.addMessage(d, u, "message", r.str("content"), r.str("file"), r.str("permission"),
          Req.GSON.toJson(Model.map("deadline", r.str("deadline"), "sender_name", u.name)), "");
      push(d, m, null);
      out.add(Store.msgJson(m));
    }
    return out;
  }
}
