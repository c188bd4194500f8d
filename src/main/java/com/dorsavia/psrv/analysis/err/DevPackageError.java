/*
 * Repository analysis error of type DEV_PACKAGE keyed by package id, relying on the inherited
 * toString.
 */
package com.dorsavia.psrv.analysis.err;

import com.dorsavia.psrv.analysis.ErrorType;

public class DevPackageError extends RepoError {
  public DevPackageError(String id) {
    super(ErrorType.DEV_PACKAGE, id);
  }
}
