package com.dorsavia.util.request;

/**
 * Default implementation for {@link Requester} interface, which always returns false on {@link #waitMore()}.
 * @param <Reply> the class of reply object, which has to be passed into {@link #lookup(Response)}.
 */
public abstract class DefaultRequester<Reply> implements Requester<Reply> {
	/**
	 * Returning false makes a synchronous request fail at its first timeout expiry.
	 */
	public boolean waitMore() {
		return false;
	}
}
