/*
 * Packs frames from write and publish into buf behind a header area of MH2.LENGTH bytes and sends
 * the packet when the next record would not fit or on flush, splitting a record too big for an
 * empty packet into a chain. send stamps the queue's current seqnum, copies the bytes into a
 * packet taken from the queue and multicasts it. buf and pos are guarded by this object's monitor.
 */
package com.dorsavia.ibus.udp;

import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.SocketUtils;
import com.dorsavia.timer.ll.Task;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Sends the server's frames to the multicast group as numbered packets read by {@link UDPInput}:
 * each packet is an {@link MH2} header then records (4-byte length, frame); a record too big for
 * one packet goes as a chain whose first packet carries the total length. Sent packets stay in a
 * {@link FixedPacketQueue} until acknowledged, for resending. A 4-byte packet is a heartbeat
 * carrying the last seqnum sent.
 */
public class MulticastSender implements PacketSender {
	private static final Log log = Logging.get(MulticastSender.class);

	private final MulticastSocket socket;
	private final InetAddress addr;
	private final int port;
	private final int packetSize;
	private final FixedPacketQueue queue;
	/** packet being filled, header first */
	private final byte[] buf;
	/**
	 * Next free offset in buf; send resets it to MH2.LENGTH, so records never overwrite the header
	 * area.
	 */
	private int pos = MH2.LENGTH;
	private final byte[] prefix = new byte[4];
	private CongestionHandler congestionHandler;
	private boolean queueActive;
	private volatile boolean sent;
	private volatile boolean closed;
	private Task hbTask;
	private long packets, bytes, heartbeats, resent;

	public MulticastSender(Server server) throws IOException {
		addr = SocketUtils.getMulticastAddress(SrvPI.MULTICAST_ADDRESS.getString(server));
		port = SocketUtils.getPort(SrvPI.MULTICAST_PORT.getString(server));
		packetSize = SrvPI.MULTICAST_PACKET_SIZE.getInt(server);
		buf = new byte[packetSize];
		socket = new MulticastSocket();
		queue = new FixedPacketQueue(addr, port, SrvPI.MULTICAST_MAX_PACKETS.getInt(server), packetSize);
		// nothing is kept until a client joins
		queue.deactivate();
		if (SrvPI.MULTICAST_SEND_BUFFER_SIZE.isSet(server))
			setSendBufferSize(SrvPI.MULTICAST_SEND_BUFFER_SIZE.getInt(server));
		log.info("Multicast on " + addr.getHostAddress() + ":" + port + ", packet size " + packetSize);
		// with Nagle on, NagleThread sends the heartbeats
		if (!SrvPI.MULTICAST_NAGLE_ENABLED.getBoolean(server)) {
			// A heartbeat goes out only if no data packet was sent since the previous run: with a
			// 1 s period and a packet at 0.3 s, the run at 1 s skips and clears sent, and the run
			// at 2 s sends one if nothing followed.
			hbTask = server.getTimer().schedulePeriodic(new Runnable() {
				@Override
				public void run() {
					if (!sent)
						sendHeartbeat();
					sent = false;
				}
			}, SrvPI.MULTICAST_HEARTBEAT.getDuration(server));
		}
	}

	@Override
	public void setCongestionHandler(CongestionHandler congestionHandler) {
		this.congestionHandler = congestionHandler;
	}

	@Override
	public synchronized void write(byte[] bytes, int offs, int length) {
		BAIO.writeInt(length, prefix, 0);
		append(prefix, 4, bytes, offs, length);
	}

	@Override
	public synchronized void publish(int type, int intParam, byte[] bytes, int offset, int length, boolean reliable) {
		byte[] h = Header.publish(type, intParam);
		// The first 4 bytes of the publish header are overwritten with header plus payload length,
		// and only Header.FRAME_LENGTH bytes of it are copied ahead of the payload.
		BAIO.writeInt(Header.HEADER_LENGTH + length, h, 0);
		append(h, Header.FRAME_LENGTH, bytes, offset, length);
		if (reliable)
			flush();
	}

	private void append(byte[] h, int hlen, byte[] b, int off, int len) {
		// Records never straddle ordinary packets: with packetSize 1000 and pos 900, a 4-byte
		// prefix and a 200-byte frame need 1104, so the current packet is sent and the record
		// starts a new one; send does nothing if the packet was still empty.
		if (pos + hlen + len > packetSize) {
			send((byte) 0);
			if (MH2.LENGTH + hlen + len > packetSize) {
				sendChain(h, hlen, b, off, len);
				return;
			}
		}
		System.arraycopy(h, 0, buf, pos, hlen);
		System.arraycopy(b, off, buf, pos + hlen, len);
		pos += hlen + len;
	}

