package com.dorsavia.ibus.clt;

import com.dorsavia.ibus.AbstractRequestListener;
import com.dorsavia.ibus.IBusClient;

/**
 * Asynchronous request.
 * 
 */
@SuppressWarnings("deprecation")
public abstract class AbstractAsyncRequest extends AbstractRequestListener implements AsyncRequest {
	private final int peerId;
	private final byte[] data;
	private final int offset;
	private final int length;
	private final boolean isSysReq;
	private long timeout;
	private int reqId = -1;

	/**
	 * Create a new system request.
	 * 
	 * @param data
	 *            serialized system message to send.
	 */
	public AbstractAsyncRequest(byte[] data) {
		this(true, 0, data, 0, data.length);
	}

	/**
	 * Create a new peer-to-peer request.
	 * 
	 * @param peer
	 *            peer id to send to.
	 * @param data
	 *            serialized message to send to the peer.
	 */
	public AbstractAsyncRequest(int peer, byte[] data) {
		this(false, peer, data, 0, data.length);
	}

	/**
	 * Create a new request.
	 * 
	 * @param sys
	 *            set to true for a system request, false for a peer-to-peer
	 *            one.
	 * @param peerId
	 *            destination client if it is a peer-to-peer request; ignored for
	 *            system requests
	 * @param data
	 *            bytes to send
	 * @param offset
	 *            offset for reading bytes
	 * @param length
	 *            number of bytes to send
	 */
	public AbstractAsyncRequest(boolean sys, int peerId, byte[] data, int offset, int length) {
		this.isSysReq = sys;
		this.peerId = peerId;
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Set internal request id for this message.
	 * 
	 * @param reqId
	 *            request id.
	 */
	public void setRequestId(int reqId) {
		this.reqId = reqId;
	}

	/**
	 * Get internal request id for this message.
	 * 
	 * @return request id.
	 */
	public int getRequestId() {
		return reqId;
	}

	/** {@inheritDoc} */
	public boolean isSystemRequest() {
		return isSysReq;
	}

	/** {@inheritDoc} */
	public int getLength() {
		return length;
	}

	/** {@inheritDoc} */
	public int getOffset() {
		return offset;
	}

	/** {@inheritDoc} */
	public byte[] getData() {
		return data;
	}

	/** {@inheritDoc} */
	public long getTimeout(long def) {
		if (timeout == 0) return def;
		return timeout;
	}

	/**
	 * Set time out for this request, before sending it. If not set, the default
	 * client time out is used. If you do not want any timeout, use
	 * {@link #disableTimeout()}.
	 * 
	 * @param timeout
	 *            time out in milliseconds.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void disableTimeout() {
		this.timeout = -1;
	}

	public void send(IBusClient bus) {
		bus.sendAsyncRequest(this);
	}

	/** {@inheritDoc} */
	public int getPeerId() {
		return peerId;
	}
}
