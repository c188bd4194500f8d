package com.dorsavia.ibus.srv.publisher;

import java.util.Collection;

/**
 * Stats for a hierarchical publication tree
 */
public interface PublisherStats {

  /**
   * Names of all topics currently published.
   * @return list of topics
   */
  public Collection<String> getSubscribedTopics();

  /**
   * Number of clients subscribed to a full topic name.
   * @param topic the full topic name
   * @return the number of TCP+Multicast subscriptions to this topic. 0 if not present or no subscription to this topic.
   */
  public int getSubscribedCount(String topic);
  
  /**
   * Number of clients subscribed to a topicId number.
   * @param topicId topic id
   * @return the number of TCP+Multicast subscriptions to this topic. 0 if not present or no subscription to this topic.
   */
  public int getSubscribedCount(int topicId);

}
