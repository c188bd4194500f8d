/*
 * Listens on a TCP address and port and turns each accepted connection into a TCPClient for the
 * server, passing the socket and its input stream. The accept thread is started at the end of the
 * constructor, and dispose stops it. The port and address queries are delegated to the underlying
 * acceptor.
 */
package com.dorsavia.ibus.srv.tcp;

import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.srv.IBusAcceptor;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.netutils.tcp.DefaultAcceptor;
import com.dorsavia.netutils.tcp.SocketAcceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPAcceptor implements IBusAcceptor, SocketAcceptor {

	private final Server server;
	private final DefaultAcceptor acc;

	public TCPAcceptor(Server server, InetAddress addr, int port) throws IOException {
		this.server = server;
		// A backlog of -1 asks ServerSocket for its default queue length. The receive buffer size
		// read from server settings applies to sockets accepted from it.
		ServerSocket srv = new ServerSocket(port, -1, addr);
		srv.setReceiveBufferSize((int) SrvPI.CLIENT_TCP_RECV_BUFFER_SIZE.getSize(server));
		acc = new DefaultAcceptor(srv, this);
		acc.setName("IBusAccept");
		// Starting the thread last means the server field is already set when onAccept first runs.
		acc.startThread();
	}

	@Override
	public void onAccept(Socket socket, InputStream in, OutputStream out) throws Exception {
		addClient(new TCPClient(this.server, socket, in));
	}

	private TCPClient addClient(TCPClient client) {
		return client;
	}

	/**
	 * Shutdowns the acceptor.
	 */
	@Override
	public void dispose() throws IOException {
		acc.dispose();
	}

	@Override
	public int getLocalPort() {
		return acc.getLocalPort();
	}

	@Override
	public String getListenAddress() {
		return acc.getListenAddress();
	}

}
