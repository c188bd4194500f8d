/*
 * Gives every category a SilentLogger at level 0, reports no logger as existing, and ignores the
 * suffix in getSuffixed.
 */
package com.dorsavia.logging.impl.silent;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.LoggerFactory;

public class SilentLoggerFactory extends LoggerFactory {

	@Override
	public Log getLog(String category) {
		// A new instance on each call; nothing is cached.
		return new SilentLogger(category, 0);
	}

	@Override
	public boolean loggerExists(String name) {
		return false;
	}

	@Override
	public Log getSuffixed(String loggerName, String suffix) {
		return getLog(loggerName);
	}
}
