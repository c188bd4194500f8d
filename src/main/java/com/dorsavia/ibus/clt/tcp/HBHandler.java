package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.net.AbstractHeartBeatHandler;

import java.io.IOException;

/** Check that we are still connected. AND send a PING message if no
 *  other message has been received within the given delay.
 */
public final class HBHandler extends AbstractHeartBeatHandler
{
	private final BusConnection con;
	public HBHandler(final BusConnection con, final long period) 
	{
		super(con, period, con.getTimer());
		this.con = con;
	}
	@Override
	protected void disconnect() {
		con.shutdown(new IOException("Missing heartbeat"));
	}
	/**
	 * Uses the byte count as the activity counter, so any received data counts as a sign of life.
	 */
	@Override
	protected int getNbMessagesReceived() {
		return (int) con.getBytesReceived();
	}
	@Override
	protected boolean isConnected() {
		return con.isConnected();
	}
	@Override
	protected void sendHeartbeat() throws IOException {
		// Sent when nothing arrives within the period.
		con.sendHeartbeat();
	}
}
