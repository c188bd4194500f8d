package com.dorsavia.ibus;

import java.io.IOException;

/**
 * Send and publish calls report failures as IOException, and point-to-point sends add
 * UnknownBusIDException. sendToPeer targets one client and wakes the thread blocked on getResponse
 * for that busID. publish reaches every subscriber of a bus ID or topic name. In the offset forms,
 * len < 0 means everything from offset to the end of the array. For example, a 100-byte array with
 * offset 20 and len -1 publishes 80 bytes. flush true flushes before returning. flush false leaves
 * the bytes for a later flush, so several calls can be batched and flushed once. The short
 * overloads take no flush flag.
 */
public interface SafeSender
{
	/**
	 * <p>
	 * Send data to another I-Bus client. A thread blocked on a {@code getResponse()} with
	 * the same busID will wake up and receive the given data.
	 * </p>
	 *
	 * @param busID The destination bus id.
	 * @param data The response data array
	 * @throws UnknownBusIDException if the destination bus id is unknown
	 * @throws IOException encapsulating some other I/O error
	 */
	public void sendToPeer(int busID, byte[] data) throws IOException, UnknownBusIDException;

	/**
	 * <p>
	 * Send data to another I-Bus client. A thread blocked on a {@code getResponse()} with
	 * the same busID will wake up and receive the given data.
	 * </p>
	 *  
	 * @param busID The destination bus id.
	 * @param data The response data array
	 * @param offset The offset to the valid response data.
	 * @param len The length of the response data pointed by offset.
	 * @param flush {@code true} if you want to flush the socket at the end or {@code false} if
	 * this part is controlled by your application upstream.
	 * @throws IOException encapsulates and rethrows any exception inside this method
	 * @throws IOException encapsulating some other I/O exception
	 */
	public void sendToPeer(int busID, byte[] data, int offset, int len, boolean flush) throws UnknownBusIDException, IOException;

	/**
	 * <p>
	 * Publish data to all clients that subscribe for this destination busID.
	 * </p>
	 *  
	 * @param destBusID The originating bus id where the object has been sent.
	 * @param data The response data array
	 * @throws IOException encapsulating some other I/O error
	 */
	public void publish(int destBusID, byte[] data) throws IOException;

	/**
	 * <p>
	 * Publish data to all clients that subscribe for this destination busID.
	 * </p>
	 *  
	 * @param topic The originating topic where the object has been sent.
	 * @param data The response data array
	 * @throws IOException encapsulating some other I/O error
	 */
	public void publish(String topic, byte[] data) throws IOException;

	/**
	 * <p>
	 * Publish data to all clients that subscribe for this destination bus ID.
	 * </p>
	 *  
	 * @param destBusID The originating bus id where the object has been sent.
	 * @param data The response data array
	 * @param offset The offset to the valid response data.
	 * @param len The length of the response data pointed by offset.  If len < 0 all data from offset to the end
	 *            of the buffer are included in the publications.
	 * @param flush Whether you want to {@linkplain IbusClient#flush() flush your connection}
	 * thereafter (if {@code true}) or flush your connection will be controlled by your side upstream
	 * (if {@code false})
	 * @throws IOException encapsulating some other I/O error
	 * @throws IOException masking any abortive exception that has occurred inside the method
	 */
	public void publish(int destBusID, byte[] data, int offset, int len, boolean flush) throws IOException;

	/**
	 * <p>
	 * Publish data to all clients that subscribe for this destination bus ID.
	 * </p>
	 *  
	 * @param topic The topic to which the remote client should subscribe
	 * @param data The request data array
	 * @param offset The offset to the valid request data.
	 * @param len The length of the request data pointed by offset.  If len < 0 all data from offset to the end
	 *            of the buffer are included in the publications.
	 * @param flush Whether you want to {@linkplain IbusClient#flush() flush your connection}
	 * thereafter (if {@code true}) or flush your connection will be controlled by your side upstream
	 * (if {@code false})
	 * @throws IOException encapsulating some other I/O error
	 * @throws IOException masking any abortive exception that has occurred inside the method
	 */
	public void publish(String topic, byte[] data, int offset, int len, boolean flush) throws IOException;

}
