/*
 * A background thread that keeps flushing a PacketSender. When a flush sends nothing, it sleeps
 * for growing periods and sends a heartbeat once it has been idle long enough. The constructor
 * starts the thread, and cancel ends the loop after the current pass.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.udp.PacketSender;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Properties;

public class NagleThread extends Thread {
	private final static Log log = Logging.get(NagleThread.class);

	private static final int MIN = 0;

	private final long maxSleep;

	private final long sleepStep;

	private final PacketSender udp;

	private volatile boolean run = true;

	private final long hbPeriod;

	public NagleThread(final PacketSender udp, final Properties info) {
		super("UDP-NAGLE");
		this.udp = udp;
		// The heartbeat period is at least 100 ms, and the sleep limit and step are capped at 1000
		// and 200 ms.
		this.hbPeriod = Math.max(100, SrvPI.MULTICAST_HEARTBEAT.getDuration(info));

		maxSleep = Math.min(1000, SrvPI.MULTICAST_NAGLE_PERIOD.getDuration(info));
		sleepStep = Math.min(200, SrvPI.MULTICAST_NAGLE_STEP.getDuration(info));

		start();
	}

	@Override
	public void run() {
		final long MAX = maxSleep;
		final long STEP = sleepStep;
		int sleepTime = MIN;
		int noDataSince = 0;

		while (run)
			try {
				if (udp.flush()) {
					noDataSince = 0; // we just sent something
					if (sleepTime > 0) {
						sleepTime = MIN; // reset sleep when something is sent
					}
				}
				else {
					// With hbPeriod 300 and step 100, idle sleeps run 100, 200 and so on. On the
					// third pass noDataSince is 300, which reaches 300 minus 200, so a heartbeat
					// is sent.
					if (noDataSince >= hbPeriod - sleepTime) {
						noDataSince = 0;
						udp.sendHeartbeat();
					}
					if (sleepTime < MAX)
						sleepTime += STEP;
				}
				// Straight after a send the sleep is 0, so the loop retries the flush at once.
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
					noDataSince += sleepTime;
				}
			} catch (final Exception e) {
				log.error(e);
			}
	}

	public void cancel() {
		run = false;
	}
}
