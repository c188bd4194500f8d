package com.dorsavia.fmk2.util.monitor;

import com.dorsavia.fmk2.util.monitor.extractor.DummyIndicatorCache;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.Timer;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;

import java.util.ArrayList;

public class MonitorManager implements Disposeable {
	private static final Log log = Logging.get(MonitorManager.class);
	private final ArrayList<Extractor> extractors = new ArrayList<Extractor>();
	private final ArrayList<Extractor> toRemove = new ArrayList<Extractor>();
	private final DummyIndicatorCache cache = new DummyIndicatorCache();
	private Task task;
	private Sink sink;
	private final LLTimer timer;

	/**
	 * Builds a monitor manager linked to the default timer instance
	 * @deprecated prefer MonitorManager(LLTimer)
	 */
	@Deprecated
	public MonitorManager() {
		this(Timer.getInstance());
	}

	/**
	 * Builds a monitor manager linked to a specific timer
	 * @param timer the timer to use to instantiate the Task
	 */

	public MonitorManager(LLTimer timer) {
		this.timer = timer;
	}

	/**
	 * Add extractor to monitor manager
	 * 
	 * This method must be called before startPublishing to get it active
	 * 
	 * @param ex Extractor to add
	 */
	public void addExtractor(Extractor ex) {
		extractors.add(ex);
	}

	/**
	 * Remove all setted extractors.
	 */
	public void removeAllExtractors() {
		extractors.clear();
	}

	/**
	 * Start publishing values periodically
	 *
	 * @param period Time in ms between values update
	 */
	public void startPublishing(long period) {
		startPublishing(period, 0);
	}

	/**
	 * Start publishing values periodically
	 * @param period Time in ms between values update
	 * @param startDelay Time in ms before to start the publisher
	 */
	public void startPublishing(long period, long startDelay) {
		log.info("Start publishing indicators (period = %dms)", period);
		// Any earlier task is disposed first, so calling startPublishing again replaces the
		// running publisher instead of adding a second one.
		Dispose.dispose(task);
		// The first run is due at now plus startDelay on the timer's own clock. For example,
		// startDelay 500 with period 1000 runs at now+500, now+1500, and so on.
		long expiryMillis = timer.getTimeProvider().currentTimeMillis() + startDelay;
		task = timer.schedulePeriodic(this::publish, expiryMillis, period);
	}

	/**
	 * Method invoked periodically to get monitored values from the
	 * extractors and send them to the sink
	 */
	private void publish() {
		// Extractors that threw in the previous run are dropped here, one period after their
		// failure, before checking whether any remain.
		toRemove.forEach(extractors::remove);
		toRemove.clear();
		// if no more extractors, stop the task
		if(extractors.isEmpty()) {
			// Once no extractor is left, the periodic task is disposed. Adding an extractor later
			// needs a new startPublishing call.
			log.info("No more extractors, stopping monitoring");
			stop();
			return;
		}

		extractors.forEach(e -> {
			try {
				// A failing extractor does not stop the others in this run. It is only queued,
				// because extractors is being iterated.
				e.extract(cache);
			} catch(Exception ex) {
				log.error(ex, "Error while invoking %s. Removing this extractor", e);
				toRemove.add(e);
			}
		});

		// A single flush per run carries every value that changed, across all extractors.
		cache.flushChanges(sink);
	}

	/**
	 * Set the sink to write the metrics to
	 * @param sink Sink to update
	 */
	public void setSink(Sink sink) {
		this.sink = sink;
	}

	@Override
	public void dispose() throws Exception {
		stop();
	}

	/**
	 * Stop the MonitorManager (aka, kill the underlying task)
	 */
	public void stop() {
		Dispose.dispose(task);
	}
}
