/*
 * Receives delivered payloads; fromChain is true for a reassembled chain.
 */
package com.dorsavia.ibus.udp;

public interface UDPListener {

	void onData(byte[] buf, int off, int len, boolean fromChain);

}
