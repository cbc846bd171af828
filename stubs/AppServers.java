/*
 * Stand-in for the app's own servers, https://app-global.example and https://app-ru.example, for
 * runs and tests on this machine: one HTTPS server on the JDK alone that serves both names as two
 * sites, told apart by the Host header, each with its own store. It does the work that the app's
 * callers expect from what they send: pings, event batches, forget, day uploads, ski-buddy groups,
 * and the files of a folder (version.json, the APK, resort maps, weather).
 *
 *   java stubs/AppServers.java [--port 443] [--keys target/stub] [--site target/stub/site]
 *        [--store target/stub/store] [--day-cap BYTES] [--store-cap BYTES]
 *
 * On its first start it makes, with keytool, a self-signed certificate for both names, a trust
 * store holding it and a hosts file that maps both names to 127.0.0.1, all in the keys folder: the
 * app's JVM takes them as -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file. Everything that it
 * stores is kept as files under store/<host>/, emptied at each start, and it prints a line per
 * request. A day over --day-cap (unpacked) is refused with 413, one that would take the site's
 * stored days past --store-cap with 507; a failure of its own store answers 500.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServers {
  static final String[] HOSTS = {"app-global.example", "app-ru.example"};
  static final String PASSWORD = "zenbevex";

  static Path site, store;
  static long dayCap = 8 << 20, storeCap = 64 << 20;

  public static void main(String[] args) throws Exception {
    Map<String, String> opt = new HashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
    int port = Integer.parseInt(opt.getOrDefault("--port", "443"));
    Path keys = Path.of(opt.getOrDefault("--keys", "target/stub"));
    site = Path.of(opt.getOrDefault("--site", keys.resolve("site").toString()));
    store = Path.of(opt.getOrDefault("--store", keys.resolve("store").toString()));
    dayCap = Long.parseLong(opt.getOrDefault("--day-cap", String.valueOf(dayCap)));
    storeCap = Long.parseLong(opt.getOrDefault("--store-cap", String.valueOf(storeCap)));

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
    // each start begins with an empty store; what a run stored stays until the next start
    delete(store);
    Files.createDirectories(store);
    server.setHttpsConfigurator(new HttpsConfigurator(tls(keys)));
    server.createContext("/", AppServers::handle);
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.start();
    System.out.println("serving " + String.join(", ", HOSTS) + " on 127.0.0.1:" + port
        + ", files from " + site + ", store in " + store);
  }

  /** The certificate, trust store and hosts file, made once. */
  static SSLContext tls(Path keys) throws Exception {
    Files.createDirectories(keys);
    Path server = keys.resolve("server.p12"), trust = keys.resolve("trust.p12"),
        cert = keys.resolve("server.crt");
    if (!Files.exists(server) || !Files.exists(trust)) {
      Files.deleteIfExists(server);
      Files.deleteIfExists(trust);
      keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
          "-validity", "3650", "-dname", "CN=" + HOSTS[0],
          "-ext", "SAN=dns:" + HOSTS[0] + ",dns:" + HOSTS[1],
          "-keystore", server.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
      keytool("-exportcert", "-rfc", "-alias", "stub", "-file", cert.toString(),
          "-keystore", server.toString(), "-storepass", PASSWORD);
      keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
          "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }
    Files.writeString(keys.resolve("hosts"), "127.0.0.1 " + String.join(" ", HOSTS) + "\n");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(server)) { ks.load(in, PASSWORD.toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASSWORD.toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  static void keytool(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IOException("keytool failed: " + cmd);
  }

  static void handle(HttpExchange ex) {
    int status = 500;
    String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
    try {
      byte[] body = ex.getRequestBody().readAllBytes();
      String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
      Reply r;
      if (!List.of(HOSTS).contains(host)) r = new Reply(404, "{\"error\":\"unknown host\"}");
      else if (method.equals("GET")) r = file(path);
      else r = api(store.resolve(host), method + " " + path, query(ex.getRequestURI().getRawQuery()),
          body, ex.getRequestHeaders().getFirst("x-phone"));
      status = r.status;
      byte[] out = r.body;
      ex.getResponseHeaders().set("content-type", r.type);
      ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
      try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    } catch (Exception e) {
      e.printStackTrace();
      try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
    } finally {
      ex.close();
      System.out.println(host + " " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
    }
  }

  record Reply(int status, byte[] body, String type) {
    Reply(int status, String json) { this(status, json.getBytes(StandardCharsets.UTF_8), "application/json"); }
  }

  static Reply file(String path) throws IOException {
    Path f = site.resolve(path.substring(1)).normalize();
    if (!f.startsWith(site.normalize()) || !Files.isRegularFile(f)) return new Reply(404, "{\"error\":\"not found\"}");
    String type = f.toString().endsWith(".json") ? "application/json"
        : f.toString().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    return new Reply(200, Files.readAllBytes(f), type);
  }

  static final Pattern ID = Pattern.compile("[A-Za-z0-9-]{1,64}");
  static final Pattern DAY = Pattern.compile("[A-Za-z0-9_-]{1,80}\\.sks");
  static final Pattern CODE = Pattern.compile("[RC][A-HJ-NP-Z2-9]{7}");

  /** The API of one site; its files lie under dir. */
  static synchronized Reply api(Path dir, String call, Map<String, String> q, byte[] body, String phone)
      throws IOException {
    switch (call) {
      case "POST /api/collect/ping": {
        Files.createDirectories(dir);
        append(dir.resolve("pings.jsonl"), flat(body));
        return new Reply(200, "{\"ok\":true}");
      }
      case "POST /api/collect/event": {
        String id = field(body, "id");
        if (id == null || !ID.matcher(id).matches()) return new Reply(400, "{\"error\":\"bad id\"}");
        Files.createDirectories(dir.resolve(id));
        append(dir.resolve(id).resolve("events.jsonl"), flat(body));
        return new Reply(200, "{\"ok\":true}");
      }
      case "POST /api/collect/forget": {
        String id = field(body, "id");
        if (id == null || !ID.matcher(id).matches()) return new Reply(400, "{\"error\":\"bad id\"}");
        delete(dir.resolve(id));
        return new Reply(200, "{\"ok\":true}");
      }
      case "PUT /api/collect/day": {
        String id = q.get("id"), name = q.get("name");
        if (id == null || !ID.matcher(id).matches() || name == null || !DAY.matcher(name).matches())
          return new Reply(400, "{\"error\":\"bad name\"}");
        byte[] day;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
          day = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, dayCap + 1));
        } catch (IOException e) {
          return new Reply(400, "{\"error\":\"not gzip\"}");
        }
        if (day.length > dayCap) return new Reply(413, "{\"error\":\"too large\"}");
        if (size(dir) + day.length > storeCap) return new Reply(507, "{\"error\":\"store full\"}");
        Path days = dir.resolve(id).resolve("days");
        Files.createDirectories(days);
        Files.write(days.resolve(name), day);
        if (phone != null) Files.writeString(days.resolve(name + ".phone.json"), phone);
        return new Reply(200, "{\"ok\":true}");
      }
      case "POST /api/collect/group":
        return group(dir.resolve("groups"), body);
      default:
        return new Reply(404, "{\"error\":\"not found\"}");
    }
  }

  /** A member's message: stored as its last state; the reply is the group as it stands. */
  static Reply group(Path dir, byte[] body) throws IOException {
    String code = field(body, "group"), id = field(body, "id");
    if (code == null || !CODE.matcher(code).matches() || id == null || !ID.matcher(id).matches())
      return new Reply(400, "{\"error\":\"bad group\"}");
    Path members = dir.resolve(code);
    Files.createDirectories(members);
    Path me = members.resolve(id + ".json");
    if ("true".equals(field(body, "leave"))) {
      Files.deleteIfExists(me);
    } else {
      // a message without a position keeps the last one known
      String old = Files.exists(me) ? Files.readString(me) : "{}";
      StringBuilder m = new StringBuilder("{\"id\":" + quote(id));
      m.append(",\"name\":").append(quote(String.valueOf(field(body, "name"))));
      for (String k : new String[] {"lat", "lon", "alt", "acc", "battery"}) {
        String v = field(body, k);
        if (v == null) v = field(old.getBytes(StandardCharsets.UTF_8), k);
        if (v != null) m.append(",\"").append(k).append("\":").append(v);
      }
      m.append(",\"sos\":").append("true".equals(field(body, "sos")));
      String at = field(body, "at");
      m.append(",\"at\":").append(at == null ? String.valueOf(System.currentTimeMillis()) : at);
      Files.writeString(me, m.append('}').toString());
    }
    List<String> all = new ArrayList<>();
    try (Stream<Path> s = Files.list(members)) {
      for (Path p : s.sorted().toList()) all.add(Files.readString(p));
    }
    return new Reply(200, "{\"members\":[" + String.join(",", all) + "]}");
  }

  /** A top-level value of a JSON object, as text (strings unquoted); enough for what the app sends. */
  static String field(byte[] json, String key) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(key)
        + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-+0-9.eE]+|true|false|null)").matcher(new String(json, StandardCharsets.UTF_8));
    if (!m.find() || m.group(1).equals("null")) return null;
    return m.group(2) != null ? m.group(2) : m.group(1);
  }

  static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  static String flat(byte[] body) {
    return new String(body, StandardCharsets.UTF_8).replace('\n', ' ');
  }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw != null) for (String kv : raw.split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  static void append(Path f, String line) throws IOException {
    Files.writeString(f, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  /** Bytes of the days stored on a site. */
  static long size(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return 0;
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(p -> p.toString().endsWith(".sks")).mapToLong(p -> p.toFile().length()).sum();
    }
  }

  static void delete(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (File f : s.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).toList()) f.delete();
    }
  }
}
