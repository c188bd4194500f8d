/*
 * Gives access to a computed collection of dependencies, which is kept out of JSON output.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.psrv.api.Dependency;

import java.util.Collection;

public interface HasComputedDeps {
    @JsonIgnore Collection<Dependency> getComputedDeps();
    void setComputedDeps(Collection<Dependency> computedDeps);
}
