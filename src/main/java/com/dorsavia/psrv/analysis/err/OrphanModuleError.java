/*
 * Repository analysis error of type ORPHAN_MODULE for a module id, keeping the id locally so
 * toString can say nothing references it.
 */
package com.dorsavia.psrv.analysis.err;

import com.dorsavia.psrv.analysis.ErrorType;

public class OrphanModuleError extends RepoError {
  private final String id;

  public OrphanModuleError(String id) {
    super(ErrorType.ORPHAN_MODULE, id);
    this.id = id;
  }

  public String toString() {
    return String.format("Module %s is not referenced anywhere", id);
  }
}
