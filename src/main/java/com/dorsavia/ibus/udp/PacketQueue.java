package com.dorsavia.ibus.udp;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Stores sent packets until acknowledged and hands them out again for resending.
 */
public interface PacketQueue {

	public void deactivate();

	public void acknowledge(int seq);
	
	public int getCapacity();
	
	/**
	 * Handle resend request
	 * This method is called when a retransmission request is received.
	 * 
	 * @throws IOException 
	 */
	public void resendPacket(int seqnum, MissedPacketHandler missedPacketHandler) throws IOException;

	public void dispose();

	/**
	 * Throws CongestionException when no slot is free for another packet.
	 */
	public void ensureNotFull() throws CongestionException;

	public DatagramPacket getNewPacket() throws CongestionException;
	
	public void activate();

	public void packetSent(int length);
}
