/*
 * Wraps a dependency together with an optional package id and a list of configuration names. The
 * id is the dependency's shorthand string. The project name is the dependency name, prefixed with
 * "packageId-" when a package id is present. A module built from a VersionedModule carries that
 * module's ivy configurations. One built from a bare Dependency has no package id and uses only
 * "default".
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.VersionedModule;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DepVersionedModule {
    private final Dependency dependency;
    private final String packageId;
    private final List<String> confs;

    static String toKey(Dependency dependency) {
        return dependency.toShortHandString();
    }

    static String toKey(VersionedModule module) {
        return toKey(module.asDependency());
    }

    public DepVersionedModule(String packageId, Dependency dependency, List<String> confs) {
        this.packageId = packageId;
        this.dependency = dependency;
        this.confs = confs;
    }

    String getId() {
        return toKey(dependency);
    }

    /**
     * With package id pkg and name core this returns pkg-core; without a package id it returns
     * core.
     */
    String getProjectName() {
        if (packageId == null) {
            return dependency.getName();
        }
        return packageId + "-" + dependency.getName();
    }

    List<String> getConfs() {
        return confs;
    }

    Dependency getDependency() {
        return dependency;
    }

    static Collection<DepVersionedModule> fromDeps(Collection<Dependency> modules) {
        return modules.stream().map(DepVersionedModule::from).collect(Collectors.toList());
    }

    static DepVersionedModule from(String packageId, VersionedModule module) {
        return new DepVersionedModule(packageId, module.asDependency(), module.getIvyConfs());
    }

    static DepVersionedModule from(Dependency dependency) {
        return new DepVersionedModule(null, dependency, Collections.singletonList("default"));
    }

    @Override
    public String toString() {
        return getId();
    }
}
