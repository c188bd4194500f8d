package com.dorsavia.ibus;

/**
 * Each call delivers a bus ID together with its topic name, so callers can map names to IDs.
 */
public interface TopicListener {

	/**
	 * Callback which identifies a topic after its publication   
	 * 
	 * @param busID The topic OID (negative bus ID) corresponding to the identified topic name
	 * @param topic The topic name (a string used to uniquely identify the topic in the server)
	 * @throws Exception any exception that will in turn be thrown by the initiating identification 
	 * thread
	 */
	public void onTopic(int busID, String topic) throws Exception;
	
}
