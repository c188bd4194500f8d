/*
 * Immutable WSEvent that carries an action, a topic and a payload. It is built only through the
 * four static factories, one per action. getId always returns null.
 */
package com.dorsavia.psrv.ws;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public class ModelEvent implements WSEvent {
  public final Action action;
  public final String topic;
  public final Object data;

  private ModelEvent(String url, Action action, Object data) {
    this.action = action;
    this.topic = url;
    this.data = data;
  }

  /**
   * Only the snapshot factory restricts its payload to a Collection. The other factories accept
   * any object.
   */
  public static ModelEvent snapshot(String url, Collection<?> data) {
    return new ModelEvent(url, Action.SNAPSHOT, data);
  }

  public static ModelEvent insert(String url, Object data) {
    return new ModelEvent(url, Action.INSERT, data);
  }

  public static ModelEvent update(String url, Object data) {
    return new ModelEvent(url, Action.UPDATE, data);
  }

  public static ModelEvent delete(String url, Object data) {
    return new ModelEvent(url, Action.DELETE, data);
  }

  @Override
  public Action getAction() {
    return action;
  }

  @Override
  public String getTopic() {
    return topic;
  }

  @Nullable
  @Override
  public String getId() {
    return null;
  }

  @Override
  public Object getData() {
    return data;
  }
}
