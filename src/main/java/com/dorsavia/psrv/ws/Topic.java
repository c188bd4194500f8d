/*
 * Tracks the sockets subscribed to one named topic and sends every published JSON string to each
 * of them. A socket whose send throws is dropped from the set. Errors other than not-connected are
 * logged before the drop. The publishInsert, publishUpdate and publishDelete shorthands use the
 * topic's own name as the event topic.
 */
package com.dorsavia.psrv.ws;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;

/**
 * Publishes messages to web socket clients that subscribed to a specific topic.
 */
public class Topic extends WSPublisher {

  private final Log log;
  /**
   * As a copy-on-write set, duplicates are ignored and publish iterates over a snapshot. That lets
   * removal inside the loop, and concurrent add or remove calls, proceed without disturbing a send
   * in progress.
   */
  private final Collection<WebSocket> clients = new CopyOnWriteArraySet<>();
  private final String topic;

  public Topic(String topic) {
    this.topic = topic;
    this.log = Logging.get(Topic.class, topic);
  }

  public void add(WebSocket ws) {
    if (log.isDebugEnabled()) {
      log.debug("Add client " + ws);
    }
    clients.add(ws);
  }

  public void remove(WebSocket ws) {
    if (log.isDebugEnabled()) {
      log.debug("Remove client " + ws);
    }
    clients.remove(ws);
  }

  @Override
  public void publish(String json) {
    if (log.isDebugEnabled()) {
      log.debug("Publish " + json);
    }
    for (WebSocket c : clients) {
      try {
        c.send(json);
      } catch (Exception e) {
        // Not-connected failures are expected for closed clients, so they are dropped without a
        // log entry.
        if (!(e instanceof WebsocketNotConnectedException)) {
          log.error("Removing web socket because of error: " + e, e);
        }
        clients.remove(c);
      }
    }
  }

  @Override
  public boolean hasClients() {
    // Returns false once every client has been removed or dropped after a failed send.
    return !clients.isEmpty();
  }

  public void publishInsert(Object data) {
    publishInsert(this.topic, data);
  }

  public void publishUpdate(Object data) {
    publishUpdate(this.topic, data);
  }

  public void publishDelete(Object data) {
    publishDelete(this.topic, data);
  }
}
