/*
 * Backs the polling queue with an unbounded ConcurrentLinkedQueue, so offers always succeed and
 * capacity does not bound it.
 */
package com.dorsavia.event;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DefaultPollingEventQueue
extends AbstractPollingEventQueue
{
	public DefaultPollingEventQueue(String name, int capacity, boolean daemon) {
		super(name, capacity, daemon);
	}

	@Override
	protected Queue<Runnable> createQueue() {
		return new ConcurrentLinkedQueue<>();
	}
}
