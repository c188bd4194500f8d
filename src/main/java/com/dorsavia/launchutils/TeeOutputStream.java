package com.dorsavia.launchutils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class extends OutputStream in such a way that whatever is written to it, will be passed to this stream's two underlying streams. {@code null} may not be used as parameter to this constructor.
 */
public class TeeOutputStream extends OutputStream {

	private final OutputStream main;
	private final OutputStream other;
	/**
	 * When true, the first IOException from the secondary stream disables that stream for good
	 * instead of reaching the caller.
	 */
	private final boolean allowFailures;
	/**
	 * Once set, this is never cleared. Every later write, flush and close skips the secondary
	 * stream.
	 */
	private       boolean out2Disabled;

	/**
	 * Simple constructor for this class. This does everything needed.
	 * @param out1 An underlying <code>OutputStream</code>
	 * @param out2 An underlying <code>OutputStream</code>
	 * @param allowFailures If true, a failure on <code>out2</code> disables it instead of being rethrown
	 * @throws NullPointerException If any of the streams is <code>null</code>
	 * @throws IllegalArgumentException if both streams are the same instance
	 */
	public TeeOutputStream(OutputStream out1, OutputStream out2, boolean allowFailures) {
		// The same instance is rejected because each write would reach it twice.
		if (out1 == null || out2 == null) {
			throw new NullPointerException();
		} else if (out1 == out2) {
			throw new IllegalArgumentException("Both streams are the same");
		}

		this.main          = out1;
		this.other         = out2;
		this.allowFailures = allowFailures;
	}

	public TeeOutputStream(OutputStream out1, OutputStream out2) {
		this(out1, out2, false);
	}

	/**
	 * Writes a byte to both underlying streams.
	 * @param b The byte that's written.
	 * @throws IOException
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		// The main stream is written first. If it throws, the secondary never receives the data.
		main.write(b);

		if (!out2Disabled) {
			try {
				other.write(b);
			} catch (IOException ex) {
				// When failures are not allowed, the exception is rethrown after main already took
				// the byte, so the two streams may diverge.
				handleErrorOnSecondary(ex);
			}
		}
	}

	/**
	 * @param b The array of bytes to write
	 * @param off The offset into <code>b</code>
	 * @param len The amount of bytes to write
	 * @throws IOException
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		main.write(b, off, len);
		if (!out2Disabled) {
			try {
				other.write(b, off, len);
			} catch (IOException ex) {
				handleErrorOnSecondary(ex);
			}
		}
	}

	/**
	 * Flushes both underlying streams.
	 * @throws IOException
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException {
		main.flush();
		if (!out2Disabled) {
			try {
				other.flush();
			} catch (IOException ex) {
				handleErrorOnSecondary(ex);
			}
		}
	}

	/**
	 * Closes the main stream, then the other one, even if closing the main stream fails.
	 * @throws IOException If one of the streams throws it
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		// main is closed first, and other is closed even if that fails. An exception from either
		// close propagates, except one from a disabled secondary.
		try {
			main.close();
		} finally {
			if (!out2Disabled) {
				other.close();
			} else {
				try {
					other.close();
				} catch (IOException ex) {
					System.err.println("Error closing disabled alternate stream: " + ex);
				}
			}
		}
	}

	private void handleErrorOnSecondary(IOException ex) throws IOException {
		if (allowFailures) {
			// This message goes to whatever System.err currently points at.
			System.err.println("Error writing in alternate stream: " + ex + ". Disabling it.");
			out2Disabled = true;
		} else {
			throw ex;
		}
	}
}
