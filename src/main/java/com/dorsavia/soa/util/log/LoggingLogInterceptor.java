/*
 * Logs each captured stdout line at info level through a logger named "[STDOUT]", on the queue
 * thread and without appending a newline.
 */
package com.dorsavia.soa.util.log;

import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.BytesBuilder;

import java.io.IOException;

public class LoggingLogInterceptor extends BufferedLogInterceptor {

	private static final Log log = Logging.get("[STDOUT]");

	public LoggingLogInterceptor(IEventQueue queue) throws IOException {
		super(queue);
	}

	@Override
	protected void doFlush(BytesBuilder toWrite) {
		log.info(toWrite.toString());
	}
}
