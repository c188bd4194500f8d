/*
 * Repository analysis error of type ORPHAN_PACKAGE for a package id, keeping the id locally so
 * toString can say no distribution references it.
 */
package com.dorsavia.psrv.analysis.err;

import com.dorsavia.psrv.analysis.ErrorType;

public class OrphanPackageError extends RepoError {
  private final String id;

  public OrphanPackageError(String id) {
    super(ErrorType.ORPHAN_PACKAGE, id);
    this.id = id;
  }

  public String toString() {
    return String.format("Package %s is not referenced in any distribution", id);
  }
}
