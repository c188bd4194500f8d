/*
 * Topic publisher that drops every message and ignores subscriptions. It is created without a
 * namespace.
 */
package com.dorsavia.ibus.srv.publisher;

import com.dorsavia.ibus.methods.ReceiveMethods;

public class NullTopicPublisher extends AbstractTopicPublisher implements TopicPublisher{

  public NullTopicPublisher(int topicId, String topic) {
    super(null,topic,topicId);
  }

  @Override
  public void publish(int from, byte[] msg, int off, int len, boolean flush) {
    // publish nothing ;)
  }

  @Override
  public void publishFrame(byte[] frame, int off, int len, boolean flush) {
    // publish nothing ;)
  }

  @Override
  public void subscribe(ReceiveMethods listener) {

  }

  @Override
  public void unsubscribe(ReceiveMethods listener) {

  }

  @Override
  public int getListenerCount() {
    // Because the count is always 0, waitForSubscriptions succeeds only when asked for 0
    // subscriptions.
    return 0;
  }

  @Override
  public void publishToPeer(ReceiveMethods client, byte[] msg, int off, int len) {
    
  }

  @Override
  public void publish(byte[] msg, int off, int len) {
  }

  @Override
  public void publish(byte[] msg) {
  }
}
