package com.dorsavia.soa.util.log;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

public abstract class PipedLogInterceptor {

	private PrintStream  out;
	private PipedInputStream in = new PipedInputStream();

	protected PipedLogInterceptor() throws IOException {
		// Autoflush pushes println output into the pipe without waiting for the buffer to fill.
		out = new PrintStream (new PipedOutputStream(in),true);
	}

	/**
	 * Replaces System.out for the whole JVM and starts the thread that reads the pipe.
	 */
	public void install() {
		System.setOut(out);
		new Thread(this::pipe, "StdOut2Log").start();
		// Goes to stderr because stdout is now redirected.
		System.err.println("Redirect STDOUT to " + this + " has started");
	}


	private void pipe() {
		int b = -1;
		boolean run = true;
		while(run)
			try {
				// Reads one byte at a time. CR is dropped and LF ends a line, so LF and CRLF both
				// give one flush.
				try {
					b = in.read();
				} catch (IOException dead) {
					// The last writing thread has ended; wait until another thread writes and flushes.
					synchronized (in) {
						if (in.available() == 0)
							in.wait();
					}
					continue;
				}
				switch (b) {
					case -1:
						end("end of stream reached");
						run = false;
						break;
					case 13:
						break;
					case 10:
						flush();
						break;
					default:
						rewrite(b);
				}
			} catch (Exception ioe) {
				// Any exception from rewrite or flush, or an interrupt while waiting, ends the pipe thread.
				end(ioe.toString());
				break;
			}
	}

	protected abstract void rewrite(int b) throws IOException;

	protected abstract void flush() throws Exception;

	private void end(String msg) {
		System.err.println(msg+": redirection stopped");
	}
}
