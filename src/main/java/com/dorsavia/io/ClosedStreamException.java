package com.dorsavia.io;

import java.io.IOException;

/**
 * Specific type of IOException that can be used to specify that a stream is closed (or was
 * never opened). This can be used to implement fancier behaviors (such as automatic
 * reconnection) while using classic streams.
 * 
 *
 */
public class ClosedStreamException extends IOException {

	/**
	 * Null when built from a bare message; only fromConnectionName sets it.
	 */
	private final String name;

	public ClosedStreamException(String msg) {
		this(null, msg);
	}

	private ClosedStreamException(String name, String str) {
		super(str);
		this.name = name;
	}

	/** Name of the stream that was detected as closed. */
	public String getStreamName() {
		return name;
	}

	/** Creates the exception for the connection with the given name. */
	public static ClosedStreamException fromConnectionName(String name) {
		// The name appears in the message and is also returned by getStreamName.
		return new ClosedStreamException(name, "Connection '" + name + "' not connected.");
	}

}
