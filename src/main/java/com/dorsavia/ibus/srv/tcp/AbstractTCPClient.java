/*
 * Base class for TCP client sessions. Error reports and resent packets are returned to the client
 * through the inherited recv, each under a header chosen for its kind. The class also keeps the
 * per-client state the UDP control layer reads and writes: the last sequence number, the protocol
 * version taken from login data, and an optional log name that changes toString.
 */
package com.dorsavia.ibus.srv.tcp;

import com.dorsavia.ibus.IBusException;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.srv.AbstractClientSession;
import com.dorsavia.ibus.srv.ServerSink;
import com.dorsavia.ibus.udp.control.UDPClient;
import com.dorsavia.ibus.util.Buffer;
import com.dorsavia.ibus.util.Util;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.ConnectionException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public abstract class AbstractTCPClient extends AbstractClientSession implements UDPClient {

	private static final Log log = Logging.get(AbstractTCPClient.class);

	public static final String BYE = "";

	public static final byte[] PING = new byte[] { 22, };

	private int seqNum;
	private int protoVersion;

	private String logName;

	public AbstractTCPClient(ServerSink server) {
		super(server);
	}

	/**
	 * Sends a logon error to the client.
	 * 
	 * @param e
	 */
	protected void sendLogonError(Throwable e) {
		// The error code stays -1 unless the throwable is a ConnectionException with its own code,
		// and the message falls back to the class name so the reply always carries text.
		int error = -1;
		String msg = e.getMessage();
		if (msg == null) {
			msg = e.getClass().getName();
		}
		if (e instanceof ConnectionException) {
			error = ((ConnectionException) e).getError();
		}
		try {
			byte[] buf = Buffer.BUFFER.get();
			// Util.write encodes the two key/value pairs into the buffer from Buffer.BUFFER and
			// returns the byte count, which is then delivered under a system header for this
			// session's id.
			int len = Util.write(buf, 0, "errorCode", error, "errorMessage", msg);
			recv(Header.system(getId()), buf, 0, len, true);
			// Exceptions from encoding, delivery or the 100 ms pause are caught here and not
			// passed to the caller.
			Thread.sleep(100);
		} catch (Exception e1) {
		}
	}

	/**
	 * Handles (returns to client) a processing error.
	 * 
	 * @param buf
	 * @param off
	 * @param t
	 * @throws IOException
	 */
	protected void sendProcessingError(byte[] buf, int off, Throwable t) throws IOException {
		if (t instanceof IBusException) {
			log.info("Error while handling message from " + this + ": " + t);
		} else {
			log.error("Error while handling message from " + this, t);
		}
		byte[] rep = Util.msg(t).getBytes();
		// The reply goes back to the origin of the failing message. Requests get an error reply
		// carrying their request id so the sender can match it, and other messages get a plain
		// header.
		int sender = Header.getOrigin(buf, off);
		if (Header.isRequest(buf[off])) {
			// request id is stored at offset 7 of the header
			int reqId = BAIO.readInt(buf, off + 7);
			recv(Header.replyError(reqId, 0, sender), rep, 0, rep.length, true);
		} else {
			recv(Header.header(64, 0, sender), rep, 0, rep.length, true);
		}
	}

	// ************************************* seqNum support ******************************************

	@Override
	public int getSeqNum() {
		return seqNum;
	}

	@Override
	public void setSeqNum(int seqNum) {
		this.seqNum = seqNum;
	}

	@Override
	public void receiveMissedPacket(int seqnum, byte[] packet, int off, int len, boolean isCopy,
			boolean includesHeader) throws IOException {
		// A packet without a header gets a 2-byte length prefix on a copy of its slice. For
		// example, len 10 at off 5 becomes a 12-byte array read from off 0.
		if (!includesHeader) {
			byte[] header = new byte[2];
			BAIO.writeShort(len, header, 0);
			packet = Util.concat(header, Arrays.copyOfRange(packet, off, off + len));
			off = 0;
			len += 2;
		}
		recv(Header.header(8, 0, id), packet, off, len, true);
	}

	// ************************************* Protocol version support ******************************************

	protected void initVersion(Map<String, Object> loginData) {
		// The value must be an Integer, or the cast fails. A missing key leaves the current
		// version unchanged, which is 0 unless set before.
		Integer v = (Integer) loginData.get("proto.version");
		if (v != null) {
			this.protoVersion = v.intValue();
		}
	}

	@Override
	public int getProtoVersion() {
		return this.protoVersion;
	}

	// ******* LogName support **************************************

	public String getLogName() {
		return logName;
	}

	@Override
	public void setLogName(String logName) {
		this.logName = logName;
	}

	@Override
	public String toString() {
		// Without a log name, the inherited toString is used.
		if (logName != null) {
			return getClass().getSimpleName() + "-" + logName;
		} else {
			return super.toString();
		}
	}

}
