/*
 * Base for services: holds the service's interface type, a trimmed name, its front ends, access
 * restrictions, metadata and the user calling on the current thread. It creates a
 * LocalServiceManager for itself and mirrors readiness there. fireReady resolves the inherited
 * onReady promise and then marks the manager READY. fireUnavailable rejects a pending promise,
 * swaps in a fresh one and marks the manager SUSPENDED. These status changes run on the context
 * event queue when a context is set, and are skipped once setManager installs a manager of another
 * kind.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.Warning;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.AccessRestriction;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.SPService;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.ServiceFrontEnd;
import com.dorsavia.soa.ServiceManager;
import com.dorsavia.soa.ServiceStatus;
import com.dorsavia.soa.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

public abstract class AbstractService<T extends Service<T>> extends
	AbstractToolWithPromise<T> implements SPService<T>
{
	private final static Log log = Logging.get(AbstractService.class);

	private final Class<T> type;

	private final String name;

	/**
	 * These are Vectors, so each single add or copy is synchronized.
	 */
	private final Vector<ServiceFrontEnd> frontEnds = new Vector<ServiceFrontEnd>();

	private final Vector<AccessRestriction> accessRestrictions = new Vector<AccessRestriction>();

	private final Map<String, String> metaData = new HashMap<String, String>();

	private ServiceManager<T> mgr;

	/**
	 * Each thread sees only the user it set through setCallingUser, and null until then.
	 */
	private final ThreadLocal<User> callingUser;

	public AbstractService(SOAContext ctx, Class<T> type, String name) {
		super(ctx);
		this.type = type;

		this.name = standardizeName(name);
		mgr = new LocalServiceManager<T>(ctx, (T) this);
		callingUser = new ThreadLocal<User>();
	}

	/**
	 * Example: a name with surrounding spaces is trimmed, while null or an all-blank name becomes
	 * null.
	 */
	private static String standardizeName(final String name) {
		if (name == null) {
			return null;
		}
		final String stripedName = name.trim();
		return stripedName.isEmpty() ? null : stripedName;
	}

	public Map<String, String> getServiceMetaData() {
		// Returns the live map, so changes made by callers show in later calls.
		return metaData;
	}

	public void setMetaData(String key, String value) {
		metaData.put(key, value);
	}

	@Deprecated
	public void setContext(SOAContext context) {
		log.warn(new Warning("Do not call setContext()"));
		// Also passes the context to the manager; the cast throws if the manager is not an
		// AbstractServiceManager.
		this.ctx = context;
		((AbstractServiceManager<T>) getServiceManager()).setContext(context);

	}

	public void addFrontEnds() {
		log
			.warn("Method addFrontEnds() should be overridden in "
				+ getClass().getName());
	}

	@Override
	protected void fireReady() {
		super.fireReady();
		if (mgr instanceof LocalServiceManager) {
			Runnable setReady = () -> {
				((LocalServiceManager<T>) mgr).setStatus(ServiceStatus.READY);
			};
			if (ctx != null) {
				ctx.getEventQueue().testInvokeLater(setReady);
			} else {
				setReady.run();
			}
		}
	}

	public void setManager(ServiceManager<T> mgr) {
		this.mgr = mgr;
	}

	public ServiceStatus getStatus() {
		return mgr.getStatus();
	}

	protected void fireUnavailable() {
		if (log.isDebugEnabled()) {
			log.debug("Firing service unavailable: " + this);
		}
		// Only a pending promise is rejected, so a resolved one is left as it is. The new promise
		// makes later onReady callers wait for the next fireReady.
		if (onReady.isPending()) {
			onReady.reject(new RuntimeException("Service not available"));
		}
		onReady = new PromiseImpl<T>();
		if (mgr instanceof LocalServiceManager) {
			Runnable setSuspended = () -> {
				((LocalServiceManager<T>) mgr)
					.setStatus(ServiceStatus.SUSPENDED);
			};
			if (ctx != null) {
				ctx.getEventQueue().testInvokeLater(setSuspended);
			} else {
				setSuspended.run();
			}
		}
	}

	public void addFrontend(ServiceFrontEnd frontend) {
		if (log.isDebugEnabled()) {
			log.debug("Adding frontend " + frontend);
		}
		frontEnds.add(frontend);

	}

	public ServiceFrontEnd getFrontEndByClientFactory(String factoryClass) {

		for (ServiceFrontEnd p : getFrontEnds()) {

			if (factoryClass.equals(p.getClientFactoryClass())) {
				return p;
			}
		}

		// The message lists the registered front ends next to the factory class that was not
		// found.
		throw new NoSuchElementException("Protocol not found: " + factoryClass
			+ ". Got " + frontEnds);
	}

	public ServiceManager<T> getServiceManager() {
		return mgr;
	}

	public ServiceFrontEnd[] getFrontEnds() {
		return frontEnds.toArray(new ServiceFrontEnd[0]);
	}

	public Class<T> getInterface() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Collection<AccessRestriction> getAccessRestrictions() {
		return accessRestrictions;
	}

	public User getCallingUser() {
		return callingUser.get();
	}

	@Deprecated
	public Integer getCallingUserId() {
		User user = callingUser.get();
		return user == null ? null : Integer.valueOf(user.getId());
	}

	public void setCallingUser(User user) {
		callingUser.set(user);
	}

	public void addAccessRestriction(AccessRestriction restriction) {
		accessRestrictions.add(restriction);
	}

	@Override
	public void dispose() throws Exception {
		// Disposes only the manager; front ends and restrictions stay registered.
		getServiceManager().dispose();
	}

	public String toString() {
		return getClass().getSimpleName() + ":" + name;
	}
}
