package com.dorsavia.ibus;

/**
 * Receives P2P traffic in chunks: onRequest runs while this client is slave, and onData runs while
 * it is master. A message larger than the max buffer size arrives as several calls, and every call
 * but the last has moreData true. The bytes received so far are offset+len. For example, a
 * 10000-byte request with a 4096-byte chunk limit arrives at offsets 0, 4096 and 8192 with len
 * 4096, 4096 and 1808, and only the third call has moreData false. A reply may start before the
 * last chunk arrives. An exception thrown from either method can reach the peer, except for onData
 * on a loopback slave socket.
 */
public interface P2PListener {

	/**
	 * Callback for incoming request (client is slave). The complete and valid request data are
	 * supplied to the listener.
	 * 
	 * <blockquote><strong>Note:</strong> This callback will be invoked with a valid chunk maximum
	 * size of {@code P2PSlaveSocket.getDefaultBufferSize()} bytes. You can define the maximum chunk
	 * size with {@link P2PSlaveSocket#setMaxBufferSize}. If the master request is larger than the
	 * maximum chunk size, several consecutive callbacks will be fired with {@code moreData} set to
	 * {@code true} except for the last one where it is going to be set to {@code false}.
	 * Here is a good example of why we use a callback to retrieve the complete request: the 
	 * implementor will have the choice to reply with several consecutive chunks or to reply as soon
	 * as part of the request data has been received (which can be deducted from the current offset
	 * or size: the current data size that has been received so far is always {@code offset+len}) 
	 * even before the request reception has finished ({@code moreData} = {@code true}).
	 * 
	 * <blockquote><strong>WARNING:</strong> The {@code busID}, {@code data}, {@code offset}, 
	 * {@code len} and {@code moreData} arguments can only be manipulated freely {@linkplain 
	 * StreamReceiver#onData(IbusClient, int, byte[], int, int, boolean) just like in the case of a standard
	 * I-Bus request}.
	 * 
	 * @param requestID The initial request source I-Bus ID of the master request currently being processed
	 * @param busID The current request destination I-Bus ID of the master request currently being 
	 * processed
	 * @param data The master request data
	 * @param offset The offset of the current master request buffer chunk within the whole master
	 * request
	 * @param len The length of the chunk of se received master request currently being processed
	 * @param moreData Whether more data remain to be received to complete the master request (if
	 * {@code true}) or this is the last chunk of the master request (if {@code false})
	 * @throws Exception which in turn might throw the same exception to the P2P master sending
	 * the request
	 * @see #set(int,P2PListener)
	 */
	public void onRequest(int requestID, int busID, byte[] data, int offset, int len, boolean moreData) throws Exception;
	
	/**
	 * Callback for incoming data packet (client is master). The complete and valid packet data are
	 * supplied to the listener.
	 * 
	 * <blockquote><strong>Note:</strong> This callback will be invoked with a valid chunk maximum
	 * size of {@code P2PMasterSocket.getDefaultBufferSize()} bytes. You can define the maximum chunk
	 * size with {@link P2PMasterSocket#setMaxBufferSize}. If the slave packet is larger than the
	 * maximum chunk size, several consecutive callbacks will be fired with {@code moreData} set to
	 * {@code true} except for the last one where it is going to be set to {@code false}.
	 * 
	 * <blockquote><strong>WARNING:</strong> The {@code busID}, {@code data}, {@code offset}, 
	 * {@code len} and {@code moreData} arguments can only be manipulated freely {@linkplain 
	 * StreamReceiver#onData(IbusClient, int, byte[], int, int, boolean) just like in the case of a standard
	 * I-Bus packet}.
	 * 
	 * 
	 * @param busID The current packet destination I-Bus ID of the slave packet currently being 
	 * processed
	 * @param data The slave packet data
	 * @param offset The offset of the current slave packet buffer chunk within the whole slave
	 * packet
	 * @param len The length of the chunk of se received slave packet currently being processed
	 * @param moreData Whether more data remain to be received to complete the slave packet (if
	 * {@code true}) or this is the last chunk of the slave packet (if {@code false})
	 * @throws Exception which in turn might throw the same exception to the P2P slave sending
	 * the packet unless this is slave socket {@linkplain P2PSlaveSocket#isLoopback() loopback}
	 * @see #set(int,P2PListener)
	 */
	public void onData(int busID, byte[] data, int offset, int len, boolean moreData) throws Exception;
	
}
