/*
 * Recovers missed multicast packets through the TCP connection. write sends control messages to
 * the server behind a header built from 8, the connection id and 0. handle walks a frame of resent
 * packets and gives each one to the UDP input.
 */
package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.udp.UDPInput;
import com.dorsavia.ibus.udp.control.AbstractClientControl;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;

public class MulticastController extends AbstractClientControl
{
	private static final Log log = Logging.get(MulticastController.class);
	private final BusConnection con;
	public MulticastController(final BusConnection con, final UDPInput udp)
	{
		super(udp);
		this.con = con;
	}
	@Override
	protected void write(byte[] msg) throws IOException {
		con.send(Header.header(8, con.getId(), 0), msg, 0, msg.length, true);
	}
	public void handle(byte[] frame, int pos, int len, final boolean isCopy) {
		log.debug("Handle missed packets. pos="+pos+" len="+len);
		final int stop = pos + len;
		while (pos < stop) {
			// Each record is a 2-byte size followed by size bytes: a 4-byte sequence word with its
			// top two bits masked off, then size-4 data bytes. Size 104 at pos 0 gives data at 6
			// of length 100 and the next record at 106.
			int size = BAIO.readShort(frame, pos);
			int seqnum = BAIO.readInt(frame, pos+2) & 0x3FFFFFFF;
			log.debug("size="+size+" seqnum="+seqnum);
			udp.handleMissingPacket(seqnum, frame, pos+4+2, size-4, isCopy);
			pos += size + 2;
		}
		// Records must end exactly at pos+len; a size field that runs past the end makes this
		// throw.
		if (pos != stop) {
			throw new IllegalStateException("start != stop: "+pos+", "+stop);
		}
	}
}
