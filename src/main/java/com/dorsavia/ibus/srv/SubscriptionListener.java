package com.dorsavia.ibus.srv;

import com.dorsavia.ibus.srv.publisher.TopicPublisher;

import java.util.EventListener;

/**
 * Notified when a client subscribes to a publisher or closes its session. The callback may throw
 * any exception.
 */
public interface SubscriptionListener extends EventListener 
{
  
  /**
   * callback when subscriptions change (new one or lost one)
   * @param pub the publisher concerned by the subscriptions
   * @param client the client session concerned with the subscription
   * @param subscribed true if the subscription is new, false if the client has closed the session.
   */
  void subscriptionEvent( TopicPublisher pub, ClientSession client, boolean subscribed ) throws Exception;
  
}
