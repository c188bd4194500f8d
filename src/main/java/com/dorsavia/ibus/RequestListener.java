package com.dorsavia.ibus;

/**
 * <p>
 * This interface is the listener for {@linkplain 
 * IbusClient#sendRequest(int, byte[], int, int, boolean, RequestListener)
 * a synchronous or asynchronous I-Bus request}. The registered listener will be callbacked when
 * a thread finally wakes up, finds the corresponding reply and pushes it down to user land.
 * </p>
 * 
 * @see IbusClient#sendRequest(int, byte[], int, int, boolean, RequestListener)
 * @see StreamReceiver#onData(IbusClient,int,byte[],int,int,boolean)
 */
public interface RequestListener {
	/**
	 * Callback for incoming response. The complete, valid data are supplied to the listener.
	 * <blockquote><strong>Note:</strong>			
	 * This method will be called with a valid chunk size of up to 
	 * {@link IbusClient#setMaxBufferSize(int)} bytes. If this client will receive a response larger 
	 * than the maximum chunk size, several consecutive calls of this method will happen. Here is
	 * a good example of why we use a callback to retrieve the complete request: the client will
	 * have the choice to reply immediately to the I-Bus request by chunks as soon as part of the
	 * request data has been received (which can be known from the offset or size length) even
	 * before the boolean {@code moreData} has been cleared.
	 *
	 * @param data The response data array.
	 * @param offset The offset to the current valid response data.
	 * @param len The length of the current valid response data.
	 * @param moreData Indicates if the response has more data or not: If {@code moreData} is
	 * {@code true} then there are more valid data available in the response data-stream.<br>
	 * The indicated data size in {@code data.length} (or {@code len}) might be smaller than 
	 * the actual size (depending on the data size in the network buffer), so you should 
	 * handle each callback smaller data size individually if you append the response parts.
	 * If {@code moreData} is {@code false} then the responding I-Bus client has no more data and
	 * after processing the current valid data, you can consider the stream finished.
	 * @throws Exception which in turn will throw an {@link IBusException} wrapping the error we
	 * encountered while trying to treat your return notification. You can prematurely interrupt the
	 * stream by wrapping any checked exception into a {@link RuntimeException} if needed. 
	 */
	public void onResponse(byte[] data, int offset, int len, boolean moreData) throws Exception;

	/**
	 * <p>
	 * Callback method which gets called when a timeout occurs. This happens if the destination bus ID
	 * does not subscribe for a request reply within the specified timeout period..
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

    /**
     * <p>
     * Callback method called when a error occur. The error is the reason the I-Bus Server couldn't
     * accomplished the job. Exception is one of the Exception listed as a subclass of IbusException.
     * </p>
     *
     * @throws Exception any exception you would like to throw in this case
     */
    public void onError(Exception e) throws Exception;

}
