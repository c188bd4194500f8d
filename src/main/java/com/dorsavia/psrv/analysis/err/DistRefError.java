/*
 * Error of type UNKNOWN_PACKAGE for a package reference, collecting through addDist the
 * distributions that refer to it so toString can list them after the id.
 */
package com.dorsavia.psrv.analysis.err;

import com.dorsavia.psrv.analysis.DistRef;
import com.dorsavia.psrv.analysis.ErrorType;
import com.dorsavia.psrv.analysis.PkgRef;

import java.util.HashSet;
import java.util.Set;

public class DistRefError extends RepoError {
  /**
   * A HashSet, so the order in which toString lists distributions is unspecified.
   */
  private final Set<DistRef> dists = new HashSet<>();

  public DistRefError(PkgRef ref) {
    super(ErrorType.UNKNOWN_PACKAGE, ref.getId());
  }

  public String toString() {
    return String.format("%s %s", getId(), "does not exist and is referenced in " + dists);
  }

  public void addDist(DistRef dist) {
    dists.add(dist);
  }
}
