/*
 * Receives a resent packet; FixedPacketQueue passes a buffer from offset 0 with a two-byte length
 * prefix.
 */
package com.dorsavia.ibus.udp;

import java.io.IOException;

public interface MissedPacketHandler {

	public void receiveMissedPacket(int sequenceNumber, byte[] buffer,
			int offset, int length, boolean isCopy, boolean hasHeader) throws IOException;
	
}
