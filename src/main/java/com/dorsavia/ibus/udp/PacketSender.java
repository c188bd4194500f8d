/*
 * Declares the sending side of the transport. It covers publishing typed payloads reliably or not,
 * buffered writes with flush, heartbeats and resends by sequence number. It also covers control of
 * the unacknowledged-packet queue and its size, a congestion callback, and statistics such as the
 * miss ratio.
 */
package com.dorsavia.ibus.udp;

import java.io.IOException;
import java.net.InetAddress;

public interface PacketSender extends Transport{

	public void setCongestionHandler(CongestionHandler congestionHandler);

	public void write(byte[] bytes,int offs,int length);

	public void publish(int type,int intParam, byte[] bytes, int offset, int length, boolean reliable);
	
	public boolean flush();
	
	public void close();

	public double getMissRatio();

	public int getSeqNum();

	public void setQueueActive(boolean active);

	public void setSendBufferSize(int packetCount);

	public int getMaximumPackets();

	public void resendPacket(int seqnum, MissedPacketHandler missedPacketHandler) throws IOException;

	public int getPacketSize();

	public InetAddress getAddress();

	public int getPort();

	public void sendHeartbeat();
	
}
