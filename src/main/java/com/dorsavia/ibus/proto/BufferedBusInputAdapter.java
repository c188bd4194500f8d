/*
 * Exposes a BufferedBusInput to a ThroughputLogger: its received byte count serves as the counter,
 * and its liveness and name pass straight through.
 */
package com.dorsavia.ibus.proto;

import com.dorsavia.util.thrpt.ThroughputLogger;
import com.dorsavia.util.thrpt.ThroughputLoggerAdapter;

public class BufferedBusInputAdapter extends ThroughputLoggerAdapter {
	private final BufferedBusInput in;
	
	/**
	 * Built by BufferedBusInput.enableThroughputLogger, which sets verb and unit and registers it.
	 */
	protected BufferedBusInputAdapter(final BufferedBusInput in, final ThroughputLogger mgr, final long burstThreshold, final long logPeriod) {
		super(mgr, burstThreshold, logPeriod);
		this.in = in;
	}

	@Override
	public boolean isAlive() {
		return this.in.isAlive();
	}
	
	@Override
	public long getCounter() {
		return this.in.getBytesReceived();
	}

	@Override
	protected String getName() {
		return this.in.getName();
	}
}
