/*
 * Sends captured stdout to an AsyncOutputStream with a 1 MiB buffer run on the given queue: the
 * pipe passes each byte except CR and LF to rewrite, and at each LF flush adds the platform line
 * separator and flushes.
 */
package com.dorsavia.soa.util.log;

import com.dorsavia.event.IEventQueue;
import com.dorsavia.netutils.io.AsyncOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class AsyncLogInterceptor extends PipedLogInterceptor {

	private static final int BUFFER_SIZE = 1024 * 1024;
	private AsyncOutputStream asyncOut;
	private final byte[] EOL = System.lineSeparator().getBytes();

	public AsyncLogInterceptor(OutputStream realOut, IEventQueue queue) throws Exception {
		asyncOut = new AsyncOutputStream(realOut, BUFFER_SIZE, queue);
	}

	@Override
	protected void rewrite(int b) throws IOException {
		asyncOut.write(b);
	}

	@Override
	protected void flush() throws IOException {
		asyncOut.write(EOL);
		asyncOut.flush();
	}
}
