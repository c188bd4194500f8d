package com.dorsavia.ibus;

/**
 * onData declares no checked exceptions, so any IOException from send inside it must be handled
 * there or wrapped unchecked.
 */
public interface P2PSocketListener {

	/**
	 * Callback for data received on a slave or master socket.
	 * 
	 * @param socket The socket that is receiving the data
	 * @param data The slave or master data
	 * @param off The first byte offset of the request data inside the slave or master data
	 * @param len The length of the slave or master request data inside the whole slave or master data provided
	 * @throws any exception that might be thrown by {@link P2PMasterSocket#send} or 
	 * {@link P2PSlaveSocket#send}
	 * @see #set(int,P2PListener)
	 */
	public void onData(P2PSocket socket, byte[] data, int off, int len);
	
}
