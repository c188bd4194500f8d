/*
 * Connects or disconnects a Connectable, rethrowing a ConnectionException as a RuntimeException
 * built from Python.or of its cause and the exception, so callers need no checked handling.
 */
package com.dorsavia.net;

import com.dorsavia.util.Python;

public final class Connectables {
	private Connectables() {
	}

	public static void connect(Connectable con) {
		try {
			con.connect();
		} catch (ConnectionException e) {
			throw new RuntimeException(Python.or(e.getCause(), e));
		}
	}

	public static void disconnect(Connectable con) {
		try {
			con.disconnect();
		} catch (ConnectionException e) {
			throw new RuntimeException(Python.or(e.getCause(), e));
		}
	}
}
