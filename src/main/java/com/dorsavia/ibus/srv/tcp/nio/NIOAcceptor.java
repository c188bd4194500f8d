/*
 * Listens for TCP clients through a non-blocking server and turns each accepted socket into a
 * client session. The constructor sizes the server from server properties. onAccept pairs each
 * socket with a session and an asynchronous buffer, and stores the session as the socket context
 * so that onData and onClose can find it. On the network thread, incoming bytes are only copied
 * into that buffer, which hands them to the session through the shared event queue.
 */
package com.dorsavia.ibus.srv.tcp.nio;

import com.dorsavia.event.EventQueue;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.srv.IBusAcceptor;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.ioread.AsyncBuffer2;
import com.dorsavia.netutils.nio.ClientSocket;
import com.dorsavia.netutils.nio.NIOServer;
import com.dorsavia.netutils.nio.NIOServerListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NIOAcceptor implements IBusAcceptor, NIOServerListener {

    private static final Log log = Logging.get(NIOAcceptor.class);

    /**
     * One queue serves every client accepted here, which moves session processing off the network
     * thread. dispose releases it only after the server is closed.
     */
    private final EventQueue queue = new EventQueue("NIOClient");
    private final Server server;
	private final NIOServer niosrv;

	public NIOAcceptor(final Server srv, final InetAddress addr, final int port) throws IOException {
		this.server = srv;
		this.niosrv = new NIOServer(addr, port, this, //
		        (int) SrvPI.CLIENT_TCP_SEND_BUFFER_SIZE.getSize(srv), //
		        (int) SrvPI._CLIENT_TCP_MAX_BUFFER_SIZE.getSize(srv), //
		        SrvPI.CLIENT_TCP_NIO_SLOW_TIMEOUT.getDuration(srv));
		// The receive buffer size is set on the listening socket, separately from the send and
		// maximum sizes passed to the server.
		niosrv.getServerSocket().setReceiveBufferSize((int) SrvPI.CLIENT_TCP_RECV_BUFFER_SIZE.getSize(server));
		log.info("Listening on port " + port);
	}
	/**
	 * Returns the local port number this acceptor is listening on
	 */
	@Override
	public int getLocalPort() {
		return niosrv.getServerSocket().getLocalPort();
	}
	/**
	 * Returns the local address this acceptor is listening on
	 */
	@Override
	public String getListenAddress() {
		return ((InetSocketAddress)niosrv.getServerSocket().getLocalSocketAddress()).getAddress().getHostAddress();
	}
	/**
	 * Closes the listening socket
	 */
	@Override
	public void dispose() throws IOException {
		niosrv.close();
		queue.dispose();
	}
    @Override
    public void onAccept(final ClientSocket clt) throws Exception {
    	log.info("Received a connection from %s:%s", clt.getInetAddress().getHostAddress(), clt.getSocket().getPort());
    	final NIOClientSession nioClient= new NIOClientSession(server, clt);
    	// The session is both the buffer's listener and its owner, and the buffer delivers data to
    	// it through the shared queue.
    	nioClient.setBuffer(new AsyncBuffer2(0x10000, nioClient, queue));
    	// This must be set before any data arrives, because onData and onClose cast the context
    	// back to the session without a null check.
    	clt.setContext(nioClient);
    }
    @Override
    public void onData(final NIOServer server, final ClientSocket socket, final byte[] buf, final int off, final int len) {
    	//We do almost nothing here in the event thread. Only read from nio server. Let processing 
    	// be done by another thread.
    	((NIOClientSession)socket.getContext()).getBuffer().fill(buf, off, len);
    }
    @Override
    public void onClose(final ClientSocket clt) {
    	log.info("Disconnection from %s:%s", clt.getInetAddress().getHostAddress(), clt.getSocket().getPort());
    	final NIOClientSession session= (NIOClientSession) clt.getContext();
    	session.close();
    	if (session.isLoggedOn())
    		server.loggedOut(session);
    }

}
