package com.dorsavia.ibus.srv;

import java.io.IOException;

/**
 * Interface to third party listeners.
 */
public interface IBusAcceptor
{
	/**
	 * An acceptor reports the port and address it listens on. dispose releases it.
	 */
	void dispose() throws IOException;

	int getLocalPort();

	String getListenAddress();
}
