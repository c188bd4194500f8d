/*
 * Server-side operations that client sessions call: delivering received frames, logon and logout,
 * flushing, encryption key management, publisher creation and timing.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.ibus.srv.publisher.TopicPublisherFactory;
import com.dorsavia.ibus.util.io.cos.FlushManager;
import com.dorsavia.timer.ll.LLTimer;

import java.security.PublicKey;
import java.util.Map;
import java.util.concurrent.Executor;

public interface ServerSink extends IBusServer {
	/**
	 * Receives one frame from a session, where off and len delimit it within the array and flush
	 * asks for buffered output to be sent.
	 */
	public void fromClient(final ClientSession session, final byte[] frame, final int off, final int len, final boolean
			flush) throws Exception;

	public void logon(final ClientSession session, final Map<String, Object> cltData) throws Exception;

	public void loggedOut(final ClientSession session);

	public Executor getFlusherPool();

	public FlushManager getFlushManager();

	public boolean isEncryptionEnabled();

	public SrvKeyMgmt.SessionKeyMgmt create(ClientSession s, Map<String, Object> map);

	public PublicKey getPublicKey();

	public TopicPublisherFactory getPublisherFactory();

	LLTimer getTimer();
}
