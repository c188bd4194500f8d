/*
 * Gathers dependencies from several sources into one hash set, so equal dependencies collapse into
 * one. getDeps returns the live set, not a copy.
 */
package com.dorsavia.psrv.http.export;

import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.ComputedDeps;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DepsCollection {
    private final HashSet<Dependency> set = new HashSet<>();

    public void add(ComputedDeps deps) {
        set.addAll(deps.getDeps());
    }

    public void add(Collection<Dependency> deps) {
        set.addAll(deps);
    }

    public Set<Dependency> getDeps() {
        return set;
    }
}
