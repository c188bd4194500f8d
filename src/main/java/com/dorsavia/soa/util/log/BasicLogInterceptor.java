/*
 * Writes each buffered stdout line to realOut on the queue thread, adding a newline and flushing.
 */
package com.dorsavia.soa.util.log;

import com.dorsavia.event.IEventQueue;
import com.dorsavia.util.BytesBuilder;

import java.io.OutputStream;

public class BasicLogInterceptor extends BufferedLogInterceptor {
	
	protected OutputStream realOut;
	private IEventQueue queue;
	
	public BasicLogInterceptor(OutputStream realOut, IEventQueue queue) throws Exception {
		super(queue);
		this.realOut = realOut;
	}
	
	@Override
	protected void doFlush(BytesBuilder toWrite) {
		try {
			toWrite.newLine();
			toWrite.writeTo(realOut);
			realOut.flush();
		} catch (Exception e) {
			// A failed write loses that line and only prints a notice to System.err.
			System.err.println("could not write to realOut");
		}
	}
}
