/*
 * Sends a heartbeat for a connection on each timer run and disconnects it when its
 * received-message count stops changing. The constructor schedules run on the given LLTimer, and
 * subclasses provide sending, counting, the connection test and disconnect. The task is cancelled
 * when run finds the connection down or when dispose is called.
 */
package com.dorsavia.net;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.TimeHelper;

public abstract class AbstractHeartBeatHandler implements Runnable, Disposeable {
	/**
	 * Logs under the class name with "Abstract" removed.
	 */
	private static final Log log = Logging.get(AbstractHeartBeatHandler.class.getName().replace("Abstract", ""));
	private static final long MIN_PERIOD = 100;

	private long period;
	private Task task;
	private int lastNbMsg;
	private int prevNbMsg;
	private int runs;
	protected final Object source;
	private boolean checkEnabled = true;
	private final LLTimer timer;
	private int checkFactor = 1;

	public AbstractHeartBeatHandler(Object source, long period, LLTimer timer) {
		this.timer = timer;
		if (period < MIN_PERIOD)
			throw new IllegalArgumentException("Invalid period. Must be > 100 ms.");
		this.source = source;
		this.period = period;
		task = timer.schedulePeriodic(this, 0, period);
	}

	public void setCheckFactor(int factor) {
		if (factor < 1)
			throw new IllegalArgumentException("factor must be >= 1");
		checkFactor = factor;
	}

	@Override
	public void run() {
		// The first call only counts itself, so no heartbeat or check happens on it.
		if (runs == 0) {
			runs++;
			return;
		}

		if (!isConnected()) {
			log.info("Cancel heartbeat task as connection '%s' is no longer connected.", source);
			task.cancel();
			return;
		}

		runs++;

		try {
			sendHeartbeat();
		} catch (Throwable e) {
			if (isConnected())
				log.error("Error while sending heartbeat: " + e, e);
		}

		if (!checkEnabled)
			return;

		// With checkFactor 3, only runs 3, 6, 9 and so on check the count, while a heartbeat still
		// goes out on every run.
		if (checkFactor > 1 && (runs % checkFactor != 0))
			return;

		int newNb = getNbMessagesReceived();

		if (log.isDebugEnabled())
			log.debug(source + ": recvd message count = " + newNb + "/" + lastNbMsg + "/" + prevNbMsg);

		// Example with checkFactor 1: counts 5, 5, 5 at runs 2, 3 and 4 move prevNbMsg from 0 to
		// 5, so run 4 finds 5 == prevNbMsg and disconnects. The runs > 2 guard keeps the zero
		// starting values from matching at run 2.
		if (runs > 2 && newNb == prevNbMsg) {
			log.warn("%s: no message received for %s. Disconnecting", source, TimeHelper.MILLISECONDS
					.humanize(2 * period * checkFactor));
			try {
				disconnect();
			} catch (Throwable e) {
				log.warn(e, e);
			}
		} else { // otherwise reset message counting logic
			prevNbMsg = lastNbMsg;
			lastNbMsg = newNb;
		}
	}

	protected abstract void disconnect() throws Exception;

	protected abstract int getNbMessagesReceived();

	protected abstract void sendHeartbeat() throws Exception;

	protected abstract boolean isConnected();

	@Override
	public void dispose() {
		task.cancel();

	}

	public void setHeartbeatChecksEnabled(boolean b) {
		this.checkEnabled = b;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
		// The old task is cancelled in every case; a new one is scheduled only while connected,
		// and runs keeps its value.
		task.cancel();
		if (isConnected())
			task = timer.schedulePeriodic(this, 0, period);
	}

	public LLTimer getTimer() {
		return timer;
	}
}
