package com.dorsavia.ibus.srv;

/**
 * A dummy Server Hook. All methods do nothing.
 * Can be used to avoid NPE.
 */
public class DummyServerHook extends ServerHook
{
	/**
	 * Every callback ignores its arguments, so the server can call hooks without a null check.
	 */
	@Override	public void onNewClient(ClientSession client) {}
	@Override	public void onNewTopic(int topicId, String prefix, String topic) {}
	@Override	public void dispose() throws Exception {}
}
