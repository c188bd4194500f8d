/*
 * Logs messages about a connection, prefixing each with the connection's description and sending
 * it to the connection's own Log. A Connectable2 supplies both through getConnectableInfo and
 * getLog. Any other value, including null, is described by String.valueOf and logged to the shared
 * CONNECTION logger.
 */
package com.dorsavia.net;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public class ConnectableUtils {
	private static final Log log = Logging.get("CONNECTION");

	public static void debug(Connectable con, String format, Object... args) {
		Log log = getLogger(con);
		// The message is formatted only when debug is on, whereas info and error always format.
		if (log.isDebugEnabled())
			log.debug("%s: %s", getInfo(con), String.format(format, args));
	}

	public static void info(Connectable con, String format, Object... args) {
		getLogger(con).info("%s: %s", getInfo(con), String.format(format, args));
	}

	public static void error(Connectable con, String format, Object... args) {
		getLogger(con).error("%s: %s", getInfo(con), String.format(format, args));
	}

	public static void error(Connectable con, String message, Throwable coz, boolean stacktrace) {
		// Example: info "db1", an IOException cause and message "timed out" give "db1:
		// IOException: timed out"; without a cause the class-name part is empty.
		String msg = String.format("%s: %s%s", getInfo(con), coz != null ? coz.getClass().getSimpleName() + ": " : "",
				message);
		if (stacktrace)
			getLogger(con).error(msg, coz);
		else
			getLogger(con).error(msg);
	}

	private static String getInfo(Connectable con) {
		if (con instanceof Connectable2)
			return ((Connectable2) con).getConnectableInfo();
		else
			return String.valueOf(con);
	}

	private static Log getLogger(Connectable con) {
		if (con instanceof Connectable2)
			return ((Connectable2) con).getLog();
		else
			return log;
	}
}
