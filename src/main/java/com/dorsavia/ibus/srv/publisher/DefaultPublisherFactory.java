/*
 * Builds DefaultTopicPublisher instances and decides which transports clients may use. When a
 * multicast publisher is set, each new topic publisher subscribes it as a receiver, so every
 * publication also goes out over multicast. With onlyMulticast also set, the publisher is frozen
 * right after that, so no other receiver can join. The setters must run before topics are created
 * or init is called, since both read the fields as they stand at that moment.
 */
package com.dorsavia.ibus.srv.publisher;

import com.dorsavia.ibus.ClientInfo;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.ServerNameSpace;

import java.util.Map;

/**
 * Default implementation of the {@link com.dorsavia.ibus.srv.publisher.TopicPublisherFactory}
 */
public class DefaultPublisherFactory implements TopicPublisherFactory{

  private final Server server;
  private MulticastPublisher multicastPublisher;
  private boolean onlyMulticast;

  public DefaultPublisherFactory(Server server) {
    this.server = server;
  }

  @Override
  public SPTopicPublisher createPublisher(ServerNameSpace ns, int topicId, String topic) {
    DefaultTopicPublisher publisher = new DefaultTopicPublisher(ns,topicId,topic);
    if(multicastPublisher != null) {
      publisher.subscribe(multicastPublisher);
      if(onlyMulticast) {
        publisher.freeze();
      }
    }
    return publisher;
  }

  @Override
  public void init() throws Exception {
    if(multicastPublisher != null) {
      multicastPublisher.init();
    }
  }

  @Override
  public void checkCompatibility(ClientSession client) {
    // Unicast clients are refused only in multicast-only mode, and multicast clients are refused
    // only when no multicast publisher exists.
    if(client.isUnicast()) {
      if(onlyMulticast) {
        throw new IllegalArgumentException("TCP publication requested by client but server configured in multicast only. Cf "+ClientInfo.PUB_TRANSPORT+" client property.");
      }
    }
    else if(multicastPublisher == null){
      throw new IllegalArgumentException("Multicast publication requested by client but disabled in server. Cf "+ClientInfo.PUB_TRANSPORT+" client property.");
    }
  }

  @Override
  public void addLoginData(ClientSession client, Map<String, Object> map) {
    if(multicastPublisher != null) {
      multicastPublisher.addLoginData(client,map);
    }
  }

  @Override
  public void dispose(){
    if(multicastPublisher != null) {
      multicastPublisher.dispose();
    }
  }

  @Override
  public boolean isUnicastAllowed() {
    // Reports unicast as allowed only while no multicast publisher is set.
    return multicastPublisher == null;
  }

  public void setMulticastPublisher(MulticastPublisher multicastPublisher) {
    this.multicastPublisher = multicastPublisher;
  }

  public void setOnlyMulticast(boolean onlyMulticast) {
    this.onlyMulticast = onlyMulticast;
  }
}
