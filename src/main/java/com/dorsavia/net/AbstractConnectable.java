/*
 * Base for Connectable types that keeps ConnectionListener registrations in an EventListenerList
 * and delivers connection events to them. Subclasses call dispatchConnectionEvent to notify every
 * registered listener in turn.
 */
package com.dorsavia.net;

import com.dorsavia.event.EventListenerList;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public abstract class AbstractConnectable implements Connectable {
	private static final Log log = Logging.get(AbstractConnectable.class);

	final protected EventListenerList<ConnectionListener> listenerList = new EventListenerList<>(
			ConnectionListener.class);

	@Override
	public void addConnectionListener(ConnectionListener listener) {
		if (log.isDebugEnabled())
			log.debug("addConnectionListener %s in %s", listener, this);
		listenerList.add(listener);
	}

	@Override
	public void removeConnectionListener(ConnectionListener listener) {
		if (log.isDebugEnabled())
			log.debug("removeConnectionListener %s in %s", listener, this);
		listenerList.remove(listener);
	}

	protected void dispatchConnectionEvent(ConnectionEvent event) {
		for (ConnectionListener l : listenerList.getListenerList()) {
			// A Throwable from one listener is logged as an error and does not stop delivery to
			// the listeners after it.
			try {
				l.handleConnectionEvent(event);
			} catch (Throwable e) {
				log.error("Error while dispatching connection event", e);
			}
		}
	}
}
