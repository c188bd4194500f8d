/*
 * Hook that SocketAdapter calls with its socket once that socket is connected.
 */
package com.dorsavia.net;

import java.net.Socket;

public interface SocketConfigurator {
	void configure(Socket s);
}
