package com.dorsavia.ibus.srv.publisher;

import com.dorsavia.ibus.srv.ServerNameSpace;

import java.util.concurrent.TimeUnit;

/**
 * Publishing side of one topic, identified by its namespace, numeric ID and topic name, with an
 * opaque context object attached to it.
 */
public interface TopicPublisher {

  public ServerNameSpace getNameSpace();

  public void setContext(Object context);

  public Object getContext();

  public int getTopicId();

  public String getTopic();

  /**
   * Publishes length bytes of data starting at offset.
   */
  public void publish(byte[] data, int offset, int length);

  public void publish(byte[] data);

  /**
   * Waits until the topic has the given number of subscriptions.
   * 
   * @param subscriptions
   *          the minimum number of subscriptions to wait for
   * @param timeout
   *          the maximum timeout to wait
   * @param unit
   *          the timeout's unit
   */
  public void waitForSubscriptions(int subscriptions, long timeout, TimeUnit unit);

  /**
   * Gets the complete topic string including all namespaces and subnamespaces.
   * 
   * @return the complete topic string
   */
  public String getFullTopic();
}
