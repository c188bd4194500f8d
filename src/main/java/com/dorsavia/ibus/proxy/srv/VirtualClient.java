/*
 * Session the server keeps for a client that reached it through a proxy. It has no socket of its
 * own, so every frame, flush and kick request goes through the proxy's session. Host, IP and the
 * proxy flag come from the login data the proxy sent. The proxy itself answers its client's logon,
 * so this session sends no logon response, and missed-packet recovery is unsupported.
 */
package com.dorsavia.ibus.proxy.srv;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.proto.LoginData;
import com.dorsavia.ibus.srv.AbstractClientSession;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.ServerSink;
import com.dorsavia.ibus.srv.SysReq;
import com.dorsavia.ibus.util.Buffer;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.util.Map;

public class VirtualClient extends AbstractClientSession {

	private static final Log log = Logging.get(VirtualClient.class);

	private final ClientSession proxy;
	private final String host, ip;
	private final boolean isProxy;
	private String logName;

	public VirtualClient(ServerSink server, ClientSession proxy, Map<String, Object> loginData) throws IOException {
		super(server);
		this.proxy = proxy;
		host =(String) loginData.get("client.host");
		ip =(String) loginData.get("client.ip");
		isProxy = LoginData.IS_PROXY.getBoolean(loginData);
		this.loginData = loginData;
	}

	public void receiveFrame(byte[] frame, int off, int len, boolean flush, boolean isCopy) throws Exception {
		proxy.receiveFrame(frame, off, len, flush, isCopy);
	}

	public void recv(byte[] header, byte[] buf, int off, int len, boolean flush) throws IOException {
		proxy.recv(header, buf, off, len, flush);
	}

	/**
	 * Killing and closing are the same here, since only the proxy can drop the real connection.
	 */
	public void kill() {
		close();
	}
	
	public void close() {
		if(log.isDebugEnabled()) log.debug("Requesting proxy to kick client "+id);
		// The client's bus id is written as a 24-bit value, giving the 3-byte payload of the kick
		// syscall.
		byte[] buf = Buffer.BUFFER.get();
		BAIO.writeInt24(id, buf, 0);
		try {
			//Syscall 21 asks the proxy to kick the client id written in buf
			proxy.recv(Header.syscall(SysReq.KICK, proxy.getId()), buf, 0, 3, true);
		} catch (Exception e) {
			if(log.isDebugEnabled()) log.debug(e,e);
		}
	}

	public String getHost() {
		return host;
	}
	
	public String getIP() {
		return ip;
	}
	
	@Override
	public void flush() throws IOException {
		proxy.flush();
	}

	public void receiveMissedPacket(int seqnum, byte[] packet, int off, int len,
			boolean isCopy, boolean includesHeader) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isUnicast() {
		// Frames for this session are never sent directly and always go through the proxy's
		// session.
		return false;
	}

	public int getProxyId() {
		return proxy.getId();
	}

	@Override
	public boolean isProxy() {
		return isProxy;
	}
	
	@Override
	public void sendLogonResponse(Map<String, Object> map) {
	}

	@Override
	public int getProtoVersion() {
		return 0;
	}
	
	@Override
	public void setLogName(String logName) {
		this.logName = logName;
	}

	@Override
	public String toString() {
		// Once a log name is set, it replaces the base description; for example, a log name "feed"
		// gives "VirtualClient-feed".
		if(logName != null) return getClass().getSimpleName()+"-"+logName;
		else return super.toString();
	}
}
