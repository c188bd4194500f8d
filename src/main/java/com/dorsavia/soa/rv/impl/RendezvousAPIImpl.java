/*
 * Holds one ServiceRendezvous per service class and a lifecycle state. The state moves from NULL
 * to INIT_STARTED on onStartContainer, and to FIRST_PASS_DONE on onFirstPassDone. onFirstPassDone
 * then checks every service, so those whose users all released during startup resolve. A reserve
 * or waitForUsers call made before onStartContainer moves the state straight to FIRST_PASS_DONE,
 * after which onStartContainer throws.
 */
package com.dorsavia.soa.rv.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.AbstractAPI;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.rv.Rendezvous;
import com.dorsavia.soa.rv.RendezvousAPI;
import com.dorsavia.soa.rv.SupportsRendezvous;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RendezvousAPIImpl extends AbstractAPI<RendezvousAPI> implements RendezvousAPI {
	private static final Log log = Logging.get(RendezvousAPIImpl.class);
	
	enum State {
		NULL, INIT_STARTED, FIRST_PASS_DONE,
	}

	private final Map<Class<?>, ServiceRendezvous> map = new ConcurrentHashMap<>();
	private State state = State.NULL;

	public RendezvousAPIImpl(SOAContext ctx) {
		super(ctx, RendezvousAPI.class);
	}

	private <T> ServiceRendezvous<T> newService(Class<T> svc) {
		return new ServiceRendezvous<>(this, svc);
	}

	@Override
	public <T extends SupportsRendezvous> Rendezvous<T> reserve(Class<T> svc, String identifier) {
		if(log.isDebugEnabled()) {
			log.debug("Reserving token: %s for %s", identifier, svc.getSimpleName());			
		}
		autoStart();
		// computeIfAbsent gives reserve and waitForUsers the same ServiceRendezvous for a class,
		// whichever is called first.
		return map.computeIfAbsent(svc, this::newService).reserve(identifier);
	}

	@Override
	public <T extends SupportsRendezvous> Promise<Object> waitForUsers(Class<T> svc) {
		if(log.isDebugEnabled()) {
			log.debug("Waiting for users: %s", svc.getSimpleName());			
		}
		autoStart();
		
		if (state == State.NULL)
			throw new IllegalStateException("onStartContainer not called yet!");

		return (Promise<Object>) map.computeIfAbsent(svc, this::newService).waitForUsers();
	}

	private void autoStart() {
		if (state == State.NULL) {
			// Rendezvous is used outside of Container initialization. This is allowed.
			// go to FIRST_PASS_DONE so that we can accept user immediately
			state = State.FIRST_PASS_DONE;
		}
	}
	
	public void onStartContainer() {
		// Allowed only once and only from NULL; a second call, or a call after autoStart, throws.
		if (state != State.NULL)
			throw new IllegalStateException();
		state = State.INIT_STARTED;
	}

	/**
	 * must be called after onStartApplication() of all installed SOA component
	 */
	public void onFirstPassDone() {
		// Requires INIT_STARTED, so onStartContainer must have come first.
		if (state != State.INIT_STARTED)
			throw new IllegalStateException();
		state = State.FIRST_PASS_DONE;
		map.forEach((svc, rv) -> rv.check());
	}

	State getState() {
		return state;
	}

}
