package com.dorsavia.ibus.srv;

import com.dorsavia.ibus.srv.publisher.TopicPublisher;

/**
 * Interface to a IBus Server.
 * 
 * This interface contains methods that are 1) not "useful" or 2) meant to be used internally, or 3) meant
 * to keep backward compatibility.
 */
public interface IBusServerDeprecated
{
	@Deprecated
	TopicPublisher getTopicPublisher(String topic);

	@Deprecated
	TopicPublisher getTopicPublisher(int topicId);
	
	/**
	 * Takes a BusSrvListener, which combines connection and subscription callbacks. IBusServer has
	 * separate add methods for each kind.
	 */
	void addListener(BusSrvListener listener);

	/**
	 * @deprecated Use {@link IBusServer#addNameSpaceHelper(NameSpaceHelper)} instead
	 */
	@Deprecated
	void setNameSpaceHelper(NameSpaceHelper helper);

	/**
	 * Gets the topic Id from a topic name.
	 * If it does not exist, it will be created.
	 */
	int getTopicId(String topic);
	
	/**
	 * gets a Topic's ID using its name
	 */
	@Deprecated
	int getTopicId(String name, boolean register);
	
}
