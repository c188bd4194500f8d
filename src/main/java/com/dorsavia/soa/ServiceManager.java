package com.dorsavia.soa;

import com.dorsavia.util.Disposeable;

/**
 * Represents auxiliary component related to main <code>Service</code> instance.
 * <p>
 *
 * Note that <code>ServiceManager</code> may be neither in
 * <code>{@link ServiceStatus#READY READY}</code> or in 
 * <code>{@link ServiceStatus#INIT_ERROR INIT_ERROR}</code> state. 
 * In this state it just does nothing, i.e. does not returns corresponding
 * <code>Service</code> instance. All methods except {@link #addListener(ServiceMetaListener)} and 
 * {@link #removeListener(ServiceMetaListener)} must return non-null result when the service is up and running. 
 */
public interface ServiceManager<T extends Service<?>> extends Disposeable {
	String getType();
	String getName();
	ServiceStatus getStatus();
	ServiceInfo getServiceInfo();
	/**
	 * The generic T lets callers get the concrete Service type without a cast.
	 */
	T getService();
	ProcessInfo getProcessInfo();
	
	void addListener(ServiceMetaListener listener);
	void removeListener(ServiceMetaListener listener);
}
