package com.dorsavia.psrv.util.ivy;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import org.apache.ivy.util.AbstractMessageLogger;
import org.apache.ivy.util.Message;
import org.apache.ivy.util.MessageLogger;

/**
 * Passes Ivy's log messages to a logger named "IVY" and ignores progress callbacks. Raw messages
 * are handled the same way as normal ones.
 */
public class IvyLoggerAdapter extends AbstractMessageLogger implements MessageLogger {

	private static final Log log = Logging.get("IVY");

	@Override
	protected void doProgress() {
	}

	@Override
	protected void doEndProgress(String msg) {

	}

	@Override
	public void log(String msg, int level) {

		// Ivy INFO is lowered to debug and VERBOSE to trace. Any level not listed here is dropped
		// without logging.
		switch (level) {
			case Message.MSG_ERR:
				log.error(msg);
				break;
			case Message.MSG_WARN:
				log.warn(msg);
				break;
			case Message.MSG_INFO:
				log.debug(msg);
				break;
			case Message.MSG_VERBOSE:
				log.trace(msg);
				break;
			case Message.MSG_DEBUG:
				log.debug(msg);
				break;
		}

	}

	@Override
	public void rawlog(String msg, int level) {
		this.log(msg, level);
	}

}
