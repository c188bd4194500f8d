package com.dorsavia.psrv.ws;

import com.dorsavia.psrv.http.WebServerRule;
import com.dorsavia.psrv.util.Json;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.ClassRule;
import org.junit.Test;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class WSBusTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  /** A websocket client of the server's event bus, with the session cookie of c when given. */
  static class Client extends WebSocketClient {
    final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    final BlockingQueue<Integer> closed = new LinkedBlockingQueue<>();

    Client(WebServerRule.Client c) throws Exception {
      super(new URI("ws://127.0.0.1:" + server.opt.getWebSocketPort()), c == null ? Collections.emptyMap()
          : Collections.singletonMap("Cookie", c.cookies.getCookieStore().getCookies().stream()
              .filter(k -> k.getName().equals("sessionToken")).map(HttpCookie::toString).findFirst().get()));
      assertTrue(connectBlocking(5, TimeUnit.SECONDS));
    }

    @Override public void onOpen(ServerHandshake h) {}
    @Override public void onMessage(String m) { messages.add(m); }
    @Override public void onClose(int code, String reason, boolean remote) { closed.add(code); }
    @Override public void onError(Exception e) {}

    /** The next message of the topic, skipping others. */
    Map<?, ?> next(String topic) throws Exception {
      for (String m; (m = messages.poll(10, TimeUnit.SECONDS)) != null; ) {
        Map<?, ?> e = Json.MAP.readValue(m, Map.class);
        if (topic.equals(e.get("topic"))) return e;
      }
      throw new AssertionError("no message on " + topic);
    }
  }

  @Test
  public void topicsWithLiveEvents() throws Exception {
    WebServerRule.Client admin = server.admin();
    Client ws = new Client(admin);
    try {
      // a new subscriber first gets the current state
      ws.send("/process/status");
      Map<?, ?> status = ws.next("/process/status");
      assertEquals("UPDATE", status.get("action"));
      assertEquals("PSRV", ((Map<?, ?>) status.get("data")).get("id"));

      // then live events: an environment change shows up as an activity
      ws.send("/activity");
      ws.send("/process/status"); // answered once the /activity subscription before it is in place
      ws.next("/process/status");
      admin.ok(admin.post("/api/env/host", "{\"id\":\"wsHost\"}"));
      Map<?, ?> act = ws.next("/activity");
      assertNotNull(act.get("data"));
    } finally {
      ws.closeBlocking();
    }
  }

  @Test
  public void sessionTokenCheck() throws Exception {
    Client anon = new Client(null);
    try {
      // a topic listed in wsTopicsWithoutAuth needs no session, the others do
      anon.send("/process/status");
      assertEquals("/process/status", anon.next("/process/status").get("topic"));
      anon.send("/activity");
      assertEquals(Integer.valueOf(1008), anon.closed.poll(5, TimeUnit.SECONDS));
    } finally {
      anon.closeBlocking();
    }

    // a password change closes the sockets of the user's other sessions
    WebServerRule.Client admin = server.admin();
    admin.ok(admin.post("/api/env/user", "{\"login\":\"carl\",\"permissions\":[\"MONITOR\"],\"tmpPassword\":\"Start-123\"}"));
    WebServerRule.Client first = server.client(), second = server.client();
    first.ok(first.form("/api/login", "login=carl&password=Start-123"));
    second.ok(second.form("/api/login", "login=carl&password=Start-123"));
    Client ws = new Client(first);
    try {
      ws.send("/activity");
      ws.send("/process/status"); // answered once the /activity subscription before it is in place
      ws.next("/process/status");
      assertTrue(ws.closed.isEmpty());
      second.ok(second.post("/api/settings/password",
          "{\"oldPassword\":\"Start-123\",\"newPassword\":\"N3w-Secret!x\",\"newPassword2\":\"N3w-Secret!x\"}"));
      assertNotNull(ws.closed.poll(5, TimeUnit.SECONDS));
      assertEquals(403, first.get("/api/env").statusCode());
    } finally {
      ws.closeBlocking();
    }
  }
}
