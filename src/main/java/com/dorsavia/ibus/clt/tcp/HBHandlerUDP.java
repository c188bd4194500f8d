/*
 * Heartbeat checker for the multicast feed. It counts received multicast packets as activity and
 * reports connected while the connection does. It has no heartbeat to send. When the base handler
 * calls disconnect, it logs a warning and shuts the connection down with a reason string.
 */
package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.AbstractHeartBeatHandler;

/** Verify that we are still connected with the UDP multicast */
public final class HBHandlerUDP extends AbstractHeartBeatHandler
{
	private static final Log log = Logging.get(HBHandlerUDP.class);
	private final BusConnection con;
	public HBHandlerUDP(final BusConnection con, final long period) 
	{
		super(con, period, con.getTimer());
		this.con = con;
	}
	@Override
	protected void disconnect() {
		log.warn("Missing heartbeat or other data from server on UDP multicast.");
		con.shutdown("Missing UDP heartbeat");
	}
	@Override
	protected int getNbMessagesReceived() {
		return (int) con.getMulticast().getPacketCount();
	}
	@Override
	protected boolean isConnected() {
		return con.isConnected();
	}
	@Override
	protected void sendHeartbeat() {
		// Nothing to do. It's UDP Multicast !
	}
}
