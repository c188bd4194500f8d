/*
 * Pairs a dependency list with a hash. isCompatible holds only when that hash equals the given
 * Distribution's hash.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.psrv.api.Dependency;

import java.util.Collection;

public interface ComputedDeps {
    String getHash();

    Collection<Dependency> getDeps();

    default boolean isCompatible(Distribution dis) {
        return getHash().equals(dis.getHash());
    }
}
