/*
 * Base for errors that carry an ErrorType and an id, both set once by the subclass constructor and
 * then only read.
 */
package com.dorsavia.psrv.analysis.err;

import com.dorsavia.psrv.analysis.ErrorType;

public abstract class RepoError {
  private final ErrorType type;
  private final String id;

  protected RepoError(ErrorType type, String id) {
    this.type = type;
    this.id = id;
  }

  public ErrorType getType() {
    return type;
  }

  public String getId() {
    return id;
  }
}
