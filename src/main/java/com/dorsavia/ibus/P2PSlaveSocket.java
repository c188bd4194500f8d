package com.dorsavia.ibus;

/**
 * Requests sent by the master reach the slave only through setListener.
 */
public interface P2PSlaveSocket extends P2PSocket {
	
	/**
	 * Set the desired socket listener where the received slave data will be sent (slave will in turn be
	 * notified of any request sent by the master through this listener).  
	 * 
	 * @param listener The socket listener to set
	 */
	public void setListener(P2PSocketListener listener);

}
