/*
 * Callback for a range of received bytes, flagged by isCopy.
 */
package com.dorsavia.ibus.clt.tcp;

public interface RawDataListener {

	void onData(byte[] buf, int off, int len, boolean isCopy) throws Exception;
}
