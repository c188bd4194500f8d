package com.dorsavia.ibus;

/**
 * <p>
 * Listener class for subscription, see {@link IbusClient#subscribe(String, PublishListener)}.
 * </p>
 *
 */
public interface PublishListener
{
	/**
	 * <p>
	 * Callback method that is triggered upon reception of a publication (which initial length has
	 * been known until this callback has been registered unless you have manually truncated the 
	 * publication receive rights to some extent by the mean of {@link StreamReceiver#onData(IbusClient, int, byte[], int, int, boolean)} whose 
	 * {@code moreData} input flag was originally set to {@code true}). The publication data is 
	 * directly supplied associated to the topic ID the client has subscribed to via {@link IbusClient#subscribe(String, PublishListener)}.
	 * </p>
	 * 
	 * <p>
	 * N. B.: In case the publication is received by chunks (i.e., it is larger than both the
	 * {@linkplain IbusClient#getDefaultBufferSize() default buffer size} and your
	 * {@linkplain IbusClient#setMaxBufferSize(int) max buffer size} has not been changed meanwhile 
	 * so that the I-Bus server has been instructed to send the content by chunks of data), you are 
	 * advised to open as many stream as required while the event is triggered.
	 * </p>
	 * 
	 * @param topicID The publication associated topic ID
	 * @param data The publication incoming data
	 * @param offset The publication incoming data offset
	 * @param len The length of the publication currently being received
	 * @param moreData Whether only a part of the publication has been received and more will be
	 * triggered shortly with the same {@code topicID} and the continuation of {@code data} (if
	 * {@code true}) or the whole publication has been transmitted (if {@code false})
	 */
	public void onPublish(int topicID, byte[] data, int offset, int len, boolean moreData) throws Exception;
}
