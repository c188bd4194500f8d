/*
 * Joins a multicast group, or emulates one for addresses starting with "127.", using settings from
 * the server's login data, and passes received datagrams to the bus connection. The constructor
 * builds the socket and UDPInput, then sets ack rate, starting sequence number, max advance and
 * receive buffer size. It attaches a controller and this listener, then starts the input's main
 * loop. Each datagram holds frames made of a 4-byte length followed by that many bytes, and
 * onData0 hands each frame to the connection. Once a queue is set, onData defers that work to the
 * queue.
 */
package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.event.EventQueue;
import com.dorsavia.ibus.ClientInfo;
import com.dorsavia.ibus.proto.LoginData;
import com.dorsavia.ibus.udp.UDPInput;
import com.dorsavia.ibus.udp.UDPListener;
import com.dorsavia.ibus.udp.socket.UDPMulticastSocket;
import com.dorsavia.ibus.udp.socket.UDPSocket;
import com.dorsavia.ibus.udp.socket.loopback.LoopBackSocket;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

public class MulticastReceiver implements UDPListener, Closeable {
	private static final Log log = Logging.get(MulticastReceiver.class);

	protected final UDPInput udp;
	protected final MulticastController ctrl;
	protected final BusConnection connection;

	public MulticastReceiver(BusConnection busConnection, Map<?,?> srvData) throws IOException {
		this.connection = busConnection;

		// Each value is unboxed through a cast, so a missing key throws NullPointerException and a
		// wrong type throws ClassCastException.
		int port = (Integer)srvData.get(LoginData.MULTICAST_PORT);
		String addr = (String)srvData.get(LoginData.MULTICAST_ADDR);
		int bufSize = (Integer)srvData.get(LoginData.MULTICAST_PACKET_SIZE);

		log.info("Init multicast " + addr + ":" + port + " packet size " + bufSize);

		try {
			// A BindException is logged with the address and port, then rethrown, so construction
			// fails.
			this.udp = createInput(port, bufSize, createSocket(port, addr));
		} catch(BindException ex) {
			log.error("Could not bind to UDP port " + addr + ":" + port);
			throw ex;
		}

		udp.setAckEvery((Integer)srvData.get(LoginData.MULTICAST_ACK_RATE));
		udp.setNextSeqNum((Integer)srvData.get("multicast.nextSeqNum"));
		udp.setMaxAdvance((Integer)srvData.get("multicast.maxPending"));
		udp.setReceiveBufferSize((int)ClientInfo.UDP_BUFFER_SIZE.getSize(connection));
		// The controller is created only after udp is assigned, because createController passes
		// udp to it; controller and listener are both set before startMainLoop.
		this.ctrl = createController();
		udp.setController(ctrl);
		udp.setListener(this);
		udp.setName("UDP-" + busConnection.getId());
		udp.startMainLoop();
	}

	private UDPSocket createSocket(int port, String addr) throws IOException {
		if(addr.startsWith("127.")) { // multicast emulation on loopback addresses
			log.warn("Enabling multicast emulation on " + addr + ":" + port);
			return new LoopBackSocket(port, InetAddress.getByName(addr));
		} else {
			return new UDPMulticastSocket(port, InetAddress.getByName(addr));
		}
	}

	protected MulticastController createController() {
		return new MulticastController(connection, udp);
	}

	protected UDPInput createInput(int port, int bufSize, UDPSocket s) {
		return new UDPInput(s, port, bufSize);
	}

	private EventQueue queue;

	public final void onData(final byte[] buf, final int start, final int length, final boolean isCopy) {
		if (queue == null) {
			onData0(buf, start, length, isCopy);
		} else {
			if (isCopy) {
				queue.invokeLater(new Runnable() {

					@Override
					public void run() {
						onData0(buf, start, length, true);
					}
				});
			} else {
				// Bytes not flagged as a copy are copied to a fresh array before the task is
				// queued, so the task never reads from buf after this call returns. The queued
				// call then uses start 0 and isCopy true.
				final byte[] copy = Arrays.copyOfRange(buf, start, start + length);
				queue.invokeLater(new Runnable() {

					@Override
					public void run() {
						onData0(copy, 0, length, true);
					}
				});
			}
		}
	}

	public void onData0(byte[] buf, int start, int length, boolean isCopy) {
		int stop = start + length;
		int pos;
		int len;
		// Example: a 20-byte datagram holding frames of length 8 and 4. At pos 0 the length 8 is
		// read and bytes 4..11 are handled, so pos becomes 12. There length 4 is read, bytes
		// 16..19 are handled, and pos becomes 20, which equals stop.
		for (pos = start; pos < stop; pos += len + 4) {
			len = BAIO.readInt(buf, pos);
			connection.handleMulticast(buf, pos + 4, len, isCopy);
			if (len < 0 || len > buf.length) {
				return;
			}
		}
		// Reached only when the frame lengths do not tile the datagram exactly.
		if (pos != stop) throw new IllegalStateException("pos != end");
	}

	public UDPInput getUDP() {
		return udp;
	}

	@Override
	public void close() {
		udp.close();
	}

	/**
	 * Passing null restores direct dispatch on the thread that calls onData.
	 */
	public void setQueue(EventQueue queue) {
		this.queue = queue;
	}
}
