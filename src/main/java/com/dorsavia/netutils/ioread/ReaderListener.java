/*
 * Callbacks for received bytes, returning bytes consumed, and for close.
 */
package com.dorsavia.netutils.ioread;

public interface ReaderListener {
	int onData(InputReader reader, byte[] buf, int offset, int length);
	void connectionClosed(InputReader reader);
}
