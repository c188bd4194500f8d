/*
 * Logs through the Log that Logging.get returns for its category, looked up on first use and
 * cached in the logger field. If the lookup throws, a new BasicLogger at the system level serves
 * that one call and nothing is cached, so the next call retries the lookup.
 */
package com.dorsavia.logging.impl.deferred;

import com.dorsavia.logging.AbstractLogger;
import com.dorsavia.logging.CommonLogUtils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.LogListener;
import com.dorsavia.logging.Logging;

public class DeferredLogger extends AbstractLogger {

	private Log logger() {
		if (logger != null)
			return logger;
		try {
			logger = Logging.get(getCategory());
			return logger;
		} catch (Throwable t) {
			return new BasicLogger(getCategory(), LEVEL);
		}
	}

	/**
	 * Read once when the class loads and shared by every instance and by any fallback BasicLogger.
	 */
	static int LEVEL = CommonLogUtils.getSystemLogLevel();
	private Log logger;

	public DeferredLogger(Class<?> cls) {
		super(cls.getName(), LEVEL);
	}

	public DeferredLogger(String name) {
		super(name, LEVEL);
	}

	@Override
	public void subscribe(LogListener listener) {
		logger().subscribe(listener);
	}

	@Override
	public void unsubscribe(LogListener listener) {
		logger().unsubscribe(listener);
	}

	@Override
	protected void writeMsg(int level, Object msg, Throwable t) {
		logger().log(level, msg, t);
	}
}
