/*
 * Reusable ring-buffer slot holding one task; FACTORY fills the ring with empty slots up front.
 */
package com.dorsavia.util.concurrent.disruptor;

import com.lmax.disruptor.EventFactory;

public class RunnableEvent {
	public Runnable runnable;
	
	public static EventFactory<RunnableEvent> FACTORY = new EventFactory<RunnableEvent>() {
		@Override
		public RunnableEvent newInstance() {
			return new RunnableEvent();
		}
	};	
}
