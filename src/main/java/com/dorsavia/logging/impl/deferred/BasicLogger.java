/*
 * Writes log lines to standard output, each holding the current date, the level name from
 * levelToString and the category, followed by the message when it is not null. A throwable's stack
 * trace is printed separately by printStackTrace, which writes to standard error. Output is
 * flushed after every message, and listener subscription does nothing here.
 */
package com.dorsavia.logging.impl.deferred;

import com.dorsavia.logging.AbstractLogger;
import com.dorsavia.logging.LogListener;

import java.util.Date;

public class BasicLogger extends AbstractLogger {

	public BasicLogger(String category, int level) {
		super(category, level);
	}

	@Override
	protected void writeMsg(int level, Object msg, Throwable t) {
		StringBuilder buf = new StringBuilder(128);

		buf.append(new Date().toString()).append(" [").append(levelToString(level)).append("] ").append(category);
		if (msg != null)
			buf.append(" : ").append(msg);
		System.out.println(buf.toString());
		if (t != null) {
			buf.append("\nCaused by exception :");
			t.printStackTrace();
		}
		System.out.flush();
	}

	/**
	 * Returns without writing when isLevelEnabled rejects the level; otherwise the message goes to
	 * writeMsg.
	 */
	protected void log(byte level, Object msg, Throwable t) {
		if (!isLevelEnabled(level))
			return;

		writeMsg(level, msg, t);

	}

	@Override
	public void subscribe(LogListener listener) {
		// Use deferred log to handle subscriptions
	}

	@Override
	public void unsubscribe(LogListener listener) {
		// Use deferred log to handle unsubscriptions
	}
}
