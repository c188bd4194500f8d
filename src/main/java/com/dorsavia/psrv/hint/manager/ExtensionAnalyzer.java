/*
 * Forwards the environment extension manager's hints to the list, running the manager's check only
 * on the first compute call.
 */
package com.dorsavia.psrv.hint.manager;

import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.depman.ExtensionManager;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.hint.tool.HintManager;

public class ExtensionAnalyzer implements HintManager {
  private final ExtensionManager extensionManager;
  /**
   * Cleared after the first check, so later calls reuse the manager's hints without checking
   * again.
   */
  private boolean checkNeeded = true;

  public ExtensionAnalyzer(ProcessServer srv) {
    extensionManager = srv.getEnvironment().getExtensionManager();
  }

  @Override
  public synchronized void compute(HintListManager list) {
    if (checkNeeded) {
      extensionManager.check();
      checkNeeded = false;
    }
    // Hints are added on every call and never removed here.
    extensionManager.getHints().forEach(list::addHint);
  }
}
