package com.dorsavia.soa.rv;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.API;
import com.dorsavia.soa.SOAContext;

/**
 * The RendezvousAPI allows SOA component to wait for all their service users
 * to be ready, using an opt-in, opt-out pattern (all SOA component
 * must release their rendezvous request to signal that they are not waiting 
 * for other users).
 * 
 * Components can call reserve(Class, String) to reserve themselves to be waited upon,
 * and waitForUsers(Class) to wait for all users to be ready.
 *
 */
public interface RendezvousAPI extends API<RendezvousAPI> {
	/**
	 * Looks up the API through the context and adds it if missing. All components of one context
	 * then reserve and wait on the same instance.
	 */
	public static RendezvousAPI get(SOAContext ctx) {
		return ctx.getOrAddAPI(RendezvousAPI.class);
	}

	/**
	 * Reserve a spot to be in the rendezvous.
	 * 
	 * @param svc
	 *            the svc whose user is expected on the rendezvous.
	 * @return a Rendezvous object. Once released, the service cannot wait for
	 *         anyone anymore.
	 */
	<T extends SupportsRendezvous> Rendezvous<T> reserve(Class<T> svc, String identifier);

	/**
	 * <p>
	 * Waits for all user to release their rendezvous.
	 * 
	 * <p>
	 * User identifier is a String provided by the User SOA component to
	 * facilitate debugging.
	 * 
	 * <p>
	 * The rendezvous must be used in two phases: <b>during</b> and <b>after</b>
	 * the Container startup.
	 * 
	 * <p>
	 * During the startup phase (think SOAComponent.onStartContainer), service
	 * can use reserve() and release() to signal to the rendezvous that users
	 * exist.
	 * 
	 * <p>
	 * Users on the other hand are expected to always acquire a token and to
	 * release it when their init is fully done.
	 * 
	 * @param svc
	 *            the service to wait for
	 * @see #reserve(Class, String)
	 * @see Rendezvous#release()
	 */
	<T extends SupportsRendezvous> Promise<Object> waitForUsers(Class<T> svc);
}
