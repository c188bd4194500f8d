/*
 * Collects each stdout line's bytes in a BytesBuilder on the pipe thread and, at line end, hands
 * it to the queue for doFlush.
 */
package com.dorsavia.soa.util.log;

import com.dorsavia.event.IEventQueue;
import com.dorsavia.util.BytesBuilder;

import java.io.IOException;

public abstract class BufferedLogInterceptor extends PipedLogInterceptor {

	private static final int BUFFER_SIZE = 1024;
	private volatile BytesBuilder buffer = newBuffer();
	private IEventQueue queue;
	
	public BufferedLogInterceptor(IEventQueue queue) throws IOException {
		this.queue = queue;
	}

	@Override
	protected void rewrite(int b) throws IOException {
		buffer.append((byte) b);
	}

	@Override
	protected void flush() throws Exception {
		BytesBuilder toWrite = buffer;
		// Swapped before queuing, so the pipe thread keeps filling a fresh builder while the queue
		// writes the old one.
		buffer = newBuffer();
		queue.execute(() -> {
			doFlush(toWrite);
		});
	}
	
	private BytesBuilder newBuffer() {
		return new BytesBuilder(BUFFER_SIZE);
	}
	
	protected abstract void doFlush(BytesBuilder toWrite);

}
