/*
 * Feeds a COutputStream to a throughput logger: it counts as alive until the stream closes, counts
 * the stream's bytesSent, and takes its name from the stream's buffer.
 */
package com.dorsavia.ibus.util.io.cos2;

import com.dorsavia.util.thrpt.ThroughputLogger;
import com.dorsavia.util.thrpt.ThroughputLoggerAdapter;

public class COutputStreamAdapter extends ThroughputLoggerAdapter {

  private final COutputStream contract;

  public COutputStreamAdapter(final COutputStream contract, final ThroughputLogger mgr, final long burstThreshold, final long logPeriod) {
    super(mgr, burstThreshold, logPeriod);
    this.contract = contract;
  }

  @Override
  public boolean isAlive() {
    return !contract.isClosed();
  }

  @Override
  public long getCounter() {
    return contract.getBytesSent();
  }

  @Override
  protected String getName() {
    return contract.getName();
  }

}
