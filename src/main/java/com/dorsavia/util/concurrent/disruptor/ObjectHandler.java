/*
 * Consumer for DEventQueue: runs each task in order on the queue's thread and turns KILL_SWITCH
 * into a call to finishShutdown.
 */
package com.dorsavia.util.concurrent.disruptor;

import com.lmax.disruptor.EventHandler;

final class ObjectHandler implements EventHandler<ObjectEvent> {
	
	private final DEventQueue queue;
	public ObjectHandler(final DEventQueue queue) {
		this.queue = queue;
	}
	
	@Override
	public void onEvent(final ObjectEvent event, final long sequence, final boolean endOfBatch) throws Exception {
		final Runnable obj = event.runnable;
		if(obj == DEventQueue.KILL_SWITCH) {
			queue.finishShutdown();
		}
		else {
			// Cleared before running, so the slot holds no reference after the task, even if it
			// throws.
			event.runnable=null;
			obj.run();			
		}	
	}
}
