/*
 * Logger whose writeMsg, subscribe and unsubscribe do nothing, so every message reaching writeMsg
 * is dropped; its package-private constructor is used by SilentLoggerFactory.
 */
package com.dorsavia.logging.impl.silent;

import com.dorsavia.logging.AbstractLogger;
import com.dorsavia.logging.Levels;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.LogListener;

public class SilentLogger extends AbstractLogger implements Log, Levels {

	
	SilentLogger(String category, int level) {
		super(category, level);

	}

	@Override
	protected void writeMsg(int level, Object msg, Throwable t) {

	}

	@Override
	public void subscribe(LogListener listener) {

	}

	@Override
	public void unsubscribe(LogListener listener) {

	}
}
