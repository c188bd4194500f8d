package com.dorsavia.psrv.ws;

/**
 * A message published on a websocket topic.
 */
public interface WSEvent {
  enum Action {SNAPSHOT, INSERT, UPDATE, DELETE}

  Action getAction();

  String getTopic();

  String getId();

  Object getData();
}
