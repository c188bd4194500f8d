package com.dorsavia.net;

import com.dorsavia.TimeoutException;
import com.dorsavia.util.Compare;
import com.dorsavia.util.DisposedException;
import com.dorsavia.util.ExceptionUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Class representing an error which occurs during the attempt to establish a
 * connection with a remote host.
 */
public class ConnectionException extends Exception {
	public static final int UNKNOWN = 0;
	public static final int BAD_PASSWORD = 1;
	public static final int CONNECTION_REFUSED = 2;

	@Deprecated
	public static final int ALREADY_CONNECTED = 3;
	public static final int ALREADY_LOGGED = 4;

	@Deprecated
	public static final int NOT_CONNECTED = 5;

	public static final int PROTOCOL_ERROR = 6;

	public static final int UNKNOWN_HOST = 7;

	public static final int AUTH_FAILED = 8;
	public static final int TIMEOUT = 10;

	/** Disposed error */
	public static final int DISPOSED = 11;
	/** Undefined host error */
	public static final int UNDEFINED_HOST = 12;

	/** Specifies the code of the error. */
	private final int error;

	// overrides the exception message when set
	private String errorMessage;

	/** Specifies whether or not this connection error may be transient. */
	private boolean isTransient;

	private Connectable connection;

	private boolean logged;

	public ConnectionException(String message) {
		this(message, UNKNOWN, (Exception) null);
	}

	/**
	 * Creates a ConnectionException with the specified reason.
	 *
	 * @param reason
	 *            the detail message.
	 * @param error
	 *            the error code.
	 */
	public ConnectionException(String reason, int error) {
		this(reason, error, (Exception) null);
	}

	public ConnectionException(String reason, int error, boolean isTransient) {
		this(reason, error, (Exception) null, isTransient);
	}

	/**
	 * Creates a ConnectionException with the specified message and exception.
	 *
	 * @param message
	 *            the detail message.
	 * @param ex
	 *            the exception that have caused the exception.
	 */
	@Deprecated
	public ConnectionException(String message, Exception ex) {
		this(message, guessErrorCode(ex), ex);
	}

	/**
	 * Creates a ConnectionException with the specified error and exception.
	 *
	 * @param error
	 *            the error code
	 * @param ex
	 *            the exception that have caused the exception.
	 */
	@Deprecated
	public ConnectionException(int error, Exception ex) {
		this(ex.getMessage(), error, ex);
	}

	/**
	 * Creates a ConnectionException with the specified message, error and
	 * exception.
	 *
	 * @param message
	 *            the detail message.
	 * @param error
	 *            the error code
	 * @param ex
	 *            the exception that have caused the exception.
	 */
	@Deprecated
	public ConnectionException(String message, int error, Exception ex) {
		// The transient flag comes from the error code alone.
		this(message, error, ex, isTransient(error, ex));
	}

	protected ConnectionException(String reason, int error, Exception ex,
			boolean isTransient) {
		super(reason, ex);
		this.error = error;
		this.isTransient = isTransient;
	}

	public ConnectionException(Throwable t) {
		// The message is taken from t, or is "Unknown error" when t is null. The cause is t's root
		// cause, unless that root is a ConnectionException. When t itself is a
		// ConnectionException, its code and transient flag are copied.
		super(t != null ? t.getMessage() : "Unknown error", getOriginalCause(t));
		this.error = guessErrorCode(t);
		if (t instanceof ConnectionException) {
			isTransient = ((ConnectionException) t).isTransient();
		} else {
			isTransient = isTransient(error, t);
		}
	}

	/**
	 * Returning null keeps one ConnectionException out of another's cause chain; its error code
	 * still carries over through guessErrorCode.
	 */
	private static Throwable getOriginalCause(Throwable t) {
		Throwable c = ExceptionUtils.getOriginalCause(t);
		if (c instanceof ConnectionException) {
			return null;
		}
		return c;
	}

	public ConnectionException(Throwable t, Connectable con) {
		this(t);
		this.connection = con;
	}

	@Override
	public String getMessage() {
		if (errorMessage == null)
			return super.getMessage();
		return errorMessage;
	}

	/**
	 * A top-level ConnectionException keeps its own code; otherwise the root cause decides.
	 * ConnectException is a SocketException, and both map to CONNECTION_REFUSED. Anything
	 * unmatched, including an unknown root, yields UNKNOWN.
	 */
	private static int guessErrorCode(Throwable t) {
		if (t instanceof ConnectionException)
			return ((ConnectionException) t).getError();

		t = ExceptionUtils.getOriginalCause(t);
		if (t instanceof UnknownHostException)
			return UNKNOWN_HOST;
		else if (t instanceof java.net.ConnectException)
			return CONNECTION_REFUSED;
		else if (t instanceof java.net.SocketException)
			return CONNECTION_REFUSED;
		else if (t instanceof ConnectionException)
			return ((ConnectionException) t).getError();
		else if (t instanceof com.dorsavia.TimeoutException)
			return TIMEOUT;
		else if (t instanceof DisposedException)
			return DISPOSED;
		// If undefined host error then populate the error type
		else if (t instanceof UndefinedHostException)
			return UNDEFINED_HOST;
		return UNKNOWN;
	}

	/**
	 * Only the code matters. Bad password, failed authentication and disposal are final, and every
	 * other code, including -1, counts as transient.
	 */
	private static final boolean isTransient(int error, Throwable t) {
		switch (error) {
		case BAD_PASSWORD:
		case ConnectionException.AUTH_FAILED:
		case ConnectionException.DISPOSED:
			return false;

		default:
			return true;
		}
	}

	public int getError() {
		return error;
	}

	@Deprecated
	public Throwable getException() {
		return getCause();
	}

	public void setTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}

	public boolean isTransient() {
		return isTransient;
	}

	public static boolean isFatal(Throwable t) {
		return !isTransient(t);
	}

	/**
	 * A plain Throwable is always transient, since -1 matches none of the final codes.
	 */
	public static boolean isTransient(Throwable t) {
		if (t instanceof ConnectionException)
			return ((ConnectionException) t).isTransient();
		return isTransient(-1, t);
	}

	/**
	 * Logs at most once per instance. A stack trace is printed only for unusual causes, and a null
	 * connection falls back to the shared CONNECTION logger.
	 */
	public void log() {
		if (logged)
			return;
		logged = true;
		boolean stack = isUnusualError(getCause());
		ConnectableUtils.error(connection, getMessage(), getCause(), stack);
	}

	/**
	 * These are java.net and disposal failures that get a one-line log. Anything else, including a
	 * null cause, counts as unusual.
	 */
	private boolean isUnusualError(Throwable t) {
		if (t instanceof ConnectException)
			return false;
		if (t instanceof DisposedException)
			return false;
		if (t instanceof UnknownHostException)
			return false;
		return true;
	}

	void setConnectable(Connectable dc) {
		this.connection = dc;
	}

	@Override
	public String toString() {
		Throwable cause = getCause();
		String message = getMessage();
		if (cause != null) {
			// The message is shown only when it differs from the cause's message. An exception
			// whose message was copied from its cause prints just "cause=... (error=2)".
			if (message != null && !Compare.equals(message, cause.getMessage()))
				return String.format("'%s' cause=%s (error=%d)", message, cause, error);
			else
				return String.format("cause=%s (error=%d)", cause, error);
		}
		return String.format("%s (error=%d)", message, error);
	}

}
