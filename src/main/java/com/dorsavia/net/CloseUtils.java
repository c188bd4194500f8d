/*
 * Closes streams, sockets and JDBC resources without throwing checked failures to the caller. Each
 * method ignores null, calls close, and reports a caught exception at debug level. Closeable,
 * Socket and ServerSocket failures go to Debug.debug, while DatagramSocket, Connection and
 * Statement failures go to this class's log, and only when debug is enabled.
 */
package com.dorsavia.net;

import com.dorsavia.Debug;
import com.dorsavia.io.HasIOStream;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class CloseUtils {
	private static final Log log = Logging.get(CloseUtils.class);

	public static final void close(InputStream in) {
		// The cast selects the Closeable overload; without it this call would resolve to this
		// method again and recurse.
		close((Closeable) in);
	}

	public static final void close(OutputStream out) {
		close((Closeable) out);
	}

	public static final void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
			Debug.debug("Error while closing " + closeable + ": " + e, e);
		}
	}

	public static final void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			Debug.debug("Error while closing " + socket + ": " + e, e);
		}
	}

	public static void close(HasIOStream socket) {
		// The cast routes the call to the Closeable overload.
		close((Closeable) socket);
	}

	public static void close(ServerSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			Debug.debug("Error while closing " + socket + ": " + e, e);
		}
	}

	public static void close(DatagramSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("Error while disconnecting " + socket + ": " + e, e);
		}
	}

	public static void close(Connection con) {
		try {
			if (con != null)
				con.close();
		} catch (SQLException ex) {
			if (log.isDebugEnabled())
				log.debug("Error while disconnecting " + con + ": " + ex, ex);
		}
	}

	public static void close(Statement s) {
		try {
			if (s != null)
				s.close();
		} catch (Exception ex) {
			if (log.isDebugEnabled())
				log.debug("Error while closing Statement" + s + ": " + ex, ex);
		}

	}
}
