/*
 * Declares older asynchronous request, subscribe and unsubscribe methods in a separate interface,
 * and the type-level annotation silences deprecation warnings inside it.
 */
package com.dorsavia.ibus;

/**
 * <p>
 * Deprecated methods of {@link IbusClient}.
 * </p>
 * 
 */
@SuppressWarnings("deprecation")
public interface IbusClientDeprecated {

	@Deprecated
	public void sendAsyncRequest(int busID, byte[] request, RequestCallback callback);

	/**
	 * Adds a response size limit and a priority to the three-argument form.
	 */
	@Deprecated
	public void sendAsyncRequest(int busID, byte[] request, int maxResponse, int priority, 
								 RequestCallback requestListener);

	@Deprecated
	public void sendAsyncRequest(int busID, byte[] request, int maxResponse, int priority, 
			long timeout, RequestCallback requestListener);

	@Deprecated
	public void subscribe(int destBusID, PublishListener subscriber);

	/**
	 * Subscribes by topic name instead of bus ID and may block, hence InterruptedException.
	 */
	@Deprecated
	public void subscribeSync(String topic, PublishListener subscriber) throws InterruptedException;
	
	/** 
	 * <p>
	 * Deprecated, use {@link IbusClient#unsubscribe(int)}.
	 * </p>
	 *
	 * @param topicBusID
	 */
	public void unsubscribe(int topicBusID);

}
