/*
 * Replacement server standing in for the product's cloud-drive server (stubs/server).
 * Model: the plain records the server keeps. Everything lives in one State object that is
 * written to <data>/state.json; file bytes live in <data>/blobs/.
 */
package com.velvovik.server;

import java.util.*;

final class Model {
  private Model() {
  }

  /** Everything the server knows. Plain public fields so Gson can write and read it whole. */
  static final class State {
    int nextId = 100;
    String clientId, clientSecret, previewSecret, urlKey;
    long tokenTtl = 7200;
    List<User> users = new ArrayList<>();
    List<Ent> ents = new ArrayList<>();
    List<Group> groups = new ArrayList<>();
    List<Role> roles = new ArrayList<>();
    List<Lib> libs = new ArrayList<>();
    List<Node> nodes = new ArrayList<>();
    List<Label> labels = new ArrayList<>();
    List<FavFile> favFiles = new ArrayList<>();
    List<Shortcut> shortcuts = new ArrayList<>();
    List<Remark> remarks = new ArrayList<>();
    List<Link> links = new ArrayList<>();
    List<Device> devices = new ArrayList<>();
    List<Token> tokens = new ArrayList<>();
    List<Dialog> dialogs = new ArrayList<>();
    List<Msg> msgs = new ArrayList<>();
    List<Notice> notices = new ArrayList<>();
    List<PathPerm> pathPerms = new ArrayList<>();
    List<Upload> uploads = new ArrayList<>();
    List<Visit> visits = new ArrayList<>();
    List<LoginKey> loginKeys = new ArrayList<>();
    ClientRelease client;
  }

  /** The app's latest release (its APK kept as a blob) and the oldest version still let in. */
  static final class ClientRelease {
    String version, minVersion, name, filehash;
    /** Seed only: the APK's bytes, as text. */
    String content;
  }

  /** seed.json as Gson reads it, keys in snake_case. */
  static final class Seed {
    String clientId, clientSecret, previewSecret;
    long tokenTtl = 7200;
    List<Role> roles = new ArrayList<>();
    List<User> users = new ArrayList<>();
    List<SeedEnt> enterprises = new ArrayList<>();
    ClientRelease clientRelease;
  }

  static final class SeedEnt {
    String name, superAdmin;
    List<String> admins = new ArrayList<>();
    List<String> members = new ArrayList<>();
    List<SeedDept> departments = new ArrayList<>();
    List<SeedLib> libraries = new ArrayList<>();
  }

  static final class SeedDept {
    String key, name, parent;
    List<String> members = new ArrayList<>();
  }

  static final class SeedLib {
    String name;
    String description = "";
    String owner;
    String logo = "blue";
    Map<String, Integer> members = new LinkedHashMap<>();
    Map<String, Integer> departments = new LinkedHashMap<>();
    List<String> folders = new ArrayList<>();
    Map<String, String> files = new LinkedHashMap<>();
  }

  static final class User {
    int id;
    String account, email, name, password;
    String phone = "";
    String avatarHash = "";
    boolean disableNewDevice;
    /** Asked to change the password at the next login (seed flag), until it is changed. */
    boolean editPassword;
    long created;
  }

  /** A member's place in an enterprise. */
  static final class EntMember {
    int memberId;
    boolean admin;
    boolean createOrg = true;
    boolean publishNotice, manageMember;
    int state = 1;
    String title = "";
    long addtime;
  }

  static final class Ent {
    int id;
    String name;
    int superMemberId;
    long created;
    int historyLimit = 50;
    List<EntMember> members = new ArrayList<>();
  }

  /** A department of an enterprise. */
  static final class Group {
    int id, entId;
    String name;
    int parentId;
    int state = 1;
    List<Integer> memberIds = new ArrayList<>();
  }

  static final class Role {
    int id;
    String name;
    String description = "";
    boolean orgAdmin, defaultRole;
    List<String> permissions = new ArrayList<>();
  }

  static final class LibMember {
    int memberId, roleId;
    int state = 1;
    long addtime;
  }

