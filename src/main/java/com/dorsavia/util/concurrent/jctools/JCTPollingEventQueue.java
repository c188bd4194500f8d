/*
 * Backs the polling event queue with a JCTools multi-producer, single-consumer queue, and keeps a
 * MessagePassingQueue view of the inherited queue so the consumer side can call relaxedPoll.
 */
package com.dorsavia.util.concurrent.jctools;

import com.dorsavia.event.AbstractPollingEventQueue;

import java.util.Queue;

import org.jctools.queues.MessagePassingQueue;
import org.jctools.queues.MpscArrayQueue;
import org.jctools.queues.MpscUnboundedArrayQueue;

/**
 * Lock-free polling event queue
 * @cat util.concurrent
 *
 */
public class JCTPollingEventQueue  extends AbstractPollingEventQueue {

	private final MessagePassingQueue<Runnable> myQueue;

	public JCTPollingEventQueue(String name, int capacity, boolean daemon ) {
		super(name, capacity, daemon);
		myQueue = (MessagePassingQueue) queue;
	}


	@Override
	protected Queue<Runnable> createQueue() {
		// Capacities up to 1,048,575 get a bounded array queue; 1,048,576 or more gets an
		// unbounded queue that grows in 32,768-slot chunks.
		if (capacity < 1024*1024) { 

			//fixed size, fast
			return new MpscArrayQueue<>(capacity);

		} else {

			//unbounded with 32k chunks
			return new MpscUnboundedArrayQueue<>(1024*32);

		}		
	}


	@Override
	protected Runnable poll() {			
		return myQueue.relaxedPoll(); 
	}


}
