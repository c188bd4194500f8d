package com.dorsavia.netutils.tcp.mplex;

import java.net.InetAddress;

/**
 * Interface that defines methods to retrieve how the remote endpoint can be reached.
 * This interface encapsulates the useful methods of java.net.Socket.
 * 
 */
public interface SocketInfo{
	
	 /**
	  * Returns the address to which the socket is connected.
	  * 
	  * @return the remote IP address to which this socket is connected,
	  *         or {@code null} if the socket is not connected.
	  */
	public InetAddress getInetAddress();
}
