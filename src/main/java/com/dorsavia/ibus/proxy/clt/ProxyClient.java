/*
 * Upstream bus connection of a proxy. Frames from the server that are unicast to an id other than
 * this connection's own are handed to the ProxyServer for local delivery, while published frames
 * and its own frames are processed normally.
 */
package com.dorsavia.ibus.proxy.clt;

import com.dorsavia.ibus.UnknownBusIDException;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.ibus.proto.Header;

import java.io.IOException;
import java.util.Properties;

public class ProxyClient extends BusConnection {
	
	private ProxyServer srv;

	public ProxyClient(Properties info) {
		super(info);
	}
	
	public void forward(byte[] buf, int off, int len, boolean isCopy) throws IOException {
		sendFrame(buf, off, len, true);
	}
	
	public void forward(byte[] header, byte[] buf, int off, int len, boolean flush) throws IOException {
		send(header, buf, off, len, flush);
	}

	@Override
	public void onData(byte[] buf, int off, int len, boolean isCopy)	throws Exception {
		int dest = Header.getDestination(buf, off);
		if(!Header.isPublish(buf[off]) && dest != busId) {
			srv.sendPeer(dest, buf, off, len, true);
		}
		else super.onData(buf, off, len, isCopy);
	}
	
	public void setServer(ProxyServer srv) {
		this.srv = srv;
	}
	
	/**
	 * Kick requests from the server are passed on to the local ProxyServer, and an unknown id just
	 * means that client already left.
	 */
	@Override
	protected void handleKick(int kickId) {
		try {
			srv.kick(kickId);
		} catch (UnknownBusIDException e) {
			//Client not connected, ignore.
		}
	}
}
