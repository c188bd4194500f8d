/*
 * Reads a dependency result from a config: it builds a new CfgDependency on each call, reads the
 * "local" flag, and resolves the config's path against a base directory.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.api.impl.S0;

import java.io.File;
import java.nio.file.Path;

public class DependencyResult {
    private final Config cfg;

    public DependencyResult(Config config) {
        this.cfg = config;
    }

    public Dependency asDependency() {
        return new CfgDependency(cfg);
    }

    public boolean isLocal() {
        return cfg.getBoolean("local");
    }

    public Path getPath(File base) {
        return base.toPath().resolve(S0.Dependency.PATH.get(cfg));
    }
}
