package com.dorsavia.ibus;

import java.io.IOException;

/**
 * Topic operations grouped under one prefix, obtained through IBusClient.getNameSpace.
 */
public interface ClientNameSpace {

	int getId();

	String getPrefix();

	/**
	 * Subscribes to a set of topics.
	 * 
	 * @param topics
	 *            array of topics.
	 * @param listeners
	 *            listeners associated with each topic.
	 */
	void subscribe(String[] topics, PublishListener[] listeners);

	/**
	 * Subscribes one listener to one topic.
	 */
	void subscribe(String topic, PublishListener listener);

	void unsubscribe(String topic, PublishListener listener);

	int unsubscribe(String topic);

	/**
	 * Sends size bytes of data, starting at offset.
	 */
	void publish(String topic, byte[] data, int offset, int size) throws IOException;

	boolean isSubscribed(String topicName);

	/**
	 * Retrieves a listener associated with a topic.<br>
	 * 
	 * <p>
	 * Note: this can be <code>null</code>, for topics wildcards.
	 * 
	 * @param topicName
	 *            topic to retrieve the listener for.
	 * 
	 * @return a {@link PublishListener} associated with that topic.
	 */
	PublishListener getListener(String topicName);

	/**
	 * Same arguments as publish, plus the clientId of a single target.
	 */
	void publishToPeer(int clientId, String topic, byte[] data, int offset, int size) throws IOException;

}
