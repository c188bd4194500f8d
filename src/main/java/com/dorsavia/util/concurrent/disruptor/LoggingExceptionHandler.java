/*
 * Logs Disruptor start, shutdown and event failures at error level without rethrowing, so the
 * processor goes on to the next event after a task throws.
 */
package com.dorsavia.util.concurrent.disruptor;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.lmax.disruptor.ExceptionHandler;

final class LoggingExceptionHandler implements ExceptionHandler {
	private final static Log log = Logging.deferred(LoggingExceptionHandler.class);
	
	@Override
	public void handleOnStartException(final Throwable ex) {
		log.error(ex, "Error during start: %s", ex);		
	}
	
	@Override
	public void handleOnShutdownException(final Throwable ex) {
		log.error(ex, "Error during shutdown: %s", ex);
	}
	
	@Override
	public void handleEventException(final Throwable ex, final long sequence, final Object event) {
		log.error(ex, "Error during event processing: %s", ex);		
	}
}
