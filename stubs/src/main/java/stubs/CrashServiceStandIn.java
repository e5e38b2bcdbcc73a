package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the crash-reporting service and its OAuth token server, which can't be had here.
 * Started as {@code java -cp <stubs jar> stubs.CrashServiceStandIn <port> <folder>}, it writes
 * {@code <folder>/service-account.json} (a fresh RSA key, token_uri pointing at itself) and serves
 * on 127.0.0.1:
 * <ul>
 * <li>POST /token: a bearer token for a JWT assertion signed with that key;</li>
 * <li>POST /v1/apps/{id}/symbolFileUploadLocation?key=K: {"uploadUrl","uploadKey"};</li>
 * <li>PUT {uploadUrl}: stores the file;</li>
 * <li>POST /v1/apps/{id}/symbolFileMappings:upsert?key=K: records app, key, version and the
 * stored file, and prints a line.</li>
 * </ul>
 * Failures answer 4xx with {"error":{"message":"..."}}.
 */
public class CrashServiceStandIn {
  private static final Pattern UPLOAD_LOCATION =
      Pattern.compile("/v1/apps/([^/]+)/symbolFileUploadLocation");
  private static final Pattern UPSERT = Pattern.compile("/v1/apps/([^/]+)/symbolFileMappings:upsert");
  private static final String CLIENT_EMAIL = "uploader@crash-service-stand-in.local";

  /** A mapping file recorded by an upsert. */
  public static class Mapping {
    public final String appId;
    public final String apiKey;
    public final String versionCode;
    public final byte[] file;

    Mapping(String appId, String apiKey, String versionCode, byte[] file) {
      this.appId = appId;
      this.apiKey = apiKey;
      this.versionCode = versionCode;
      this.file = file;
    }
  }

  public final List<Mapping> mappings = new CopyOnWriteArrayList<>();
  public final AtomicInteger requests = new AtomicInteger();
  public final String baseUrl;
  public final File serviceAccountFile;
  private final HttpServer mServer;
  private final PublicKey mPublicKey;
  private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
  private final Map<String, String> mUploadApps = new ConcurrentHashMap<>();
  private final Map<String, byte[]> mUploads = new ConcurrentHashMap<>();

  /** Port 0 takes a free port. */
  public CrashServiceStandIn(int port, File folder) throws IOException, GeneralSecurityException {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    baseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    mPublicKey = keys.getPublic();
    // PKCS8 PEM, its line breaks escaped for JSON.
    String pem = "-----BEGIN PRIVATE KEY-----\\n"
        + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
            .replace("\r\n", "\\n")
        + "\\n-----END PRIVATE KEY-----\\n";
    folder.mkdirs();
    serviceAccountFile = new File(folder, "service-account.json");
    try (OutputStream out = new FileOutputStream(serviceAccountFile)) {
      out.write(("{\"type\":\"service_account\",\"project_id\":\"stand-in\","
          + "\"private_key_id\":\"" + UUID.randomUUID() + "\",\"private_key\":\"" + pem + "\","
          + "\"client_email\":\"" + CLIENT_EMAIL + "\",\"client_id\":\"1\","
          + "\"token_uri\":\"" + baseUrl + "/token\"}").getBytes(StandardCharsets.UTF_8));
    }
    mServer.createContext("/", this::handle);
    mServer.start();
  }

  public void stop() {
    mServer.stop(0);
  }

  public static void main(String[] args) throws Exception {
    CrashServiceStandIn service = new CrashServiceStandIn(Integer.parseInt(args[0]),
        new File(args[1]));
    System.out.println("Crash service stand-in at " + service.baseUrl + ", service account file "
        + service.serviceAccountFile.getAbsolutePath());
  }

  /** An answer other than 200. */
  private static class Failure extends Exception {
    final int mStatus;

