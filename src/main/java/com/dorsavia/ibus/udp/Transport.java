/*
 * Minimal contract shared with PacketSender: acknowledgement, current sequence number, queue
 * activation and resends.
 */
package com.dorsavia.ibus.udp;

import java.io.IOException;

public interface Transport {

	public void acknowledge(int seq);
	
	public int getSeqNum();

	public void setQueueActive(boolean active);

	void resendPacket(int seqnum, MissedPacketHandler missedPacketHandler) throws IOException;
	
}
