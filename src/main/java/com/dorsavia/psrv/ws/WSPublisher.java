/*
 * Subclasses supply the raw send and the client check. The typed publish methods wrap data in
 * ModelEvent objects, which publishObject serialises with Json.MAP only while hasClients() is
 * true.
 */
package com.dorsavia.psrv.ws;

import com.dorsavia.psrv.util.Json;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.UncheckedIOException;
import java.util.Collections;

/**
 * Serialises events as JSON; nothing is serialised while no client listens.
 */
public abstract class WSPublisher {

  public abstract void publish(String json);

  public abstract boolean hasClients();

  public void publish(WSEvent e) {
    publishObject(e);
  }

  public void publishInsert(String url, Object data) {
    publish(ModelEvent.insert(url, data));
  }

  public void publishUpdate(String url, Object data) {
    publish(ModelEvent.update(url, data));
  }

  public void publishDelete(String url, Object data) {
    publish(ModelEvent.delete(url, data));
  }

  public void publishReduxAction(String type) {
    publishObject(Collections.singletonMap("type", type));
  }

  private void publishObject(Object o) {
    if (hasClients()) {
      try {
        // Serialisation errors are rethrown as UncheckedIOException, so callers need no checked
        // exception. publish(String) itself sends without the client check.
        publish(Json.MAP.writeValueAsString(o));
      } catch (JsonProcessingException e) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
