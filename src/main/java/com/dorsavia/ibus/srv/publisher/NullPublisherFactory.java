/*
 * Factory that discards everything: each topic gets a NullTopicPublisher, the lifecycle and login
 * hooks do nothing, and every client passes the compatibility check.
 */
package com.dorsavia.ibus.srv.publisher;

import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.ServerNameSpace;

import java.util.Map;

/**
 * Publishes to /dev/null
 */
public class NullPublisherFactory  implements TopicPublisherFactory{
  @Override
  public SPTopicPublisher createPublisher(ServerNameSpace ns, int topicId, String topic) {
    return new NullTopicPublisher(topicId,topic);
  }

  @Override
  public void init() {
  }

  @Override
  public void checkCompatibility(ClientSession client) {
  }

  @Override
  public void addLoginData(ClientSession client, Map<String, Object> map) {
  }

  @Override
  public void dispose() {
  }

  @Override
  public boolean isUnicastAllowed() {
    return false;
  }
}
