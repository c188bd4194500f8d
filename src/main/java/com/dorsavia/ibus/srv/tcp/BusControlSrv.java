/*
 * Answers a UDP client's request for a range of missed packets by resending each one from the
 * transport, then flushing the client's TCP session. A client that asks for a packet beyond the
 * transport's current sequence number, or whose resend is rejected, is removed and closed.
 */
package com.dorsavia.ibus.srv.tcp;

import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.udp.Transport;
import com.dorsavia.ibus.udp.control.AbstractServerControl;
import com.dorsavia.ibus.udp.control.UDPClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;

public class BusControlSrv extends AbstractServerControl {

	private static final Log log = Logging.get(BusControlSrv.class);

	public BusControlSrv(Transport udp) {
		super(udp);
	}

	@Override
	protected void sendMissedPackets(UDPClient client, int first, int last) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Sending packets " + first + "-" + last + "" + client);
		}

		// For example, with first 5, last 9 and current 7, packets 5 to 7 are resent and the
		// client is disconnected at 8.
		int current = udp.getSeqNum();
		for (int i = first; i <= last; i++) {
			if (i > current) {
				log.warn("Invalid packet " + i + " > " + current + " requested by " + client + "=> disconnecting");
				removeClient(client);
				shutdownClient(client);
				break;
			}
			try {
				udp.resendPacket(i, client);
			}
			catch (IllegalArgumentException ex) {
				log.warn(ex, ex);
				removeClient(client);
				shutdownClient(client);
			}
		}
		((AbstractTCPClient) client).flush();
	}

	/**
	 * The client must also be a ClientSession, or this cast throws.
	 */
	@Override
	protected void shutdownClient(UDPClient client) {
		((ClientSession) client).close();
	}

}
