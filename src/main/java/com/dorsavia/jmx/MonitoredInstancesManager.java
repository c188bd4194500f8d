/*
 * Keeps category-to-instance sets plus a key-to-instance index, and notifies listeners after each
 * real addition or removal. Each manager registers itself with its AppContext's MonitoringService
 * while it is being constructed, which is how getMIMs finds it. Set membership changes under the
 * set's own lock. Listeners then run outside any lock, each in its own try/catch, so one failing
 * listener does not stop the others.
 */
package com.dorsavia.jmx;

import com.dorsavia.Warning;
import com.dorsavia.event.EventListenerList;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * MIM (Monitored Instances Manager) is intended to register instances for
 * monitoring. Instances of many different type may be registered in the MIM.
 * Instances are registered inside categories. Instances inside a category are
 * not necessarily of the same type.
 * 
 *
 */
public class MonitoredInstancesManager implements Disposeable {

	private static final Log log = Logging.get(MonitoredInstancesManager.class);

	/**
	 * Maps each category to its instances; a category's set is created on the first add and stays
	 * in the map, possibly empty, after its members are removed.
	 */
	private final Map<String, Set<Object>> monitoredInstances = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Maps each key to its instance for the keyed add; a new instance under an existing key
	 * displaces the previous one.
	 */
	private final Map<String, Object> monitoredInstancesByKeys = Collections.synchronizedMap(new HashMap<>());

	private final EventListenerList<InstanceMonitoringListener> instanceMonListeners = new EventListenerList<>(
			InstanceMonitoringListener.class);

	private final String name;
	private final AppContext ctx;

	@Deprecated
	public MonitoredInstancesManager() {
		// Passes a null name, which makes the main constructor log a warning.
		this(null);
	}

	public MonitoredInstancesManager(String name) {
		this(AppContextUtils.getCurrentContext(true), name);
	}

	public MonitoredInstancesManager(AppContext ctx, String name) {
		if (name == null) {
			log.warn("No name declared in MIM object", new Warning());
		}
		if (ctx == null) {
			ctx = AppContextUtils.getCurrentContext(true);
		}
		this.ctx = ctx;
		this.name = name;
		MonitoringService.get(ctx).registerMIM(this);
	}

	public String getName() {
		return name;
	}

	public void addMonitoredInstance(String category, Object instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot register null instance in category:" + category);
		}
		Set<Object> set;
		synchronized (monitoredInstances) {
			// The set is created under the map lock so that two threads adding to a new category
			// share one set.
			set = monitoredInstances.computeIfAbsent(category, k -> new HashSet<>());
		}
		synchronized (set) {
			// A duplicate by equals returns early and fires no listener event.
			if (set.contains(instance)) {
				return;
			}
			set.add(instance);
		}
		for (InstanceMonitoringListener lis : instanceMonListeners.getListenerList()) {
			try {
				lis.handleNewMonitoredInstance(category, instance);
			} catch (Exception e) {
				log.error("Pb. with new monitored instance " + instance + " in category '" + category + "': " + e, e);
			}
		}
	}

	public void addMonitoredInstance(String category, Object instance, String key) {
		if (instance == null) {
			throw new NullPointerException("Cannot register null instance in category:" + category);
		}
		// Example: adding B under key k when A was stored there removes A from the category passed
		// in, with a removal event, before B is added; re-adding A under k fires a remove event
		// and then an add event for A.
		Object old = monitoredInstancesByKeys.put(key, instance);
		if (old != null) {
			doRemoveMonitoredInstance(category, old);
		}
		addMonitoredInstance(category, instance);
	}

	public void addMonitoredInstances(String category, Collection<Object> instances) {
		for (Object i : instances) {
			addMonitoredInstance(category, i);
		}
	}

	public void addMonitoredInstances(String category, Object... instances) {
		for (Object i : instances) {
			addMonitoredInstance(category, i);
		}
	}

	public boolean removeMonitoredInstance(String category, Object instance) {
		// Drops one key mapped to this instance; the explicit lock is needed because iterating a
		// synchronized map's view is not synchronized by itself.
		synchronized (monitoredInstancesByKeys) {
			monitoredInstancesByKeys.values().remove(instance);
		}
		return doRemoveMonitoredInstance(category, instance);
	}

	private boolean doRemoveMonitoredInstance(String category, Object instance) {
		// A category that was never used returns false without events.
		Set<?> set = monitoredInstances.get(category);
		if (set == null) {
			return false;
		}
		boolean removed;
		synchronized (set) {
			removed = set.remove(instance);
		}
		// Listeners hear only about instances that were actually present.
		if (removed) {
			for (InstanceMonitoringListener lis : instanceMonListeners.getListenerList()) {
				try {
					lis.handleRemovedMonitoredInstance(category, instance);
				} catch (Exception e) {
					log.error("Pb. with removed monitored instance " + instance + " in category '" + category + "': "
							+ e, e);
				}
			}
		}
		return removed;
	}

	public Map<String, Set<Object>> getMonitoredInstances() {
		synchronized (monitoredInstances) {
			// Shallow copy: the map is new, but its sets are the live ones, guarded by their own
			// locks.
			return new HashMap<>(monitoredInstances);
		}
	}

	public void registerInstanceMonListener(InstanceMonitoringListener listener) {
		instanceMonListeners.add(listener);
	}

	public void unregisterInstanceMonListener(InstanceMonitoringListener listener) {
		instanceMonListeners.remove(listener);
	}

	@Override
	public String toString() {
		return this.name + this.monitoredInstances;
	}

	@Override
	public void dispose() {
		// Listeners are cleared first, so clearing the instances fires no removal events.
		instanceMonListeners.clear();
		monitoredInstances.clear();
		monitoredInstancesByKeys.clear();
	}

	public AppContext getAppContext() {
		return ctx;
	}

}
