package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the panel API server, which can't be had here. It serves the app's POSTs over
 * HTTPS on this machine's loopback port 443 with the certificate that the build makes for both
 * API host names (the key store that the tests also trust), and computes each reply from
 * panel-data.json beside it and from the request. It prints a line for each request.
 */
public class PanelApiServer {
  /** The data that replies are computed from; a test may change it. */
  public final JSONObject data;
  /** One line for each request: path, ver header, fields. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  private final Set<String> commented = new HashSet<String>();
  private final Map<String, String> clientAddresses = new HashMap<String, String>();
  private final SecureRandom random = new SecureRandom();
  private HttpsServer server;

  public PanelApiServer() throws IOException, JSONException {
    data = new JSONObject(new String(
        Files.readAllBytes(Paths.get("stubs/server/panel-data.json")), StandardCharsets.UTF_8));
  }

  public void start() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(1);
    String ver = exchange.getRequestHeaders().getFirst("ver");
    Map<String, String> fields = new HashMap<String, String>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) {
        fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
      }
    }
    String line = path + " ver=" + ver + " " + fields;
    System.out.println("[panel server] " + line);
    requests.add(line);
    try {
      JSONObject reply = reply(path, ver, fields);
      byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
    } catch (JSONException e) {
      exchange.sendResponseHeaders(500, -1);
    }
    exchange.close();
  }

  private synchronized JSONObject reply(String path, String ver, Map<String, String> fields)
      throws JSONException {
    String uuid = fields.get("uuid");
    if (uuid == null) {
      return new JSONObject().put("succ", false).put("reason", "uuid is missing");
    }
    JSONArray locations = data.getJSONArray("locations");
    switch (path) {
      case "panel":
        JSONArray vpnList = new JSONArray();
        for (int i = 0; i < locations.length(); ++i) {
          vpnList.put(new JSONObject(
              locations.getJSONObject(i), new String[] {"id", "vpn_id", "name", "icon_name"}));
        }
        return new JSONObject()
            .put("succ", true)
            .put("is_vip", false)
            .put("deadtime", 0)
            .put("is_show_ad", true)
            .put("update_checker", !data.getString("latest_version").equals(ver))
            .put("show_comment_tip", !commented.contains(uuid))
            .put("download_url", data.getString("download_url"))
            .put("vpn_list", vpnList)
            .putOpt("tips", data.opt("tips"));
      case "connect":
        JSONObject location = fields.containsKey("vpn_id") ? null : locations.getJSONObject(0);
        for (int i = 0; location == null && i < locations.length(); ++i) {
          if (fields.get("vpn_id").equals(locations.getJSONObject(i).getString("vpn_id"))) {
            location = locations.getJSONObject(i);
          }
        }
        if (location == null) {
          return new JSONObject()
              .put("succ", false)
              .put("reason", "No location has vpn_id " + fields.get("vpn_id"));
        }
        if (!clientAddresses.containsKey(uuid)) {
          clientAddresses.put(uuid, "10.8.0." + (clientAddresses.size() + 2));
        }
        return new JSONObject()
            .put("succ", true)
            .put("tun_config", clientAddresses.get(uuid))
            .put("aes_crypto_key", randomHex(32))
            .put("aes_crypto_iv", randomHex(16))
            .put("vpn_server_info", location.getJSONArray("servers"));
      case "running_apps":
        JSONObject ban = data.getJSONObject("ban");
        JSONObject reply = new JSONObject().put("succ", true).put("ban_ver", ban.getInt("ban_ver"));
        if (ban.getInt("ban_ver") > new JSONObject(fields.get("info")).getInt("ban_ver")) {
          reply.put("ban_list", ban.getJSONArray("ban_list"))
              .put("ignore_regex", ban.getString("ignore_regex"));
        }
        return reply;
      case "comment":
        commented.add(uuid);
        return new JSONObject().put("succ", true);
      default:
        return null;
    }
  }

  private String randomHex(int bytes) {
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    StringBuilder hex = new StringBuilder();
    for (byte b : value) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
