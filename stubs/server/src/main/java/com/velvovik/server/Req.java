/*
 * Replacement server standing in for the product's cloud-drive server (stubs/server).
 * Req: one HTTP exchange — its parameters (query, form, JSON or multipart body), the signature
 * check the app's BaseHttpEngine.buildSign implies, and the JSON replies.
 */
package com.velvovik.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Req {
  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

  /** An error reply: HTTP status plus {"error_code","error_msg"} (or the OAuth shape). */
  static final class ApiError extends RuntimeException {
    final int status;
    final Object body;

    ApiError(int status, int code, String msg) {
      super(msg);
      this.status = status;
      this.body = Model.map("error_code", code, "error_msg", msg);
    }

    ApiError(int status, Object body) {
      super(String.valueOf(body));
      this.status = status;
      this.body = body;
    }

    static ApiError oauth(int status, String error, String description) {
      return new ApiError(status, Model.map("error", error, "error_description", description));
    }
  }

  /** One part of a multipart body. */
  static final class Part {
    String name;
    String filename;
    byte[] data;
  }

  final HttpExchange ex;
  final String method;
  final String path;
  final Map<String, String> params = new LinkedHashMap<>();
  final List<Part> files = new ArrayList<>();
  byte[] rawBody = new byte[0];
  boolean multipart;
  private boolean answered;

  Req(HttpExchange ex) throws IOException {
    this.ex = ex;
    this.method = ex.getRequestMethod().toUpperCase();
    this.path = ex.getRequestURI().getRawPath();
    parseForm(ex.getRequestURI().getRawQuery());
    String type = header("Content-Type");
    type = type == null ? "" : type.toLowerCase();
    if (method.equals("GET") || method.equals("HEAD")) return;
    rawBody = ex.getRequestBody().readAllBytes();
    if (type.startsWith("multipart/form-data")) {
      multipart = true;
      parseMultipart(header("Content-Type"));
    } else if (type.contains("json")) {
      try {
        for (Map.Entry<String, JsonElement> e : new JsonParser().parse(new String(rawBody, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
          params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
      } catch (RuntimeException notAnObject) {
        // only the query's params then
      }
    } else if (type.isEmpty() || type.startsWith("application/x-www-form-urlencoded")) {
      parseForm(new String(rawBody, StandardCharsets.UTF_8));
    }
  }

  private void parseForm(String s) {
    if (s == null || s.isEmpty()) return;
    for (String pair : s.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      try {
        params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
      } catch (IllegalArgumentException bad) {
        params.put(k, v);
      }
    }
  }

  /** multipart/form-data as MultipartUploader writes it: text fields become params, file parts files. */
  private void parseMultipart(String type) {
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
    if (!b.find()) return;
    for (String part : new String(rawBody, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
      int cut = part.indexOf("\r\n\r\n");
      if (cut < 0) continue;
      String head = new String(part.substring(0, cut).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
      String data = part.substring(cut + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
      Matcher name = Pattern.compile("[ ;]name=\"([^\"]*)\"").matcher(head);
      Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
      Part p = new Part();
      p.name = name.find() ? name.group(1) : null;
      p.filename = file.find() ? file.group(1) : null;
      p.data = data.getBytes(StandardCharsets.ISO_8859_1);
      if (p.filename != null) files.add(p);
      else if (p.name != null) params.put(p.name, new String(p.data, StandardCharsets.UTF_8));
    }
  }

  String header(String name) {
    return ex.getRequestHeaders().getFirst(name);
  }

  String str(String key) {
    String v = params.get(key);
    return v == null ? "" : v;
  }

  /** A required parameter; a missing one answers 400 with error_code 40001. */
  String need(String key) {
    String v = params.get(key);
    if (v == null || v.isEmpty()) throw new ApiError(400, 40001, "missing parameter: " + key);
    return v;
  }

  int num(String key, int def) {
    try {
      return Integer.parseInt(str(key).trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  long lng(String key, long def) {
    try {
      return Long.parseLong(str(key).trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  boolean has(String key) {
    return params.containsKey(key);
  }

  // --- signature

  /** Base64 of HMAC-SHA1 of data keyed by secret (the app's TextFormatter.getSign). */
  static String hmac(String data, String secret) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The string BaseHttpEngine.buildSign signs: values in String.compareTo order of their keys,
   * each but the last followed by "\n", excluded keys left out except when last. With
   * skipEmpty, empty values of non-last keys are left out too (what the app signs when such a
   * value was null and the query string still carried the key).
   */
  static String joined(Map<String, String> params, Collection<String> exclude, boolean skipEmpty) {
    List<String> keys = new ArrayList<>(params.keySet());
    keys.remove("sign");
    Collections.sort(keys);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < keys.size(); i++) {
      String v = params.get(keys.get(i));
      if (i == keys.size() - 1) {
        sb.append(v);
      } else if (!exclude.contains(keys.get(i)) && v != null && !(skipEmpty && v.isEmpty())) {
        sb.append(v).append('\n');
      }
    }
    return sb.toString();
  }

  static boolean signOk(Map<String, String> params, String secret, Collection<String> exclude) {
    String sign = params.get("sign");
    if (sign == null || sign.isEmpty()) return false;
    sign = sign.replace(' ', '+'); // a Base64 "+" sent unescaped in a query reads back as a space
    return sign.equals(hmac(joined(params, exclude, false), secret))
        || sign.equals(hmac(joined(params, exclude, true), secret));
  }

  // --- replies

  boolean answered() {
    return answered;
  }

  void json(int status, Object body) throws IOException {
    byte[] bytes = (body instanceof JsonObject ? body.toString() : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
    send(status, "application/json; charset=utf-8", bytes);
  }

  void send(int status, String type, byte[] bytes) throws IOException {
    answered = true;
    ex.getResponseHeaders().set("Content-Type", type);
    if (method.equals("HEAD")) {
      ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
      ex.sendResponseHeaders(status, -1);
    } else {
      ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(bytes);
      }
    }
    ex.close();
  }

  void redirect(String location) throws IOException {
    ex.getResponseHeaders().set("Location", location);
    send(302, "text/plain; charset=utf-8", ("-> " + location).getBytes(StandardCharsets.UTF_8));
  }
}