	private void sendChain(byte[] h, int hlen, byte[] b, int off, int len) {
		byte[] all = new byte[hlen + len];
		System.arraycopy(h, 0, all, 0, hlen);
		System.arraycopy(b, off, all, hlen, len);
		// The total length goes right after the first header, so with 996 bytes free after the
		// header a 2500-byte record is split 992, 996 and 512.
		BAIO.writeInt(all.length, buf, MH2.LENGTH);
		int start = MH2.LENGTH + 4;
		byte flag = MH2.FLAG_CHAIN_FIRST;
		// The update part switches start and flag after the first pass, so only the first packet
		// carries FLAG_CHAIN_FIRST and the total length.
		for (int p = 0; p < all.length; start = MH2.LENGTH, flag = MH2.FLAG_CHAIN_CONT) {
			int n = Math.min(all.length - p, packetSize - start);
			System.arraycopy(all, p, buf, start, n);
			p += n;
			pos = start + n;
			send(flag);
		}
	}

	private boolean send(byte flag) {
		if (pos == MH2.LENGTH)
			return false;
		DatagramPacket p;
		try {
			p = queue.getNewPacket();
		} catch (CongestionException e) {
			log.warn(e.getMessage());
			if (congestionHandler != null)
				congestionHandler.handleCongestion();
			// After the handler has run there is one retry; a second CongestionException surfaces
			// as IllegalStateException with pos and buf left as they were.
			try {
				p = queue.getNewPacket();
			} catch (CongestionException e2) {
				throw new IllegalStateException(e2.getMessage(), e2);
			}
		}
		BAIO.writeInt(queue.getCurrentSeqNum(), buf, 0);
		buf[0] |= flag;
		// The bytes go into the queued packet's own buffer, so buf can be refilled while that copy
		// stays in the queue.
		System.arraycopy(buf, 0, p.getData(), p.getOffset(), pos);
		p.setLength(pos);
		try {
			socket.send(p);
		} catch (IOException e) {
			// receivers see the gap and ask for the packet again
			if (!closed)
				log.error("Error while sending multicast packet #" + queue.getCurrentSeqNum() + ": " + e, e);
		}
		packets++;
		bytes += pos;
		pos = MH2.LENGTH;
		sent = true;
		return true;
	}

	@Override
	public synchronized boolean flush() {
		return send((byte) 0);
	}

	@Override
	public synchronized void sendHeartbeat() {
		// A heartbeat holds only the header area, with the current seqnum and no flag; it is
		// neither queued nor counted in packets.
		byte[] hb = new byte[MH2.LENGTH];
		BAIO.writeInt(queue.getCurrentSeqNum(), hb, 0);
		try {
			socket.send(new DatagramPacket(hb, hb.length, addr, port));
			heartbeats++;
		} catch (IOException e) {
			if (!closed)
				log.error("Error while sending multicast heartbeat: " + e, e);
		}
	}

	@Override
	public void acknowledge(int seq) {
		queue.acknowledge(seq);
	}

	@Override
	public void setQueueActive(boolean active) {
		// Locks the queue rather than this object; the queueActive check makes activate and
		// deactivate run only when the state changes.
		synchronized (queue) {
			if (active == queueActive)
				return;
			queueActive = active;
			if (active)
				queue.activate();
			else
				queue.deactivate();
		}
	}

	@Override
	public void resendPacket(int seqnum, MissedPacketHandler missedPacketHandler) throws IOException {
		resent++;
		queue.resendPacket(seqnum, missedPacketHandler);
	}

	@Override
	public void close() {
		// closed is set before the socket closes, so send errors caused by the close are not
		// logged.
		closed = true;
		if (hbTask != null)
			hbTask.cancel();
		socket.close();
	}

	@Override
	public double getMissRatio() {
		// With 1000 packets and 5 resends this is 0.005; before any packet it is 0/0.0, which is
		// NaN.
		return resent / (double) packets;
	}

	@Override
	public int getSeqNum() {
		return queue.getCurrentSeqNum();
	}

	@Override
	public void setSendBufferSize(int packetCount) {
		SocketUtils.setSendBufferSize(socket, packetCount * packetSize);
	}

	@Override
	public int getMaximumPackets() {
		return queue.getCapacity();
	}

	@Override
	public int getPacketSize() {
		return packetSize;
	}

	@Override
	public InetAddress getAddress() {
		return addr;
	}

	@Override
	public int getPort() {
		return port;
	}

	public String getStats() {
		return String.format("Multicast %s:%d: sent %d packets (%d bytes), %d heartbeats, %d resent, seqnum %d",
				addr.getHostAddress(), port, packets, bytes, heartbeats, resent, getSeqNum());
	}
}
