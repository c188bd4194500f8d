/*
 * Keeps websocket connections in topic groups. On open, the handshake cookie is turned into a
 * session, which is stored as the socket's attachment. The socket joins allUsers when it has a
 * session or when websocket auth is off. Each later text message names a topic to join and is
 * checked against the session again, and on close the socket leaves every group. start() runs the
 * server on its own thread, and waitStarted lets callers block until onStart has fired.
 */
package com.dorsavia.psrv.ws;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.http.PersistentSessionManager;
import com.dorsavia.util.Disposeable;

import flak.login.FlakSession;
import flak.login.FlakUser;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Websocket server (wss when an SSL context is given). Each text message a client sends subscribes
 * it to the topic of that name. The session comes from the sessionToken cookie of the handshake.
 */
public class WSBus implements Disposeable {

  private static final Log log = Logging.get(WSBus.class);

  public interface Listener {
    void onSubscribe(WebSocket ws, String topic, FlakSession session);
  }

  /**
   * Concurrent map, because topics are created from server callbacks and also through the public
   * getTopic.
   */
  private final Map<String, Topic> topics = new ConcurrentHashMap<>();
  /**
   * Released once by onStart; waitStarted returns false if that does not happen within the
   * timeout.
   */
  private final CountDownLatch started = new CountDownLatch(1);
  private final Listener listener;
  private final PersistentSessionManager psm;
  private final CSOptions opt;
  private final WebSocketServer server;
  /**
   * allUsers is not stored in topics, so a client sending "allUsers" joins a separate topic of the
   * same name.
   */
  public final WSPublisher allUsers = new Topic("allUsers");

  public WSBus(int port, Listener listener, SSLContext ssl, PersistentSessionManager psm, CSOptions opt) {
    this.listener = listener;
    this.psm = psm;
    this.opt = opt;
    server = new WebSocketServer(new InetSocketAddress(port)) {
      @Override
      public void onOpen(WebSocket ws, ClientHandshake hs) {
        FlakSession session = getSession(hs.getFieldValue("Cookie"));
        ws.setAttachment(session);
        // Sockets without a session stay connected; they are only left out of allUsers when auth
        // is on.
        if (session != null || !opt.useWsAuth()) {
          ((Topic) allUsers).add(ws);
        }
      }

      @Override
      public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        ((Topic) allUsers).remove(ws);
        // The socket is removed from every topic, since it may have joined any number of them.
        topics.values().forEach(t -> t.remove(ws));
      }

      @Override
      public void onMessage(WebSocket ws, String topic) {
        // Whitespace is trimmed, so " jobs\n" joins the topic "jobs".
        subscribe(ws, topic.trim());
      }

      @Override
      public void onError(WebSocket ws, Exception e) {
        log.error(e, "WebSocket error on %s", ws);
      }

      @Override
      public void onStart() {
        started.countDown();
      }
    };
    // Address reuse lets a restarted server bind the port while old sockets are still in
    // TIME_WAIT.
    server.setReuseAddr(true);
    if (ssl != null) {
      server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
    }
  }

  private FlakSession getSession(String cookies) {
    // A missing Cookie header or a missing session manager both mean anonymous.
    if (cookies == null || psm == null) {
      return null;
    }
    for (String c : cookies.split(";")) {
      // Splitting at the first "=" keeps token values that contain "=", so "sessionToken=ab=c"
      // gives "ab=c". The first sessionToken cookie wins.
      String[] kv = c.trim().split("=", 2);
      if (kv.length == 2 && kv[0].equals("sessionToken")) {
        return psm.getSessionForToken(kv[1]);
      }
    }
    return null;
  }

  private void subscribe(WebSocket ws, String topic) {
    FlakSession session = ws.getAttachment();
    // The session captured at open is looked up again by token, so a logout after connecting makes
    // later subscriptions anonymous. psm is non-null here because getSession returns null without
    // it.
    if (session != null && psm.getSessionForToken(session.getAuthToken()) == null) {
      session = null;
    }
    // Only topics that opt marks as requiring auth reject anonymous sockets, and the rejection
    // closes the whole connection with a policy violation.
    if (session == null && opt.useWsAuth() && opt.topicRequiresAuth(topic)) {
      ws.close(CloseFrame.POLICY_VALIDATION, "Not logged in");
      return;
    }
    getTopic(topic).add(ws);
    // The listener runs after the socket has joined the topic, with the session set to null if the
    // check above failed.
    listener.onSubscribe(ws, topic, session);
  }

  public void start() {
    server.start();
  }

  public boolean waitStarted(long ms) throws InterruptedException {
    return started.await(ms, TimeUnit.MILLISECONDS);
  }

  public Topic getTopic(String name) {
    return topics.computeIfAbsent(name, Topic::new);
  }

  /**
   * Closes the sockets of the user's sessions except the one with the token of except.
   */
  public void invalidateSessions(FlakUser user, FlakSession except) {
    for (WebSocket ws : server.getConnections()) {
      FlakSession s = ws.getAttachment();
      // Matches sockets by user id and compares auth tokens to spare the socket of except. Sockets
      // without a session are never closed here.
      if (s != null && s.getUser().getId().equals(user.getId())
          && (except == null || !except.getAuthToken().equals(s.getAuthToken()))) {
        ws.close(CloseFrame.NORMAL, "Session closed");
      }
    }
  }

  @Override
  public void dispose() throws Exception {
    // Waits up to 1000 ms for the server to stop.
    server.stop(1000);
  }
}
