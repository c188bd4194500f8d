/*
 * Copies the failover manager's current hints into the list on each compute call, adding only and
 * never removing.
 */
package com.dorsavia.psrv.hint.manager;

import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.hint.tool.HintManager;

public class FailoverAnalyzer implements HintManager {
  private ProcessServer srv;

  public FailoverAnalyzer(ProcessServer srv) {
    this.srv = srv;
  }

  @Override
  public void compute(HintListManager list) {
    // The failover manager is fetched anew from the server on every call.
    srv.getFailoverManager().getHints().forEach(list::addHint);
  }
}
