/*
 * Passes each captured stdout line, with a newline appended, to a ConsolePrinter on the queue
 * thread.
 */
package com.dorsavia.soa.util.log;

import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.impl.async.ConsolePrinter;
import com.dorsavia.util.BytesBuilder;

import java.io.IOException;

public class ConsolePrinterLogInterceptor extends BufferedLogInterceptor {

	private ConsolePrinter printer;
	private IEventQueue queue;
	
	public ConsolePrinterLogInterceptor(ConsolePrinter printer, IEventQueue queue) throws IOException {
		super(queue);
		this.printer = printer;
	}

	@Override
	protected void doFlush(BytesBuilder toWrite) {
		toWrite.newLine();
		printer.doLog(toWrite);
	}
}
