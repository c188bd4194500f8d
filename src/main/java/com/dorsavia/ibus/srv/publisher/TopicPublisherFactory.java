package com.dorsavia.ibus.srv.publisher;

import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.ServerNameSpace;
import com.dorsavia.util.Disposeable;

import java.util.Map;

/**
 * Builds the publisher for each new topic, and takes part in client login through
 * checkCompatibility and addLoginData. init may throw.
 */
public interface TopicPublisherFactory extends Disposeable {
  
   /**
    * Creates a new publisher instance.
    * 
    * @param namespace namespace of the topic
    * @param topicId unique integer ID of this topic
    * @param topic the topic
    * @return the publisher created
    */
  public SPTopicPublisher createPublisher(ServerNameSpace namespace, int topicId, String topic);

  public void init() throws Exception;

  public void checkCompatibility(ClientSession client);

  public void addLoginData(ClientSession client, Map<String, Object> loginData);

  @Override
  public void dispose();

  public boolean isUnicastAllowed();
}
