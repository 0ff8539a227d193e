// Stand-in for the gateway server, which can't be had here: HTTPS on localhost with its own
// certificate (trusted by the JVM's javax.net.ssl.trustStore setting, never by the app's code), the
// gateway API with real checks, and a log of what it received.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GatewayServerStandIn implements AutoCloseable {
  private static final HeldCertificate CERTIFICATE =
      new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
  public final String token;
  public volatile String gatewayId;
  public final int bindingGeneration;
  public volatile int configVersion;
  /** Samples held at most; beyond it new samples are rejected as retryable. */
  public volatile int capacity = Integer.MAX_VALUE;
  /** At most rateLimit requests in each window of rateWindowSeconds, else 429. */
  public volatile int rateLimit = Integer.MAX_VALUE, rateWindowSeconds = 60;
  public final List<JSONObject> samples = Collections.synchronizedList(new ArrayList<>()),
      heartbeats = Collections.synchronizedList(new ArrayList<>()),
      acks = Collections.synchronizedList(new ArrayList<>());
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private final Set<String> seen = new HashSet<>();
  private final HttpsServer server;
  private long windowStart;
  private int windowCount;

  public GatewayServerStandIn(String token, String gatewayId, int bindingGeneration, int configVersion) throws IOException {
    this.token = token;
    this.gatewayId = gatewayId;
    this.bindingGeneration = bindingGeneration;
    this.configVersion = configVersion;
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(
        new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslContext()));
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  /** Points this JVM's trust store setting at the server's certificate; call before the first HTTPS client. */
  public static synchronized void trustCertificate() throws Exception {
    if (System.getProperty("javax.net.ssl.trustStore", "").contains("gateway-stand-in")) return;
    var store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setCertificateEntry("gateway", CERTIFICATE.certificate());
    File file = File.createTempFile("gateway-stand-in", ".p12");
    file.deleteOnExit();
    try (var out = new FileOutputStream(file)) {
      store.store(out, "changeit".toCharArray());
    }
    System.setProperty("javax.net.ssl.trustStore", file.getPath());
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
  }

  public String url() {
    return "https://localhost:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      var path = exchange.getRequestURI().getPath();
      var text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      var body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      var line = exchange.getRequestMethod() + " " + path + (text.isEmpty() ? "" : " " + text);
      requests.add(line);
      System.out.println("gateway server stand-in received: " + line);
      synchronized (this) {
        long now = System.nanoTime();
        if (windowCount == 0 || now - windowStart >= rateWindowSeconds * 1_000_000_000L) {
          windowStart = now;
          windowCount = 0;
        }
        if (++windowCount > rateLimit) {
          long left = rateWindowSeconds * 1_000_000_000L - (now - windowStart);
          exchange.getResponseHeaders().add("Retry-After", String.valueOf((left + 999_999_999L) / 1_000_000_000L));
          respond(exchange, 429, new JSONObject().put("message", "rate limited"));
          return;
        }
      }
      if (path.equals("/v1/time")) {
        respond(exchange, 200, new JSONObject().put("epoch_ms", System.currentTimeMillis()));
        return;
      }
      if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        respond(exchange, 401, new JSONObject().put("message", "unauthorized"));
        return;
      }
      switch (path) {
        case "/v1/gateway/config" -> respond(exchange, 200,
            new JSONObject().put("config", new JSONObject().put("version", configVersion)));
        case "/v1/gateway/config-ack" -> {
          acks.add(body);
          respond(exchange, 200, new JSONObject());
        }
        case "/v1/gateway/heartbeat" -> {
          heartbeats.add(body);
          respond(exchange, 200, new JSONObject().put("config_version", configVersion));
        }
        case "/v1/gateway/telemetry/batch" -> respond(exchange, 200, telemetry(body.getJSONArray("samples")));
        default -> respond(exchange, 404, new JSONObject().put("message", "not found"));
      }
    } catch (Exception error) {
      error.printStackTrace();
      throw new IOException(error);
    }
  }

  /** Accepts or rejects each sample; one seen before is accepted again and not kept twice. */
  private synchronized JSONObject telemetry(JSONArray batch) throws Exception {
    var accepted = new JSONArray();
    var rejected = new JSONArray();
    for (int index = 0; index < batch.length(); index++) {
      var sample = batch.getJSONObject(index);
      var key = sample.getString("session_id") + "/" + sample.getLong("seq");
      String code = null;
      if (!gatewayId.equals(sample.optString("gateway_id"))) code = "gateway_mismatch";
      else if (sample.optInt("binding_generation") != bindingGeneration) code = "binding_generation_stale";
      else if (sample.optInt("schema_version") != 1) code = "unsupported_schema";
      else if (!seen.contains(key) && samples.size() >= capacity) code = "server_full";
      if (code != null) {
        rejected.put(new JSONObject().put("index", index).put("code", code).put("retryable", code.equals("server_full")));
        continue;
      }
      if (seen.add(key)) samples.add(sample);
      accepted.put(new JSONObject().put("session_id", sample.getString("session_id")).put("seq", sample.getLong("seq")));
    }
    return new JSONObject().put("accepted", accepted).put("rejected", rejected);
  }

  private static void respond(HttpExchange exchange, int code, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
