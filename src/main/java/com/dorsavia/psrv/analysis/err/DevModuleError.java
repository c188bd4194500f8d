/*
 * Repository analysis error of type DEV_MODULE for a module id, keeping the id locally so toString
 * can say the module is a dev module.
 */
package com.dorsavia.psrv.analysis.err;

import com.dorsavia.psrv.analysis.ErrorType;

public class DevModuleError extends RepoError {
  private final String id;

  public DevModuleError(String id) {
    super(ErrorType.DEV_MODULE, id);
    this.id = id;
  }

  public String toString() {
    return String.format("Module %s is a dev module", id);
  }
}
