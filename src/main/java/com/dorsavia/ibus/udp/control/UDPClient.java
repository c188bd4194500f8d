/*
 * Server-side handle for one client: its acknowledged sequence number, its closed state, and a
 * sink for resent packets.
 */
package com.dorsavia.ibus.udp.control;

import com.dorsavia.ibus.udp.MissedPacketHandler;
import com.dorsavia.util.Disposeable;

public interface UDPClient extends MissedPacketHandler, Disposeable {
    public int getSeqNum();
    public void setSeqNum(int seqnum);
    public boolean isClosed();
}
