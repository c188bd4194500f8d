/*
 * Holds the server-side session state for one client, including the group subscriptions it opened,
 * so they can be looked up by request id and disposed with the session.
 */
package com.dorsavia.soa.auth.user.impl.ibus.srv;

import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.soa.auth.user.impl.ibus.srv.req.GroupSubscriptionSrv;
import com.dorsavia.soa.impl.proto.ibus.IbusSessionContext;
import com.dorsavia.util.Dispose;

import java.util.Vector;

public class UASClientSession extends IbusSessionContext {

	/**
	 * Each Vector method locks the list, so adds, removes and lookups from different threads do
	 * not interleave.
	 */
	private final Vector<GroupSubscriptionSrv> subscriptions = new Vector<GroupSubscriptionSrv>();

	public UASClientSession(LocalClient bus, int clientProcessId, int localServiceId) {
		super(bus, clientProcessId, localServiceId);
	}

	public GroupSubscriptionSrv getSubscription(final int reqId) {
		return find("group subscription", reqId, subscriptions);
	}

	public void add(GroupSubscriptionSrv sub) {
		// Once disposed is set, subscriptions are no longer added or removed, and the list is left
		// to Dispose.dispose.
		if (!disposed) {
			subscriptions.add(sub);
		}
	}

	public void remove(GroupSubscriptionSrv sub) {
		if (!disposed) {
			subscriptions.remove(sub);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		Dispose.dispose(subscriptions);
	}
}
