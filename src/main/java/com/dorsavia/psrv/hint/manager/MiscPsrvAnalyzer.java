/*
 * Raises a hint when the JVM running this server has a major version below 17 and removes the
 * "old-jdk" hint otherwise.
 */
package com.dorsavia.psrv.hint.manager;

import com.dorsavia.platforms.JVMVersion;
import com.dorsavia.platforms.impl.JVMVersions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.hint.hints.OldJDKHint;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.hint.tool.HintManager;

public class MiscPsrvAnalyzer implements HintManager {
  /**
   * Captured once when the class loads, so it describes the running JVM for the whole process.
   */
  private static final JVMVersion JVM_VERSION = JVMVersions.current();
  private final ProcessServer srv;

  public MiscPsrvAnalyzer(ProcessServer srv) {
    this.srv = srv;
  }

  @Override
  public void compute(HintListManager list) {
    if (JVM_VERSION.major() < 17) {
      list.addHint(new OldJDKHint(JVM_VERSION.major()));
    } else {
      // Removal goes by string id rather than by a hint object.
      list.removeHint("old-jdk");
    }
  }
}
