/*
 * Base for service managers: keeps the listeners for service status events and delivers the events
 * on the context's event queue. Adding a listener is queued on that queue, skips duplicates and
 * sends the new listener the current status straight away.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.event.EventListenerList;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.ServiceManager;
import com.dorsavia.soa.ServiceMetaEvent;
import com.dorsavia.soa.ServiceMetaListener;
import com.dorsavia.soa.ServiceStatus;

public abstract class AbstractServiceManager<T extends Service<T>> implements
	ServiceManager<T>
{
	private final static Log log = Logging.get(AbstractServiceManager.class);

	private final EventListenerList<ServiceMetaListener> listeners = EventListenerList
		.create(ServiceMetaListener.class);
	protected SOAContext ctx;

	public AbstractServiceManager(SOAContext ctx) {
		this.ctx = ctx;
	}

	protected void fireStatus(ServiceStatus s, Throwable error) {
		fire(new ServiceMetaEventImpl(s, this, error));
	}

	protected void fire(ServiceMetaEvent e) {
		// Callers must be on the dispatch thread, where the add and remove tasks also run.
		assert ctx.getEventQueue().isDispatchThread();
		for (ServiceMetaListener lis : listeners.getListenerList()) {
			fire(e, lis);
		}
	}

	protected void fire(ServiceMetaEvent e, ServiceMetaListener lis) {
		try {
			lis.onEvent(e);
		} catch (Exception ex) {
			log.error(ex, ex);
		}
	}

	public void addListener(ServiceMetaListener listener) {
		ctx.getEventQueue().testInvokeLater(() -> {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
				fire(new ServiceMetaEventImpl(getStatus(), this), listener);
			}
		});
	}

	public void removeListener(ServiceMetaListener listener) {
		ctx.getEventQueue().testInvokeLater(() -> {
			listeners.remove(listener);
		});
	}

	/**
	 * Each listener goes through addListener, so duplicates are skipped and each one gets the
	 * current status.
	 */
	public void addListeners(EventListenerList<ServiceMetaListener> listeners) {
		for (ServiceMetaListener lis : listeners.getListenerList()) {
			addListener(lis);
		}
	}

	@Deprecated
	public void setContext(SOAContext context) {
		this.ctx = context;
	}

	public void dispose() {
		this.listeners.clear();
	}
}
