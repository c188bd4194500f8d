package com.dorsavia.fmk2.util.stream;

import com.dorsavia.fmk2.util.Subscription;

/**
 * Allows to handle credits system correctly for a {@link com.dorsavia.fmk2.util.Subscriber}.<br>
 * 
 *
 */
public interface StreamManager {
	
	/**
	 * Receives the subscription that later consumed calls refill.
	 */
	void init(Subscription sub);
	
	/**
	 * size is the amount the subscriber has just consumed.
	 */
	void consumed(long size);
	
	void stop();
	
}