  static final class LibGroup {
    int groupId, roleId;
    long addtime;
  }

  /** A library; each has one mount holding its files. */
  static final class Lib {
    int orgId, mountId, entId;
    String name;
    String description = "";
    String logo = "";
    int orgType, ownerId;
    String storagePoint = "local";
    long created;
    long sizeTotal = 10L * 1024 * 1024 * 1024;
    List<LibMember> members = new ArrayList<>();
    List<LibGroup> groups = new ArrayList<>();
  }

  static final class Version {
    String hid;
    int version;
    String filehash;
    long filesize, dateline;
    int memberId;
    String memberName, act;
  }

  /** A file or folder; mountId 0 with a dialogId holds chat attachments. */
  static final class Node {
    String hash;
    int mountId;
    String dialogId, path;
    boolean dir;
    long created;
    int createMemberId;
    String createMemberName;
    long modified;
    int lastMemberId;
    String lastMemberName;
    int lock, lockMemberId;
    String tag = "";
    boolean deleted;
    String deleteId;
    boolean deleteRoot;
    long deletedAt;
    int deletedBy;
    List<Version> versions = new ArrayList<>();

    Version current() {
      return versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }
  }

  static final class Label {
    int id, memberId, type;
    String name, color;
  }

  static final class FavFile {
    int memberId, favId;
    String nodeHash;
    long dateline;
  }

  static final class Shortcut {
    int memberId, type, value;
    String hash;
    long dateline;
  }

  static final class Remark {
    String nodeHash;
    int memberId;
    String memberName, message;
    long datelinems;
  }

  static final class Link {
    String code;
    int mountId;
    String nodeHash;
    int memberId;
    long startline, deadline;
    String auth = "";
    String password = "";
    String scope = "";
    int accessLimit = -1;
    int visits;
    long created;
  }

  static final class Device {
    int id, memberId;
    String key, name, osName, osVersion, info;
    int state = 1;
    long lastActivity;
  }

  static final class Token {
    String access, refresh;
    int memberId, deviceId;
    long expiresAt, refreshExpiresAt, issued;
    boolean revoked;
  }

  static final class LoginKey {
    String key;
    int memberId;
    long expiresAt;
  }

  static final class MemberDialog {
    int memberId;
    long readDateline, readChanged;
    int top, notDisturb;
    long settingChanged;
  }

  static final class Dialog {
    String id, name, type, creator;
    long created;
    int entId;
    long dateline;
    String lastMessage = "";  // the last message as the JSON of a message
    List<MemberDialog> members = new ArrayList<>();
  }

  static final class Msg {
    String id, dialogId;
    int sender;
    String senderName, act, content;
    long dateline;
    String property = "";
    String permission = "[]";
    String file = "[]";
    String metadata = "{}";
  }

  static final class Notice {
    int id, memberId;
    long dateline;
    String content;
    int mountId;
    String fullpath = "";
    String filehash = "";
    String hash = "";
    int dir;
    String memberName = "";
    int state;
  }

  /** Explicit rights on a path for one member or one department. */
  static final class PathPerm {
    int mountId;
    String path;
    boolean group;
    int id;
    List<String> permissions = new ArrayList<>();
  }

  static final class Upload {
    String session;
    int memberId, mountId;
    String dialogId, path, filehash;
    long createDateline, received;
    boolean done;
    String nodeHash;
    long created;
  }

  static final class Visit {
    int memberId;
    String nodeHash;
    long dateline;
  }

  /** The named parameters (and "sign") of a request, for checking a signature over only those. */
  static Map<String, String> pick(Map<String, String> params, String... keys) {
    Map<String, String> m = new LinkedHashMap<>();
    for (String k : keys) {
      if (params.containsKey(k)) m.put(k, params.get(k));
    }
    if (params.containsKey("sign")) m.put("sign", params.get("sign"));
    return m;
  }

  /** Small map builder for JSON replies, keeping key order. */
  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }
}
