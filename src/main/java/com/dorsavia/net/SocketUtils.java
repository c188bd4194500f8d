package com.dorsavia.net;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class SocketUtils {
	private SocketUtils() {
	}

	private static final Log log = Logging.get(SocketUtils.class);

	/**
	 * Sets SO_RCVBUF, warning if the OS limits it.
	 * 
	 * @param socket the socket
	 * @param size the size to set
	 */
	public static void setReceiveBufferSize(DatagramSocket socket, int size) {
		// The size is only a request. Reading it back shows what the OS actually granted, and
		// errors are logged rather than thrown.
		try {
			int old = socket.getReceiveBufferSize();
			if(log.isDebugEnabled()) {
				log.debug("Setting SO_RCVBUF to " + size + " (current=" + old + ")");
			}
			socket.setReceiveBufferSize(size);
			if (socket.getReceiveBufferSize() < size) {
				log.warn("SO_RCVBUF not set to " + size + " (limited by OS to "
						+ socket.getReceiveBufferSize() + ")");
			}
		}
		catch(SocketException e) {
			log.warn("Error while setting SO_RCVBUF", e);
		}
	}

	/**
	 * Sets SO_SNDBUF, warning if the OS limits it.
	 * 
	 * @param socket the socket
	 * @param size the size to set
	 */
	public static void setSendBufferSize(DatagramSocket socket, int size) {
		try {
			int old = socket.getSendBufferSize();
			log.info("Setting SO_SNDBUF to " + size + " (current=" + old + ")");
			socket.setSendBufferSize(size);
			if (socket.getSendBufferSize() < size) {
				log.warn("SO_SNDBUF not set to " + size + " (limited by OS to "
						+ socket.getSendBufferSize() + ")");
			}
		}
		catch(SocketException e) {
			log.warn("Error while setting SO_SNDBUF", e);
		}
	}

	/**
	 * Sets SO_RCVBUF, warning if the OS limits it.
	 * 
	 * @param socket the socket
	 * @param size the size to set
	 */
	public static void setReceiveBufferSize(Socket socket, int size) {
		try {
			int old = socket.getReceiveBufferSize();
			log.info("Setting SO_RCVBUF to " + size + " (current=" + old + ")");
			socket.setReceiveBufferSize(size);
			if (socket.getReceiveBufferSize() < size) {
				log.warn("SO_RCVBUF not set to " + size + " (limited by OS to "
						+ socket.getReceiveBufferSize() + ")");
			}
		}
		catch(SocketException e) {
			log.warn("Error while setting SO_RCVBUF", e);
		}
	}

	/**
	 * Sets SO_SNDBUF, warning if the OS limits it.
	 * 
	 * @param socket the socket
	 * @param size the size to set
	 */
	public static void setSendBufferSize(Socket socket, int size) {
		try {
			int old = socket.getSendBufferSize();
			log.info("Setting SO_SNDBUF to " + size + " (current=" + old + ")");
			socket.setSendBufferSize(size);
			if (socket.getSendBufferSize() < size) {
				log.warn("SO_SNDBUF not set to " + size + " (limited by OS to "
						+ socket.getSendBufferSize() + ")");
			}
		}
		catch(SocketException e) {
			log.warn("Error while setting SO_SNDBUF", e);
		}
	}

	/**
	 * Sets SO_TIMEOUT, warning if the OS does not apply it.
	 *
	 * @param socket the socket
	 * @param timeout the timeout value to set
	 */
	public static void setSoTimeout(Socket socket, int timeout) {
		try {
			// A timeout of 0 means reads block indefinitely.
			socket.setSoTimeout(timeout);
			if (socket.getSoTimeout() != timeout) {
				log.warn("SO_TIMEOUT not set to %s (limited by OS to %s)", timeout,
						socket.getSoTimeout());
			}
		}
		catch(SocketException e) {
			log.warn("Error while setting SO_TIMEOUT", e);
		}
	}

	/**
	 * @return a random port included in [9000,32000)
	 */
	public static int getRandomPort() {
		final int MIN = 9000;
		final int MAX = 32000;
		// Math.random() returns a value in [0,1), so 0.5 gives 20500. The port is not checked for
		// availability.
		return (int) (Math.random() * (MAX-MIN) + MIN);
	}

	/**
	 * @return an available port if there is one, a random one otherwise.
	 */
	public static int getAvailablePort() {
		// Port 0 asks the OS for a free port. The socket is closed before returning, so the port
		// is free at that moment but not reserved.
		try(ServerSocket srv = new ServerSocket(0)) {
			return srv.getLocalPort();
		}
		catch(Exception e) {
			log.warn(e, e);
			return getRandomPort();
		}
	}

	/**
	 * @return a random multicast address included in [239.255.1.1, 239.255.253.253]
	 */
	public static String getRandomMulticastAddress() {
		return "239.255."+((int)(1+Math.random()*253))+"."+((int)(1+Math.random()*253));
	}
	
	public static InetAddress getMulticastAddress(String addr) throws UnknownHostException {
		return InetAddress.getByName("random".equals(addr) ? getRandomMulticastAddress() : addr);
	}
	
	public static int getPort(String port) {
		if(port == null)
			throw new IllegalArgumentException("Null port");
		// The literal "random" picks a random port. Any other non-numeric text throws
		// NumberFormatException.
		return "random".equals(port) ? getRandomPort() : Integer.parseInt(port);
	}
}
