/*
 * Session state for one bus client of a front end, holding the server-side local bus client used
 * to answer it and the client's session. Replies and peer messages go out through that bus to
 * clientId. Any exception from sending is dropped, so callers get no signal that a send failed.
 */
package com.dorsavia.soa.impl.proto.ibus;

import com.dorsavia.fmk2.util.HasIntId;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.soa.impl.proto.DefaultSessionContext;

import java.util.Vector;

public class IbusSessionContext extends DefaultSessionContext {
	private final LocalClient bus;
	private ClientSession client;

	public IbusSessionContext(LocalClient bus, int clientId,
			int localServiceId) {
		super(clientId, localServiceId);
		this.bus = bus;
	}

	public void replyThrowable(int reqId, Throwable t) {
		try {
			bus.replyStack(reqId, clientId, t);
		} catch (Exception e) {
		}
	}

	@Deprecated
	public void replyStack(int reqId, Throwable t) {
		replyThrowable(reqId, t);
	}

	public void reply(int reqId, byte[] buf) {
		try {
			bus.reply(reqId, clientId, buf);
		} catch (Exception e) {
		}
	}

	public void reply(int reqId, byte[] buf, int off, int len, boolean chained) {
		try {
			bus.reply(reqId, clientId, buf, off, len, true, chained);
		} catch (Exception e) {
		}
	}

	public void sendP2P(byte[] buf, int off, int len) {
		// Payload is prefixed with the local service id
		byte[] msg = new byte[len + 1];
		msg[0] = (byte) getLocalServiceId();
		System.arraycopy(buf, off, msg, 1, len);
		try {
			bus.sendToPeer(clientId, msg);
		} catch (Exception e) {
		}
	}

	/**
	 * Works like findIfExist but throws a RuntimeException naming the type and id when nothing
	 * matches.
	 */
	protected <T extends HasIntId> T find(String type, int id,
			Vector<T> list) {
		T res = findIfExist(id, list);
		if (res == null) {
			throw new RuntimeException("Unknown " + type + ": " + id);
		}
		return res;
	}

	protected <T extends HasIntId> T findIfExist(int id,
			Vector<T> list) {
		T res = null;
		// The Vector is locked for the whole scan, and the first element with a matching id wins.
		synchronized (list) {
			for (T t : list) {
				if (id == t.getId()) {
					res = t;
					break;
				}
			}
		}
		return res;
	}

	public void setClient(ClientSession client) {
		// The client session can be set only once, and a second call throws.
		if (this.client != null) {
			throw new IllegalStateException();
		}
		this.client = client;
	}

	public ClientSession getClient() {
		return this.client;
	}

}
