/*
 * Maps a full topic name to the server namespace responsible for it.
 */
package com.dorsavia.ibus.srv;

public interface NameSpaceHelper {
	ServerNameSpace getNameSpaceForTopic(String topic);
}
