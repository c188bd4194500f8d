/*
 * Adds closers that ignore failures. A single Connectable is disconnected, with errors logged at
 * debug level. The varargs form treats each non-null object as a Closeable, else as a Connectable,
 * else calls its close method by reflection.
 */
package com.dorsavia.net;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ReflectUtils;

import java.io.Closeable;

public final class Close extends CloseUtils {
	private static final Log log = Logging.get(Close.class);

	public static void close(Connectable con) {
		try {
			if (con != null)
				con.disconnect();
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("Error while disconnecting " + con + ": " + e, e);
		}
	}

	public static void close(Object... objects) {
		for (Object o : objects) {
			try {
				if (o instanceof Closeable)
					((Closeable) o).close();
				else if (o instanceof Connectable)
					((Connectable) o).disconnect();
				else if (o != null)
					ReflectUtils.invoke(o, "close");
			} catch (Exception e) {
			}
		}
	}
}
