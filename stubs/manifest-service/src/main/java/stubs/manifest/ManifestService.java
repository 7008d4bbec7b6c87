// Stand-in for the vendor's Manifest service (org lookup, OpenID configuration, client-credentials
// token, Manifest API, location config), which can't be had here. It serves what it computes from
// data.json over HTTPS with the made-up certificate in keystore.p12.
package stubs.manifest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ManifestService {
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final Pattern SEARCH = Pattern.compile(
      "'((?:[^'\\\\]|\\\\.)*)' in lower\\(version \\+ ' \\[' \\+ left\\(release,8\\) \\+ '\\]'\\)");
  private static ManifestService running;

  private final JsonObject data;
  private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
  private final HttpsServer server;

  private ManifestService(File folder, int port) throws Exception {
    try (InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(folder, "data.json")), StandardCharsets.UTF_8)) {
      data = JsonParser.parseReader(reader).getAsJsonObject();
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(new File(folder, "keystore.p12"))) {
      keyStore.load(in, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
  }

  /** Usage: ManifestService [folder holding data.json and keystore.p12] [port]; runs until stopped. */
  public static void main(String[] args) throws Exception {
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
    new ManifestService(new File(args.length > 0 ? args[0] : "stubs/manifest-service"), port);
    System.out.println("Manifest service stand-in listening on https://127.0.0.1:" + port + "/");
  }

  /** The one instance of this JVM, on port 443, serving the folder named by the manifest.service.dir property. */
  public static synchronized ManifestService running() throws Exception {
    if (running == null) {
      running = new ManifestService(new File(System.getProperty("manifest.service.dir", "stubs/manifest-service")), 443);
    }
    return running;
  }

  /** Forgets every token issued, as a restart does. */
  public void forgetTokens() {
    tokens.clear();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
    String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/";
    JsonElement body;
    int code = 200;
    if (path.equals("/orglookup/")) {
      JsonObject client = client(query.get("clientId"));
      body = client == null ? error("unknown_client", "No organization for this client") : object("wellKnown", base + "auth/" + query.get("clientId"));
      code = client == null ? 404 : 200;
    } else if (path.startsWith("/auth/") && path.endsWith("/openid-configuration")) {
      // Only token_endpoint is given; an OpenID Connect discovery document must also name issuer,
      // jwks_uri and its other required fields, which a client reading them won't find here.
      body = object("token_endpoint", base + "auth/token");
    } else if (path.equals("/auth/token") && exchange.getRequestMethod().equals("POST")) {
      // Client credentials are read only from the form body; OAuth 2.0 servers must also accept
      // them as HTTP Basic authentication, which here ends in 401.
      Map<String, String> request = form(new String(readAll(exchange), StandardCharsets.UTF_8));
      JsonObject client = client(request.get("client_id"));
      String scope = request.getOrDefault("scope", "");
      if (client == null || !client.get("secret").getAsString().equals(request.get("client_secret"))) {
        code = 401;
        body = error("invalid_client", "Unknown client or wrong secret");
      } else if (!"client_credentials".equals(request.get("grant_type")) || !scope.startsWith("axis/")) {
        code = 400;
        body = error("invalid_request", "Expected grant_type client_credentials and an axis/<stage> scope");
      } else {
        // The answer holds only access_token, without the token_type that an OAuth 2.0 token
        // response must carry, and without expires_in.
        body = object("access_token", issueToken(client, scope.substring(5)));
      }
    } else if (path.startsWith("/manifest/") || path.startsWith("/config/")) {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      // "Bearer " is matched case-sensitively, while HTTP treats authentication scheme names as
      // case-insensitive, so "bearer ..." gets 401 here.
      JsonObject client = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
      if (client == null) {
        code = 401;
        body = error("unauthorized", "Missing, unknown or forgotten token");
      } else {
        body = manifest(path, query, client);
        code = body == null ? 404 : 200;
      }
    } else {
      body = null;
      code = 404;
    }
    byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private JsonElement manifest(String path, Map<String, String> query, JsonObject client) {
    if (path.equals("/config/location")) {
      return data.get("locations");
    }
    // Walk down the client's data: each level holds the children of the item that the query names.
    JsonArray products = client.getAsJsonArray("products");
    JsonArray envs = children(products, "product", query.get("product"), "envs");
    JsonArray repositories = children(envs, "env", query.get("env"), "repositories");
    JsonArray allReleases = children(repositories, "repository", query.get("repository"), "releases");
    switch (path) {
      case "/manifest/product":
        return items(products, "product", query.get("product"), "envs");
      case "/manifest/env":
        return items(envs, "env", query.get("env"), "repositories");
      case "/manifest/repository":
        return items(repositories, "repository", query.get("repository"), "releases");
      case "/manifest/release":
        return releases(allReleases, query);
      default:
        return null;
    }
  }

  private static JsonArray releases(JsonArray all, Map<String, String> query) {
    List<JsonObject> found = new ArrayList<>();
    String search = null;
    if (query.containsKey("searchQuery")) {
      Matcher matcher = SEARCH.matcher(query.get("searchQuery"));
      search = matcher.matches() ? matcher.group(1).replaceAll("\\\\(.)", "$1").toLowerCase() : "\0";
    }
    for (JsonElement element : items(all, "release", query.get("release"), null)) {
      JsonObject release = element.getAsJsonObject();
      String id = release.get("release").getAsString();
      String shown = (release.get("version").getAsString() + " [" + id.substring(0, Math.min(8, id.length())) + "]").toLowerCase();
      if (search == null || shown.contains(search)) {
        found.add(release);
      }
    }
    if ("createdTime".equals(query.get("sortField"))) {
      int direction = "backward".equals(query.get("sortDirection")) ? -1 : 1;
      found.sort((a, b) -> direction * a.get("createdTime").getAsString().compareTo(b.get("createdTime").getAsString()));
    }
    int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : found.size();
    JsonArray result = new JsonArray();
    found.stream().limit(limit).forEach(result::add);
    return result;
  }

  /** Copies of the items whose idKey equals id (all when id is null), without their children. */
  private static JsonArray items(JsonArray all, String idKey, String id, String childKey) {
    JsonArray result = new JsonArray();
    for (JsonElement element : all) {
      JsonObject item = element.getAsJsonObject().deepCopy();
      if (id == null || id.equals(item.get(idKey).getAsString())) {
        if (childKey != null) {
          item.remove(childKey);
        }
        result.add(item);
      }
    }
    return result;
  }

  /** The children of the item whose idKey equals id, or none when no id is given or none matches. */
  private static JsonArray children(JsonArray all, String idKey, String id, String childKey) {
    for (JsonElement element : all) {
      if (id != null && id.equals(element.getAsJsonObject().get(idKey).getAsString())) {
        return element.getAsJsonObject().getAsJsonArray(childKey);
      }
    }
    return new JsonArray();
  }

  private JsonObject client(String clientId) {
    for (JsonElement client : data.getAsJsonArray("clients")) {
      if (client.getAsJsonObject().get("clientId").getAsString().equals(clientId)) {
        return client.getAsJsonObject();
      }
    }
    return null;
  }

  private String issueToken(JsonObject client, String stage) {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    JsonObject payload = object("https://snxd.com/aud", "prod".equals(stage) ? "https://api.deploy.example/" : "https://api-" + stage + ".deploy.example/");
    payload.addProperty("sub", client.get("clientId").getAsString());
    String token = encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
        + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + "." + UUID.randomUUID();
    tokens.put(token, client);
    return token;
  }

  private static JsonObject object(String key, String value) {
    JsonObject object = new JsonObject();
    object.addProperty(key, value);
    return object;
  }

  private static JsonObject error(String error, String description) {
    JsonObject object = object("error", error);
    object.addProperty("error_description", description);
    return object;
  }

  private static Map<String, String> form(String encoded) throws IOException {
    Map<String, String> values = new HashMap<>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String pair : encoded.split("&")) {
        int equals = pair.indexOf('=');
        values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
      }
    }
    return values;
  }

  private static byte[] readAll(HttpExchange exchange) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int read; (read = exchange.getRequestBody().read(buffer)) > 0; ) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }
}