    Failure(int status, String message) {
      super(message);
      mStatus = status;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    requests.incrementAndGet();
    try {
      byte[] body = readAll(exchange.getRequestBody());
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      if (method.equals("POST") && path.equals("/token")) {
        respond(exchange, 200, token(new String(body, StandardCharsets.UTF_8)));
        return;
      }
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !mTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
        throw new Failure(401, "Request is missing a valid bearer token");
      }
      Matcher location = UPLOAD_LOCATION.matcher(path);
      Matcher upsert = UPSERT.matcher(path);
      if (method.equals("POST") && location.matches()) {
        apiKey(exchange);
        String uploadKey = UUID.randomUUID().toString();
        mUploadApps.put(uploadKey, location.group(1));
        respond(exchange, 200, "{\"uploadUrl\":\"" + baseUrl + "/upload/" + uploadKey
            + "\",\"uploadKey\":\"" + uploadKey + "\"}");
      } else if (method.equals("PUT") && path.startsWith("/upload/")) {
        String uploadKey = path.substring("/upload/".length());
        if (!mUploadApps.containsKey(uploadKey)) {
          throw new Failure(404, "Unknown upload location");
        }
        mUploads.put(uploadKey, body);
        respond(exchange, 200, "{}");
      } else if (method.equals("POST") && upsert.matches()) {
        String apiKey = apiKey(exchange);
        String json = new String(body, StandardCharsets.UTF_8);
        String uploadKey = field(json, "upload_key");
        String version = field(json, "app_version");
        byte[] file = uploadKey == null ? null : mUploads.get(uploadKey);
        if (uploadKey == null || !upsert.group(1).equals(mUploadApps.get(uploadKey))) {
          throw new Failure(400, "Unknown upload key for this app");
        } else if (file == null) {
          throw new Failure(400, "No mapping file was uploaded for this upload key");
        } else if (file.length == 0) {
          throw new Failure(400, "The uploaded mapping file is empty");
        } else if (version == null || !version.matches("\\d+")) {
          throw new Failure(400, "app_version must be a version code");
        }
        mappings.add(new Mapping(upsert.group(1), apiKey, version, file));
        System.out.println("Recorded mapping file for app " + upsert.group(1) + " versionCode "
            + version + " (" + file.length + " bytes)");
        respond(exchange, 200, "{\"symbolFileMapping\":{\"appVersion\":\"" + version
            + "\",\"createTime\":\"" + Instant.now() + "\"}}");
      } else {
        throw new Failure(404, "No such resource");
      }
    } catch (Failure e) {
      respond(exchange, e.mStatus, "{\"error\":{\"code\":" + e.mStatus + ",\"message\":\""
          + e.getMessage() + "\"}}");
    }
  }

  /** Checks a JWT bearer assertion signed with the service account's key and issues a token. */
  private String token(String form) throws Failure {
    Map<String, String> params = new HashMap<>();
    try {
      for (String pair : form.split("&")) {
        String[] nameValue = pair.split("=", 2);
        params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
      }
    } catch (IOException e) {
      throw new Failure(400, "Unreadable form");
    }
    String[] jwt = params.getOrDefault("assertion", "").split("\\.");
    if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(params.get("grant_type"))
        || jwt.length != 3) {
      throw new Failure(400, "A JWT bearer assertion is needed");
    }
    try {
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initVerify(mPublicKey);
      signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
      if (!signature.verify(Base64.getUrlDecoder().decode(jwt[2]))) {
        throw new Failure(401, "The assertion's signature does not match the key");
      }
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new Failure(400, "Unreadable assertion signature");
    }
    String claims = new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8);
    String expiry = field(claims, "exp");
    if (!CLIENT_EMAIL.equals(field(claims, "iss")) || expiry == null
        || Long.parseLong(expiry) * 1000 < System.currentTimeMillis()) {
      throw new Failure(401, "The assertion is from another account or has expired");
    }
    String token = UUID.randomUUID().toString();
    mTokens.add(token);
    return "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
  }

  private static String apiKey(HttpExchange exchange) throws Failure {
    String query = exchange.getRequestURI().getQuery();
    if (query == null || !query.matches("key=.+")) {
      throw new Failure(400, "An API key is needed");
    }
    return query.substring("key=".length());
  }

  /** The value of a string or number member of a flat JSON object, or null. */
  private static String field(String json, String name) {
    Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
    return matcher.find() ? matcher.group(1) : null;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static void respond(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
