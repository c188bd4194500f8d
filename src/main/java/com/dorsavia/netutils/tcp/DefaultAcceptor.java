/*
 * Wraps an existing ServerSocket and forwards each accepted socket, with its input and output
 * streams, to a SocketAcceptor callback.
 */
package com.dorsavia.netutils.tcp;

import com.dorsavia.util.Check;

import java.net.ServerSocket;
import java.net.Socket;

/** Implementation of AbstractAcceptor that redirects onAccept() calls to a listener. */
public class DefaultAcceptor extends AbstractAcceptor {
    private final SocketAcceptor listener;

    /** Constructor. */
    public DefaultAcceptor(ServerSocket srv, SocketAcceptor listener) {
        // Passing false means no accept thread runs until startThread() is called.
        super(null, srv, false);
        // A null listener is rejected here.
        this.listener = Check.notNull(listener);
    }

    /** {@inheritDoc} */
    @Override
    protected void onAccept(Socket s) throws Exception {
        listener.onAccept(s, s.getInputStream(), s.getOutputStream());
    }
}
