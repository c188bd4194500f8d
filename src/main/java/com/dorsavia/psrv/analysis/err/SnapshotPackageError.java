/*
 * Repository analysis error of type PACKAGE_CONTAINS_SNAPSHOT keyed by package id, relying on the
 * inherited toString.
 */
package com.dorsavia.psrv.analysis.err;

import com.dorsavia.psrv.analysis.ErrorType;

public class SnapshotPackageError extends RepoError {
  public SnapshotPackageError(String id) {
    super(ErrorType.PACKAGE_CONTAINS_SNAPSHOT, id);
  }
}
