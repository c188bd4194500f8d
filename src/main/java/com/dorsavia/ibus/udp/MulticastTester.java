package com.dorsavia.ibus.udp;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.SocketUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Probes once per JVM that a multicast packet sent by this host comes back to it.
 */
public class MulticastTester {

	private static final Log log = Logging.get(MulticastTester.class);
	
	private static final String MSG = "This machine seems to be unable to receive multicast packets. Possible reason is the presence of a firewall.";

	private static boolean testWasSuccessful;
	
	public static void ensureMulticastSupported() {
		// Only success is remembered, so a failed probe is repeated on the next call.
		if(testWasSuccessful)return;
		runMulticastTest(3);
		testWasSuccessful = true;
	}
	
	/**
	 * Ensures that multicast will work correctly on the local host by a test and throws an ISE otherwise
	 * @throws IllegalStateException
	 */
	public static final void runMulticastTest(final int maxFailures) {
		int i = 0;
		// Values below 1 still allow one attempt.
		final int max = maxFailures < 1 ? 1 : maxFailures;
		while (i < max) {
			try {
				// Each attempt uses a fresh random group and port, so a clash in one try does not
				// repeat.
				testReceivePacket(SocketUtils.getRandomMulticastAddress(), SocketUtils.getRandomPort());
				return;
			} catch (Exception e) {
				if(log.isDebugEnabled())log.debug("Multicast test failed because of "+e,e);
			}
			i++;
		}
		throw new IllegalStateException(MSG);
	}

	/**
	 * Creates a socket, joins a multicast group, sends a packet to it and then ensures that the packet is really received
	 * @param addr multicast group address
	 * @param port port to be used
	 * @throws Exception if the packet is not received
	 */
	private static void testReceivePacket(String addr, int port) throws Exception {
		final LinkedBlockingQueue<Boolean> queue = new LinkedBlockingQueue<Boolean>();
		
		// The socket binds the same port it sends to, so the local member receives its own packet.
		final MulticastSocket s = new MulticastSocket(port);
		try {
		
		final InetAddress grp = InetAddress.getByName(addr);
		s.joinGroup(grp);
		// The receiver runs on its own thread so the send below can happen while receive() blocks.
		new Thread(){
			@Override
			public void run() {
				try {
					byte[] buf = new byte[1000];
					DatagramPacket recv = new DatagramPacket(buf, buf.length);
					s.receive(recv);
					queue.offer(Boolean.TRUE);
				} catch (IOException e) {
					if(!s.isClosed())log.error(e,e);
				}
			}
		}.start();

		s.send(new DatagramPacket(new byte[2], 2, grp, port));
		// Waits at most 500 ms; null here means the probe packet never arrived.
		Boolean success = queue.poll(500, TimeUnit.MILLISECONDS);
		s.leaveGroup(grp);
		
		if(success == null) throw new RuntimeException("Multicast packet not received");
		} finally {
			s.close();
		}
		
	}

}
