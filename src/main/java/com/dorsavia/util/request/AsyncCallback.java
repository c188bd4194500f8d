package com.dorsavia.util.request;

import java.util.List;

/**
 * Defines methods called by the {@link RequestProvider} on certain events,
 * such as successful response or timeout.
 *
 */
public interface AsyncCallback <Reply> {
	/**
	 * Called when there is a response received
	 * @param list list of response objects received
	 */
	void onResponse(List<Reply> list) throws Exception;	
	
	/**
	 * Called on request timeout.
	 */
	void onTimeout() throws Exception;
	
	/**
	 * Called when the request is cancelled by other thread.
	 * @see RequestManager#interrupt()
	 */
	void onInterrupt() throws Exception;		
}
