/*
 * Creates threads through a SimpleThreadFactory and wraps each task so that the new thread pins
 * itself with a fixed affinity from the shared CPUTool, runs the task, and then unpins in a
 * finally block even if the task throws. If pinning fails, the failure is logged and the task
 * still runs unpinned.
 */
package com.dorsavia.util.cpu;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.HasThreads;
import com.dorsavia.util.SimpleThreadFactory;

import java.util.concurrent.ThreadFactory;

public class PinThreadFactory implements ThreadFactory, HasThreads {

	private static final Log log = Logging.get(PinThreadFactory.class);
	private final Affinity affinity;
	private final CPUTool api;
	private final SimpleThreadFactory fac;
	
	public PinThreadFactory(String name, PinRule... rules) {
		fac = new SimpleThreadFactory(name, true);
		affinity = new Affinity(rules);
		api = CPU.getInstance();
	}
	
	@Override
	public Thread newThread(final Runnable r) {
		Runnable runnable = new Runnable(){

			public void run() {				
				pin();
				try {
					r.run();
				} finally {
					api.unpin();
				}
			}
			
		};
		return fac.newThread(runnable);
	}
	
	protected void pin() {
		try {			
			api.pinWith(affinity);
		} catch (Throwable t) {
			log.error("Exception while pinning thread: "+t, t);
		}
	}

	@Override
	public Thread[] getThreads() {
		return fac.getThreads();
	}
}
