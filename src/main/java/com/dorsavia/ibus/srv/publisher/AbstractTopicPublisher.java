/*
 * Holds the namespace, topic name, numeric id and a free-form context object shared by topic
 * publishers. Publishing and listener counting are left to subclasses. The full topic name is the
 * namespace prefix followed by the topic.
 */
package com.dorsavia.ibus.srv.publisher;

import com.dorsavia.ibus.srv.ServerNameSpace;
import com.dorsavia.util.TimeUtils;

import java.util.concurrent.TimeUnit;

public abstract class AbstractTopicPublisher implements SPTopicPublisher {

  private final ServerNameSpace namespace;
  private String topic;
  protected int topicId;
  /**
   * Volatile so that a context set on one thread is seen by publishing threads.
   */
  private volatile Object context;

  protected AbstractTopicPublisher(ServerNameSpace namespace, String topic, int topicId) {
    this.namespace = namespace;
    this.topic = topic;
    this.topicId = topicId;
  }

  @Override
  public ServerNameSpace getNameSpace() {
    return namespace;
  }

  @Override
  public int getTopicId() {
    return topicId;
  }

  @Override
  public String getTopic() {
    return topic;
  }

  @Override
  public void setContext(Object context) {
    this.context = context;
  }

  @Override
  public Object getContext() {
    return context;
  }

  @Override
  public void waitForSubscriptions(int subscriptionCount, long time, TimeUnit unit) {
    final long stop = System.currentTimeMillis() + unit.toMillis(time);
    // Polls every 10 ms until the listener count equals the target or the deadline passes, then
    // throws if it still differs. For example, waiting 1 second for 2 listeners while only 1 is
    // subscribed fails after roughly 100 polls.
    while (this.getListenerCount() != subscriptionCount) {
      if (System.currentTimeMillis() >= stop)
        break;
      TimeUtils.sleep(10L);
    }

    if (this.getListenerCount() != subscriptionCount)
      throw new RuntimeException("Still got " + this.getListenerCount()
          + " listeners instead of " + subscriptionCount);
  }

  @Override
  public String getFullTopic() {
    return namespace.getPrefix().concat(topic);
  }

  @Override
  public String toString() {
    return "TopicPublisher{" + "ns='" + namespace.getPrefix() + '\'' + ", topic='" + topic + '\''
        + ", topicId=" + topicId + '}';
  }

}
