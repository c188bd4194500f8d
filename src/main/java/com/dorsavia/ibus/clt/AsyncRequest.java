package com.dorsavia.ibus.clt;

import com.dorsavia.ibus.RequestListener;

/**
 * Represents an asynchronous I-Bus Client request that can be sent by the
 * client.
 */
public interface AsyncRequest extends RequestListener {

	/**
	 * If {@code true} require a system request, if {@code false} a peer-to-peer
	 * request.
	 * 
	 * @return {@code true} if it is a system request.
	 */
	public boolean isSystemRequest();

	/**
	 * If a peer-to-peer request, get the peer id to send message to.
	 * 
	 * @return peer id
	 */
	public int getPeerId();

	/**
	 * Get the number of bytes to send.
	 * 
	 * @return number of bytes to send.
	 */
	public int getLength();

	/**
	 * Get the offset at which to start reading bytes to send.
	 * 
	 * @return offset on data array.
	 */
	public int getOffset();

	/**
	 * Get the array to be sent.
	 * 
	 * @return data array.
	 */
	public byte[] getData();

	/**
	 * Get time out in milliseconds. Return <code>defaultTimeout</code> to use
	 * the default value. Return a strictly negative value to completely
	 * disable time outs.
	 * 
	 * @param defaultTimeout
	 *            default timeout to use.
	 * @return time out in milliseconds.
	 */
	public long getTimeout(long defaultTimeout);

	/**
	 * Get internal request id for this message.
	 * 
	 * @return request id.
	 */
	public int getRequestId();

}
