/*
 * Tracks the outstanding tokens of one service and resolves allUsersReady once none remain.
 * Creating a token adds it to users, and release removes it. release runs check unless the parent
 * is in INIT_STARTED, where onFirstPassDone runs it instead. For example, two tokens both released
 * during startup leave the promise pending until onFirstPassDone calls check. check does nothing
 * once the promise is no longer pending, so later reservations do not affect it.
 */
package com.dorsavia.soa.rv.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.rv.Rendezvous;
import com.dorsavia.util.PropertyInfo;

import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ServiceRendezvous<T> {
	private static final Log log = Logging.get(ServiceRendezvous.class);
	
	/**
	 * Warn if after this amount of time, not all user have released their token.
	 */
	private static final long warnTimeout = PropertyInfo.PIB.duration("RendezvousAPI.timeout").def("1m").getDuration();
	
	private final RendezvousAPIImpl parent;

	private final Class<T> service;
	private final PromiseImpl<Object> allUsersReady = new PromiseImpl<>();

	private final Vector<RendezvousImpl> users = new Vector<>();

	public ServiceRendezvous(RendezvousAPIImpl parent, Class<T> service) {
		this.parent = parent;
		this.service = service;
	}

	public Rendezvous<T> reserve(String identifier) {
		return new RendezvousImpl(identifier);
	}

	public Promise<?> waitForUsers() {
		// Before the first pass is done, the check is left to onFirstPassDone.
		if(parent.getState() == RendezvousAPIImpl.State.FIRST_PASS_DONE) {
			check();
		}
		
		allUsersReady.warnAfter(warnTimeout, TimeUnit.MILLISECONDS, log, () -> {
			// Locks the Vector itself so add and remove calls cannot change it while the
			// identifiers are streamed.
			synchronized (users) {
				return "After "+warnTimeout+"ms, still waiting for " + users.stream().map(u -> u.identifier).collect(Collectors.toList()) + " having not released their token on " + service.getSimpleName();
			}
		});
		return allUsersReady;
	}

	/**
	 * Check is all fine. This must be called :<br>
	 * 1. After first pass at initializing SOA components <br>
	 * 2. After any release.
	 */
	void check() {
		if (allUsersReady.isPending() && users.isEmpty()) {
			allUsersReady.tryResolve("");
		}
	}

	private class RendezvousImpl implements Rendezvous<T> {
		private final String identifier;

		public RendezvousImpl(String identifier) {
			this.identifier = identifier;
			users.add(this);
		}

		@Override
		public void release() {
			users.remove(this);
			// During the startup phase the check is left to onFirstPassDone
			if (parent.getState() != RendezvousAPIImpl.State.INIT_STARTED) {
				check();
			}
		}

		@Override
		public Collection<String> getUserIdentifiers() {
			synchronized (users) {
				return users.stream().map(rv -> rv.identifier).collect(Collectors.toList());
			}
		}

		@Override
		public Class<T> getService() {
			return service;
		}
	}
}
