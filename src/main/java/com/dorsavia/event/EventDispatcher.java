package com.dorsavia.event;

import java.util.EventObject;

/**
 * This interface provides a way to abstract the process of dispatching events
 * to listeners.
 *
 * @see EventListenerList
 */
public interface EventDispatcher {
	/**
	 * Delivers one event to the listeners this dispatcher serves.
	 */
	public void dispatch(EventObject event);
}
