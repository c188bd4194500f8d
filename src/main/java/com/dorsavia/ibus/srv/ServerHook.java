/*
 * Disposable server extension point that is notified of new client sessions and of new topics with
 * their id, prefix and sub-topic.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.util.Disposeable;

public abstract class ServerHook implements Disposeable {
	public abstract void onNewClient(ClientSession client);
	public abstract void onNewTopic(int id, String prefix, String subTopic);
}
