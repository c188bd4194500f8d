/*
 * Tests the server's multicast publishing with clients whose multicast path is altered: one socket
 * drops packets, one swaps two packets, one controller never acknowledges, and one controller
 * records the frames it is handed. withController and clientReadingThrough subclass BusConnection
 * and override initMulticast, so the replacement controller or socket wrapper reaches the
 * MulticastReceiver that the connection creates. Each test registers its server and clients in
 * toClose, and tearDown closes them in reverse order after the test.
 */
package com.dorsavia.ibus.udp;

import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.IBusFactory;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.ibus.clt.tcp.MulticastController;
import com.dorsavia.ibus.clt.tcp.MulticastReceiver;
import com.dorsavia.ibus.srv.IBusServer;
import com.dorsavia.ibus.udp.socket.UDPSocket;
import com.dorsavia.util.appctx.AppContextUtils;
import com.dorsavia.util.appctx.DefaultAppContext;
import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import static org.junit.Assert.*;

public class MulticastSenderTest {
	/**
	 * Filled in creation order (server first, then clients), so closing from the end disconnects
	 * every client before the server is disposed.
	 */
	private final List<AutoCloseable> toClose = new ArrayList<>();

	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	static int freeTcpPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A client on info whose multicast receiver uses the controller that controller builds. */
	static BusConnection withController(Properties info, BiFunction<BusConnection, UDPInput, MulticastController> controller) throws Exception {
		// The anonymous receiver passes its connection and udp input to the factory each time
		// createController is called.
		return new BusConnection(info) {
			@Override
			protected MulticastReceiver initMulticast(Map<String, Object> srvData) throws IOException {
				return new MulticastReceiver(this, srvData) {
					@Override
					protected MulticastController createController() {
						return controller.apply(connection, udp);
					}
				};
			}
		};
	}

	@After
	public void tearDown() throws Exception {
		for (int i = toClose.size() - 1; i >= 0; i--) toClose.get(i).close();
	}

	/** Drops every 4th packet it receives, heartbeats included. */
	static class LossySocket implements UDPSocket {
		private final UDPSocket s;
		/**
		 * Counts every packet read through this socket, across calls.
		 */
		private int n;

		LossySocket(UDPSocket s) {
			this.s = s;
		}

		public void receive(DatagramPacket p) throws IOException {
			// Reads one packet and reads again whenever the count reaches a multiple of 4,
			// overwriting the buffer. For example, at n=3 the next call reads packet 4 (n=4,
			// dropped) and returns packet 5 (n=5).
			do s.receive(p);
			while (++n % 4 == 0);
		}

		public void close() {
			s.close();
		}
	}

	/** Hands over the 10th data packet it receives after the next one, as a network may reorder them. */
	static class SwappingSocket implements UDPSocket {
		private final UDPSocket s;
		/**
		 * Counts only packets longer than MH2.LENGTH bytes; shorter ones pass without being
		 * counted.
		 */
		private int n;
		/**
		 * Copy of the 10th counted packet, held back until the call after it was skipped.
		 */
		private byte[] held;

		SwappingSocket(UDPSocket s) {
			this.s = s;
		}

		public void receive(DatagramPacket p) throws IOException {
			// Returns the held packet on the following call, copied into the caller's buffer at
			// its offset, without reading the socket.
			if (held != null) {
				System.arraycopy(held, 0, p.getData(), p.getOffset(), held.length);
				p.setLength(held.length);
				held = null;
				return;
			}
			// Restores the length to the whole buffer after the offset, because the previous
			// receive shrank it to that packet's size; otherwise a larger packet would be
			// truncated.
			p.setLength(p.getData().length - p.getOffset());
			s.receive(p);
			if (p.getLength() > MH2.LENGTH && ++n == 10) {
				// Copies the 10th long packet aside and reads on until the next long packet, which
				// is returned first, so the 10th and 11th arrive swapped. Any short packets read
				// in between are discarded.
				held = Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
				do {
					p.setLength(p.getData().length - p.getOffset());
					s.receive(p);
				} while (p.getLength() <= MH2.LENGTH);
			}
		}

		public void close() {
			s.close();
		}
	}

