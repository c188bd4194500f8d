/*
 * Starts one web server for the class with HTTPS on, using a PKCS12 key store that keytool creates
 * while the class loads. The test checks that the agent download script turns HTTPS on. It then
 * checks that a websocket client can connect over TLS with the login session cookie and get an
 * answer on a topic.
 */
package com.dorsavia.psrv.ws;

import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.http.WebServerRule;
import com.dorsavia.psrv.util.Json;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** The server with useHttps: HTTPS, and WSS on the websocket port with the same SSL context. */
public class WSBusSslTest {
  private static String keyStore() {
    try {
      File ks = new File(Files.createTempDirectory("psrv-ks").toFile(), "psrv.p12");
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA",
          "-alias", "psrv", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
          "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
      assertEquals(0, p.waitFor());
      ks.deleteOnExit();
      return ks.getPath();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @ClassRule
  public static final WebServerRule server = new WebServerRule(Settings.USE_HTTPS, true, Settings.KEY_STORE_TYPE, "PKCS12",
      Settings.KEY_STORE_PATH, keyStore(), Settings.KEY_STORE_PASSWORD, "changeit");

  @Test
  public void httpsAndWss() throws Exception {
    WebServerRule.Client admin = server.admin();
    assertTrue(admin.ok(admin.get("/api/download/agent.sh")).contains("[ \"true\" = \"true\" ] && HTTPS=\"-useHttps\""));
    // Takes the first stored cookie as the session token, which assumes the admin login leaves the
    // session cookie first.
    String token = admin.cookies.getCookieStore().getCookies().get(0).getValue();

    BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    WebSocketClient ws = new WebSocketClient(new URI("wss://127.0.0.1:" + server.opt.getWebSocketPort()), Map.of("Cookie", "sessionToken=" + token)) {
      @Override public void onOpen(ServerHandshake h) {}
      @Override public void onMessage(String m) { messages.add(m); }
      @Override public void onClose(int code, String reason, boolean remote) {}
      @Override public void onError(Exception e) {}
    };
    // The client's TLS sockets come from the server's own SSL context, the same one that serves
    // the websocket port.
    ws.setSocketFactory(server.boot.getSSLContext().getSocketFactory());
    try {
      assertTrue(ws.connectBlocking(5, TimeUnit.SECONDS));
      ws.send("/failover");
      Map<?, ?> e = Json.MAP.readValue(messages.poll(10, TimeUnit.SECONDS), Map.class);
      assertEquals("/failover", e.get("topic"));
    } finally {
      ws.closeBlocking();
    }
  }
}
