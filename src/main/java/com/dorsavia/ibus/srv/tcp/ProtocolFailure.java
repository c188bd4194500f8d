/*
 * Unchecked exception that keeps the raw bytes of the frame that could not be handled and appends
 * them, rendered by AsciiTranscoder, to its message.
 */
package com.dorsavia.ibus.srv.tcp;

import com.dorsavia.util.codec.AsciiTranscoder;

/**
 * Exception for failures in protocol implementations.
 * 
 */
public class ProtocolFailure extends RuntimeException {

	private static final AsciiTranscoder TRANSCODER = new AsciiTranscoder();

	private static final long serialVersionUID = 1L;

	private final byte[] packet;

	public ProtocolFailure(String msg, byte[] packet, Throwable t) {
		super(msg, t);
		this.packet = packet;
	}

	@Override
	public String getMessage() {
		// A null packet yields a "<no data>" suffix instead of a data dump.
		if (packet == null) {
			return super.getMessage() + " <no data>";
		} else {
			return super.getMessage() + " data: [" + TRANSCODER.toString(packet) + "]";
		}
	}

}
