package com.dorsavia.util.concurrent.disruptor;

import com.lmax.disruptor.EventFactory;

/**
 * Ring slot of a {@link DEventQueue}; same shape as {@link RunnableEvent}.
 */
public class ObjectEvent extends RunnableEvent {

	public static EventFactory<ObjectEvent> FACTORY = ObjectEvent::new;
}
