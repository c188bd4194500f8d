/*
 * Repository analysis error of type SNAPSHOT_MODULE for a module id, keeping the id locally so
 * toString can name it as a SNAPSHOT module.
 */
package com.dorsavia.psrv.analysis.err;

import com.dorsavia.psrv.analysis.ErrorType;

public class SnapshotModuleError extends RepoError {
  private final String id;

  public SnapshotModuleError(String id) {
    super(ErrorType.SNAPSHOT_MODULE, id);
    this.id = id;
  }

  public String toString() {
    return String.format("Module %s is a SNAPSHOT module", id);
  }
}
