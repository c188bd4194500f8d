/*
 * Binds a service factory to its bus client and gives connection-specific code a small send API.
 * The async send returns the request id for the caller to keep. Checked IOExceptions from peer
 * sends are rethrown unchecked.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.clt.AsyncRequest;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;
import com.dorsavia.util.ExceptionUtils;

import java.io.IOException;

public abstract class AbstractConnectionData {
	public final IBusClient bus;
	private final AbstractIbusServiceFactory factory;

	public AbstractConnectionData(AbstractIbusServiceFactory factory) {
		this.factory = factory;
		this.bus = factory.getBus();
	}

	public int sendAsyncRequest(AsyncRequest req) {
		bus.sendAsyncRequest(req);
		// The id is read after sending, so it is whatever the request carries at that point.
		return req.getRequestId();
	}

	public boolean isConnected() {
		return bus.isConnected();
	}

	/**
	 * Callers such as the subscription classes send without handling IOException, so any send
	 * failure surfaces as a runtime exception.
	 */
	public void sendToPeer(int peerId, byte[] msg) {
		try {
			bus.sendToPeer(peerId, msg);
		} catch (IOException e) {
			throw ExceptionUtils.asRuntime(e);
		}
	}

	public void sendToPeer(int peerId, byte[] msg, int off, int len) {
		try {
			bus.sendToPeer(peerId, msg, off, len, true);
		} catch (IOException e) {
			throw ExceptionUtils.asRuntime(e);
		}
	}

	public AbstractIbusServiceFactory getFactory() {
		return factory;
	}
}