	/** A client whose multicast input reads through the given wrapper of its socket. */
	static BusConnection clientReadingThrough(DefaultAppContext ctx, int port, UnaryOperator<UDPSocket> wrap) throws Exception {
		// Connection properties for host and port, with the app context injected before the
		// BusConnection is built from them.
		Properties info = IBusFactory.wrap("127.0.0.1", port);
		AppContextUtils.inject(info, ctx);
		return new BusConnection(info) {
			@Override
			protected MulticastReceiver initMulticast(Map<String, Object> srvData) throws IOException {
				return new MulticastReceiver(this, srvData) {
					@Override
					protected UDPInput createInput(int p, int size, UDPSocket s) {
						// Wraps the socket the receiver hands over, so every read of the multicast
						// input goes through the wrapper.
						return new UDPInput(wrap.apply(s), p, size);
					}
				};
			}
		};
	}

	@Test
	public void serverPublishesThroughMulticastWithLossAndResend() throws Exception {
		DefaultAppContext ctx = new DefaultAppContext();
		int port = freeTcpPort();
		IBusServer srv = IBusFactory.createServer(ctx, SrvPI.LISTEN_PORT, port, SrvPI.LISTEN_ADDRESS, "127.0.0.1",
				SrvPI.MULTICAST_ADDRESS, "random", SrvPI.MULTICAST_PORT, freeUdpPort());
		toClose.add(srv::dispose);
		// Given a multicast address and port, the server reports multicast as its publish model.
		assertEquals("multicast", SrvPI.PUBLISH_MODEL.get(srv));
		BusConnection sub = (BusConnection) IBusFactory.createClient(ctx, "127.0.0.1", port);
		IBusClient pub = IBusFactory.createClient(ctx, "127.0.0.1", port);
		BusConnection lossy = clientReadingThrough(ctx, port, LossySocket::new);
		BusConnection swapping = clientReadingThrough(ctx, port, SwappingSocket::new);
		toClose.add(sub::disconnect);
		toClose.add(pub::disconnect);
		toClose.add(lossy::disconnect);
		toClose.add(swapping::disconnect);
		sub.connect();
		pub.connect();
		lossy.connect();
		swapping.connect();
		LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>(), lost = new LinkedBlockingQueue<>(), swapped = new LinkedBlockingQueue<>();
		sub.subscribe("quotes", (topic, data, off, len, more) -> got.add(Arrays.copyOfRange(data, off, off + len)));
		lossy.subscribe("quotes", (topic, data, off, len, more) -> lost.add(Arrays.copyOfRange(data, off, off + len)));
		swapping.subscribe("quotes", (topic, data, off, len, more) -> swapped.add(Arrays.copyOfRange(data, off, off + len)));
		// Publishing starts only after all three subscribers have synced, so every one of them is
		// expected to receive the first quote.
		sub.sync(1000);
		lossy.sync(1000);
		swapping.sync(1000);
		// 5000 bytes holding i mod 256 after the byte cast, so a missing, duplicated or misplaced
		// part fails the array comparison.
		byte[] big = new byte[5000];
		for (int i = 0; i < big.length; i++) big[i] = (byte) i;
		// Each quote is flushed on its own with a 2 ms pause; the swapping socket acts only on its
		// 10th long packet, so it needs several separate packets to reach that point.
		for (int i = 0; i < 50; i++) {
			pub.publish("quotes", ("q" + i).getBytes());
			pub.flush();
			Thread.sleep(2);
		}
		pub.publish("quotes", big);
		// Follows the large payload, so receiving "last" next also shows that the large payload
		// was delivered whole and in order.
		pub.publish("quotes", "last".getBytes());
		for (int i = 0; i < 50; i++) assertEquals("q" + i, new String(got.poll(5, TimeUnit.SECONDS)));
		assertArrayEquals(big, got.poll(5, TimeUnit.SECONDS));
		assertEquals("last", new String(got.poll(5, TimeUnit.SECONDS)));
		// the server's own clients publish through the other entry of the sender
		srv.getLocalClient(true, "local").publish("quotes", "local".getBytes());
		assertEquals("local", new String(got.poll(5, TimeUnit.SECONDS)));
		// The lossy client loses every 4th packet, yet it must get every message in order, so the
		// dropped packets had to be resent.
		for (int i = 0; i < 50; i++) assertEquals("q" + i, new String(lost.poll(5, TimeUnit.SECONDS)));
		assertArrayEquals(big, lost.poll(5, TimeUnit.SECONDS));
		assertEquals("last", new String(lost.poll(5, TimeUnit.SECONDS)));
		assertEquals("local", new String(lost.poll(5, TimeUnit.SECONDS)));
		// two packets swapped on the way: the later one waits for the earlier, then both are delivered
		for (int i = 0; i < 50; i++) assertEquals("q" + i, new String(swapped.poll(5, TimeUnit.SECONDS)));
		assertArrayEquals(big, swapped.poll(5, TimeUnit.SECONDS));
		assertEquals("last", new String(swapped.poll(5, TimeUnit.SECONDS)));
		assertEquals("local", new String(swapped.poll(5, TimeUnit.SECONDS)));
		// The lossy client records gaps, while the plain subscriber records none.
		assertTrue(lossy.getMulticast().getGapCount() > 0);
		assertEquals(0, sub.getMulticast().getGapCount());
		// No extra copy arrives after the last message, so resent packets are not delivered twice.
		assertNull(lost.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void clientThatNeverAcknowledgesIsDroppedOnCongestion() throws Exception {
		DefaultAppContext ctx = new DefaultAppContext();
		int port = freeTcpPort();
		// A limit of 30 in MULTICAST_MAX_PACKETS against 100 published ticks is what lets
		// congestion build up when one client never acknowledges.
		IBusServer srv = IBusFactory.createServer(ctx, SrvPI.LISTEN_PORT, port, SrvPI.LISTEN_ADDRESS, "127.0.0.1",
				SrvPI.MULTICAST_ADDRESS, "random", SrvPI.MULTICAST_PORT, freeUdpPort(), SrvPI.MULTICAST_MAX_PACKETS, 30);
		toClose.add(srv::dispose);
		Properties info = IBusFactory.wrap("127.0.0.1", port);
		AppContextUtils.inject(info, ctx);
		BusConnection slow = withController(info, (connection, udp) -> new MulticastController(connection, udp) {
			// Never acknowledging any sequence number is what makes this client the slow one.
			@Override
			public void acknowledge(int seq) {
			}
		});
		IBusClient sub = IBusFactory.createClient(ctx, "127.0.0.1", port), pub = IBusFactory.createClient(ctx, "127.0.0.1", port);
		toClose.add(sub::disconnect);
		toClose.add(pub::disconnect);
		toClose.add(slow::disconnect);
		slow.connect();
		sub.connect();
		pub.connect();
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
		sub.subscribe("ticks", (topic, data, off, len, more) -> got.add(new String(data, off, len)));
		slow.subscribe("ticks", (topic, data, off, len, more) -> { });
		sub.sync(1000);
		slow.sync(1000);
		for (int i = 0; i < 100; i++) {
			pub.publish("ticks", ("t" + i).getBytes());
			pub.flush();
			Thread.sleep(2);
		}
		// The acknowledging subscriber still gets all 100 ticks in order while the slow client is
		// handled.
		for (int i = 0; i < 100; i++) assertEquals("t" + i, got.poll(5, TimeUnit.SECONDS));
		// Waits up to about 5 s for the server to drop the slow client.
		for (int i = 0; i < 50 && slow.isConnected(); i++) Thread.sleep(100);
		assertFalse(slow.isConnected());
		assertTrue(sub.isConnected());
	}

	@Test
	public void missedPacketWithoutItsHeaderReachesTheClientWithIt() throws Exception {
		DefaultAppContext ctx = new DefaultAppContext();
		int port = freeTcpPort();
		IBusServer srv = IBusFactory.createServer(ctx, SrvPI.LISTEN_PORT, port, SrvPI.LISTEN_ADDRESS, "127.0.0.1",
				SrvPI.MULTICAST_ADDRESS, "random", SrvPI.MULTICAST_PORT, freeUdpPort());
		toClose.add(srv::dispose);
		LinkedBlockingQueue<byte[]> resent = new LinkedBlockingQueue<>();
		Properties info = IBusFactory.wrap("127.0.0.1", port);
		AppContextUtils.inject(info, ctx);
		// Records each frame handed to handle instead of processing it, so the test can inspect
		// exactly what the server resent.
		BusConnection clt = withController(info, (connection, udp) -> new MulticastController(connection, udp) {
			@Override
			public void handle(byte[] frame, int pos, int len, boolean isCopy) {
				resent.add(Arrays.copyOfRange(frame, pos, pos + len));
			}
		});
		toClose.add(clt::disconnect);
		clt.connect();
		// seqnum 7 and the payload "hi", at offset 3 of the array: the client gets them after their 2-byte length
		byte[] packet = { 9, 9, 9, 0, 0, 0, 7, 'h', 'i', 9 };
		((MissedPacketHandler) srv.getSession(clt.getId(), true)).receiveMissedPacket(7, packet, 3, 6, false, false);
		// The client receives 6 as a 2-byte length, followed by the six selected bytes.
		assertArrayEquals(new byte[] { 0, 6, 0, 0, 0, 7, 'h', 'i' }, resent.poll(5, TimeUnit.SECONDS));
	}
}
