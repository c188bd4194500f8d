package com.dorsavia.ibus;

/**
 * <p>
 * Callback for async requests.
 * </p>
 *
 * <p>
 * You are advised to use {@link RequestListener} listener with stream receiver thanks to 
 * {@link StreamReceiver} instead, the oversight into the I-Bus message being therefore much greater.
 * </p>
 */
public interface RequestCallback {
	/**
	 * <p>
	 * Callback method which gets called when a response has been found
	 * or when the timeout expired. In case of timeout, {@code response == null}.
	 * </p>
	 *  
	 * @param response The response data (or null if timeout expired)
	 */
	public void onResponse(byte[] response);

	/**
     *
     * <p>
     * Callback method which gets called when a timeout occurs. This happens if the destination bus ID
     * does not subscribe for a request reply within the specified timeout period.
     * </p>
     *
     * @throws Exception any exception you want. This will in turn be thrown by the sendSync
     * 					 method of the send API.
	 */
	public void onTimeout() throws Exception;

	/**
	 * <p>
	 * Callback method called when the server stops for any reason. You are advised to throw an
	 * exception.
	 * </p>
	 *
	 * @throws Exception any exception you would like to throw in this case
     */
	public void onInterrupt() throws Exception;
}
