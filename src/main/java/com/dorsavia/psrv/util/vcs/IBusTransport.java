/*
 * Adapts a P2PSocket as a JGit transport. openFetch and openPush wrap the socket's two streams in
 * JGit's base pack connections, which read the peer's ref advertisement during construction. Both
 * connection kinds use the one socket, and close() closes that socket for the whole transport.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.ibus.P2PSocket;

import java.io.IOException;

import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.BasePackFetchConnection;
import org.eclipse.jgit.transport.BasePackPushConnection;
import org.eclipse.jgit.transport.FetchConnection;
import org.eclipse.jgit.transport.PackTransport;
import org.eclipse.jgit.transport.PushConnection;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;

/**
 * Git fetch and push over an i-bus socket whose peer runs upload-pack or receive-pack directly on its
 * streams (no service request line).
 */
public class IBusTransport extends Transport implements PackTransport {
	private final P2PSocket socket;

	public IBusTransport(Repository local, URIish uri, P2PSocket socket) {
		super(local, uri);
		this.socket = socket;
	}

	@Override
	public FetchConnection openFetch() throws TransportException {
		return new Fetch();
	}

	@Override
	public PushConnection openPush() throws TransportException {
		return new Push();
	}

	@Override
	public void close() {
		try {
			// An IOException on close is swallowed, so closing the transport never throws.
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private class Fetch extends BasePackFetchConnection {
		Fetch() throws TransportException {
			super(IBusTransport.this);
			init(socket.getInputStream(), socket.getOutputStream());
			// Reading the advertisement in the constructor makes openFetch block until the peer
			// has sent its refs, and throw TransportException if they cannot be read.
			readAdvertisedRefs();
		}
	}

	private class Push extends BasePackPushConnection {
		Push() throws TransportException {
			super(IBusTransport.this);
			init(socket.getInputStream(), socket.getOutputStream());
			// Like Fetch, this blocks in openPush until the peer's ref advertisement has been
			// read.
			readAdvertisedRefs();
		}
	}
}
