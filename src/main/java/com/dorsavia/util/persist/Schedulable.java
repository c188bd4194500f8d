package com.dorsavia.util.persist;

import com.dorsavia.util.Disposeable;

/**
 * A task that might be scheduled and cancelled.
 */
public interface Schedulable extends Disposeable {
	/**
	 * Shared instance whose cancel and dispose do nothing, for callers without a task.
	 */
	public static final Schedulable NOP = new Schedulable() {
		@Override
		public void cancel() {}

		@Override
		public void dispose() {}
	};
	
	void cancel();

	@Override
	void dispose();
}
