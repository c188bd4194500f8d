/*
 * Pairs a service name and a default flag with a SocketAcceptor, forwarding each accepted socket
 * and its streams unchanged to that acceptor.
 */
package com.dorsavia.netutils.tcp.mplex;

import com.dorsavia.netutils.tcp.SocketAcceptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class TCPService implements SocketAcceptor{
	private final String name;
	private final boolean isDefault;
	private final SocketAcceptor listener;

	public TCPService(String name, boolean isDefault, SocketAcceptor listener) {
		this.name = name;
		this.isDefault = isDefault;
		this.listener = listener;
	}
	
	public String getName() {
		return name;
	}

	public boolean isDefault() {
		return isDefault;
	}
	
	@Override
	public void onAccept(Socket socket, InputStream in, OutputStream out) throws Exception {
		listener.onAccept(socket, in, out);
	}
}
