/*
 * Represents an installed distribution that is backed by a directory and a config, and works out
 * which distribution it refers to. getDistribution prefers the repository's catalog entry when the
 * installation is official and that catalog lists its version. Otherwise it builds an
 * FSDistribution from the config's "distribution" node over the same directory.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.CfgInstalledDistrib;

import java.io.File;

public class FSInstalledDistrib extends CfgInstalledDistrib {
    private static final Log log = Logging.get(FSInstalledDistrib.class);
    private final File dir;
    private final Repository repo;

    public FSInstalledDistrib(File dir, Config cfg, Repository repo) {
        super(cfg);
        this.dir = dir;
        this.repo = repo;
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public Distribution getDistribution() {
        try {
            if (isOfficial()) {
                DistributionInfo dist = repo.getDistribution(getId());
                if (dist.hasVersion(getVersion())) {
                    return dist.getVersion(getVersion());
                }
            }
            Config disNode = cfg.getNode("distribution");
            return new FSDistribution(dir, disNode, repo);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }
}
