/*
 * Pairs a collection of dependencies with a string id. When built from a process, the id is
 * "packageId:processId", for example pkgA:proc1, and toString returns that same id. The
 * dependencies collection is stored as given, not copied.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.Process;

import java.util.Collection;

public class DepMultiConf {

    private final String id;
    private Collection<Dependency> dependencies;

    static String toKey(Process process) {
        return process.getPackageId() + ":" + process.getId();
    }

    DepMultiConf(Process process, Collection<Dependency> dependencies) {
        this(toKey(process), dependencies);
    }

    DepMultiConf(String id, Collection<Dependency> dependencies) {
        this.id = id;
        this.dependencies = dependencies;
    }

    String getId() {
        return id;
    }

    Collection<Dependency> getDependencies() {
        return dependencies;
    }

    @Override
    public String toString() {
        return id;
    }
}
