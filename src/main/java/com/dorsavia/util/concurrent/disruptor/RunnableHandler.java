/*
 * Worker that runs a slot's task and then clears it; if run throws, the reference stays until the
 * slot is reused.
 */
package com.dorsavia.util.concurrent.disruptor;

import com.lmax.disruptor.WorkHandler;

class RunnableHandler implements WorkHandler<RunnableEvent> {
	@Override
	public void onEvent(final RunnableEvent event) throws Exception {
		Runnable r = event.runnable;
		r.run();
		event.runnable = null;
	}
}
