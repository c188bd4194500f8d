package com.dorsavia.ibus.clt;

import com.dorsavia.ibus.RemoteException;
import com.dorsavia.ibus.RequestListener;
import com.dorsavia.ibus.clt.sysreq.CltSysReq;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.util.AbstractRequest;
import com.dorsavia.io.Serialization;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Request representing an ongoing request on I-Bus client.
 */
public class IBusRequest extends AbstractRequest {

	private static final Log log = Logging.get(State.class);

	/**
	 * Prefix of an error message indicating that a serialized stack trace
	 * follows.
	 */
	public static final String STACK_FOLLOWING = "STACK_FOLLOWING";
	private final static int STACK_PREFIX = STACK_FOLLOWING.length();

	private final AbstractClient bus;

	private static enum State {
		INIT, // nothing sent yet
		OPEN, // open request, waiting for data
		READONLY, // closed by client already
		CLOSED, // closed by server already
		INTERRUPTED, ERROR
	}

	private State state = State.INIT;
	private final int reqId;
	private final int peerId;
	private RequestListener listener;
	private ByteArrayOutputStream bout;
	private final long timeout;
	private byte sysReq;

	public IBusRequest(AbstractClient bus, int reqId, int peerId, RequestListener listener, long timeout) {
		this.bus = bus;
		this.reqId = reqId;
		this.peerId = peerId;
		this.listener = listener;
		this.timeout = timeout;
		if (listener == null) bout = new ByteArrayOutputStream();
	}

	/**
	 * Send data on request.
	 * 
	 * @param del
	 *            delivery mode.
	 * @param msg
	 *            message to send
	 * @param offset
	 *            offset to start at
	 * @param length
	 *            number of bytes to send.
	 * @param closeOut
	 *            true if last message for this request is being sent, false if
	 *            more will follow.
	 * @return this request.
	 * @throws IOException
	 *             for communication problems.
	 */
	public IBusRequest send(byte del, byte[] msg, int offset, int length, boolean closeOut) throws IOException {
		byte[] head;
		switch (state) {
			case INIT:
				if (closeOut) {
					state = State.READONLY;
					head = Header.isCltSysReq(del)
						? Header.cltsysreq(reqId, sysReq, bus.getId(), peerId)
						: Header.request(del, reqId, bus.getId(), peerId);
				} else {
					state = State.OPEN;
					head = Header.cltsysreq(reqId, CltSysReq.OPEN_STREAM, bus.getId(), peerId);
				}
				break;
			case OPEN:
				if (closeOut) {
					state = State.READONLY;
					head = Header.cltsysreq(reqId, CltSysReq.CLOSE_STREAM, bus.getId(), peerId);
				} else head = Header.cltsysreq(reqId, CltSysReq.CONT_STREAM, bus.getId(), peerId);
				break;
			case READONLY:
				throw new IOException("Stream in READONLY mode");
			default:
				throw new IllegalStateException("Cannot send data while " + state);
		}
		bus.send(head, msg, offset, length, true);
		updateTimestamp();
		if (listener != null && timeout > 0) armTimer(timeout, bus.getTimer());

		return this;
	}

	/**
	 * Called by {@link BusReqs} to inform this request that data has arrived.
	 * 
	 * @param head
	 *            header, containing delivery mode
	 * @param headOff
	 *            offset in data of head
	 * @param msg
	 *            byte buffer to read
	 * @param off
	 *            offset in buffer to start reading from
	 * @param len
	 *            length of data to read
	 */
	public void onData(byte[] head, int headOff, byte[] msg, int off, int len) {
		byte delivery = head[headOff];

		if (Header.isError(delivery)) handleError(msg, off, len, delivery);
		else {
			// write content to out
			if (listener == null) bout.write(msg, off, len);

			// end of our stream?
			if (Header.isChained(delivery)) {
				super.updateTimestamp();
			} else {
				stopTimer();
				state = State.CLOSED;
				super.success();
				bus.getRequests().deleteRequest(this);

			}
			// send data to listener
			if (listener != null) try {
				listener.onResponse(msg, off, len, //
					state != State.CLOSED);
			} catch (Exception e) {
				log.error("Error in listener: " + e, e);
			}
		}
	}

	private void handleError(byte[] msg, int off, int len, byte delivery) {
		if (listener == null) {
			bout.write(msg, off, len);
		}

		state = State.ERROR;
		bus.getRequests().deleteRequest(this);
		try {
			super.fail(toError(Header.isException(delivery), msg, off, len));
		} catch (IOException e) {
			log.error(e); // normally not possible
		}
		if (listener != null) try {
			listener.onError(getError());
		} catch (Exception e) {
			log.error("Error in listener: " + e, e);
		}
	}

	/**
	 * Convert byte array buffer to a {@link RemoteException}.
	 * 
	 * @param deserialize
	 *            true if <code>msg</code> must be deserialized
	 * @param msg
	 *            bytes to deserialize
	 * @param off
	 *            offset in <code>msg</code> to start at
	 * @param len
	 *            number of bytes to read
	 * @return remote exception having a serialized string or stack trace to
	 *         write.
	 * @throws IOException
	 *             should be impossible to raise
	 */
	private RemoteException toError(boolean deserialize, byte[] msg, int off, int len) throws IOException {
		if (deserialize) {
			try {
				return new RemoteException((Throwable) Serialization.toObject(Serialization.JAVA_SERIALIZER, msg, off, len));
			} catch (IOException e) {
				log.error("Error while deserializing exception: " + e, e);
				return new RemoteException("Unknown error (could not deserialize)");
			}
		} else if (len > STACK_PREFIX && STACK_FOLLOWING.equals(new String(msg, off, STACK_PREFIX))) {
			ByteArrayInputStream in = new ByteArrayInputStream(msg, off + STACK_PREFIX + 1, len
				- STACK_PREFIX - 1);
			return new RemoteException(Serialization.STACK_SERIALIZER.deserialize(in));
		} else {
			String message = new String(msg, off, len);
			return new RemoteException(message);
		}
	}

	/**
	 * Get all read data in byte array once closed.
	 * 
	 * @return byte array.
	 * @throws IllegalStateException
	 *             if request is not closed yet.
	 */
	public byte[] getBytes() {
		if (state != State.CLOSED) throw new IllegalStateException("Request not closed yet.");
		return bout.toByteArray();
	}

	/**
	 * @return the reqId
	 */
	public int getId() {
		return reqId;
	}

	/** {@inheritDoc} */
	@Override
	protected void onTimeout() {
		bus.getRequests().deleteRequest(this);
		if (listener != null) try {
			listener.onTimeout();
		} catch (Exception e) {
			log.error("Error in listener: " + e, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onInterrupt() {
		stopTimer();
		if (listener != null) try {
			listener.onInterrupt();
		} catch (Exception e) {
			log.error("Error in listener: " + e, e);
		}
	}

	/**
	 * Set listener for that request.
	 * 
	 * @param listener
	 *            to use. If <code>null</code>, you will need to use
	 *            {@link #getBytes()} to get response.
	 */
	public void setListener(RequestListener listener) {
		if (state != State.INIT) throw new IllegalStateException("Cannot change listener after INIT");
		this.listener = listener;
	}

	/**
	 * Set the system request code used in the header when a client system
	 * request is sent in a single message.
	 * 
	 * @param sysReq
	 *            system request code.
	 */
	public void setSysReq(byte sysReq) {
		this.sysReq = sysReq;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "IBusRequest-" + listener;
	}
}
