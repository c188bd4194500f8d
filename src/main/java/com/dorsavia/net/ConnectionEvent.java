package com.dorsavia.net;

import com.dorsavia.util.ExceptionUtils;

import java.util.EventObject;

public class ConnectionEvent extends EventObject {

	public static final int ESTABLISHED = 1;
	public static final int CLOSED = 2;
	public static final int LOST = 3;
	public static final int REFUSED = 4; // connection refused.

	private final int type;
	private final ConnectionException exception;

	public ConnectionEvent(Object source, int type) {
		this(source, type, (ConnectionException) null);
	}

	/**
	 * Only types 1 to 4 are accepted, so getTypeString never reaches its default branch.
	 */
	public ConnectionEvent(Object source, int type, ConnectionException exception) {
		super(source);
		if (type < 1 || type > 4)
			throw new IllegalArgumentException("Invalid event type");

		this.type = type;
		this.exception = exception;
	}

	/** Create a ConnectionEvent with the specified Throwable. */
	public ConnectionEvent(Object source, int type, Throwable error) {
		// A ConnectionException argument binds to the more specific constructor above, so it is
		// never wrapped twice. Any other Throwable is wrapped here.
		this(source, type, new ConnectionException(error));
	}

	/** Return the type of the event. */
	public int getType() {
		return type;
	}

	public ConnectionException getException() {
		return exception;
	}

	/** Returns <b>true</b> if the event is a disconnection event. */
	public boolean isDisconnection() {
		// A refusal is not a disconnection; only CLOSED and LOST count.
		return type == CLOSED || type == LOST;
	}

	/** Returns <b>true</b> if the event means that the connection was lost. */
	public boolean isLost() {
		return type == LOST;
	}

	/** Returns <b>true</b> if the event means that the connection was refused. */
	public boolean isFailure() {
		return type == REFUSED;
	}

	/** Returns <b>true</b> if the event means that the connection was established. */
	public boolean isConnection() {
		return type == ESTABLISHED;
	}

	/** Return a string representing the type of the event. */
	public String getTypeString() {
		switch (type) {
		case ESTABLISHED:
			return "ESTABLISHED";
		case CLOSED:
			return "CLOSED";
		case LOST:
			return "LOST";
		case REFUSED:
			return "REFUSED";
		default:
			return "???";
		}
	}

	/**
	 * Return the cause of the ConnectionException at the origin of this
	 * event or null if no exception is available.
	 */
	public Throwable getDisconnectionCause() {
		return exception != null ? exception.getCause() : null;
	}

	@Override
	public String toString() {
		// Cause text is added only for non-established events that carry an exception.
		if (type == ESTABLISHED || exception == null)
			return "ConnectionEvent[" + getTypeString() + ": " + getSource() + "]";
		else
			return "ConnectionEvent[" + getTypeString() + ": " + getSource()
					+ " (" + ExceptionUtils.getMessage(ExceptionUtils.getOriginalCause(exception)) + ")]";
	}
}
