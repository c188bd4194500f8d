/*
 * Holds a resolved module with its dependencies, a local flag and a main jar path, and finds the
 * file of one dependency by org and name.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.psrv.api.Dependency;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Objects;

public class ResolvedModule {
    public final Dependency module;
    public final Collection<Dependency> deps;
    public final boolean local;
    public final Path mainJar;
    
    public ResolvedModule(Dependency module, 
                          Collection<Dependency> deps,
                          boolean local,
                          Path mainJar) {
        this.module = module;
        this.deps = deps;
        this.local = local;
        this.mainJar = mainJar;
    }
    
    public File getFile(Path base, String org, String name) {
        // Objects.equals lets null match null; the first match's path is resolved against base,
        // and null is returned when nothing matches.
        return deps.stream()
                .filter(d -> Objects.equals(org, d.getOrg())
                        && Objects.equals(name, d.getName()))
                .map(d -> base.resolve(d.getPath()).toFile())
                .findFirst()
                .orElse(null);
    }
}
