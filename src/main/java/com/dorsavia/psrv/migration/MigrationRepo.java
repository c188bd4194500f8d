/*
 * Upgrades a file-system repository according to its stored version number. migrate runs
 * version-gated steps in order. At version 2, releases are created for distributions that lack
 * one. At version 3 or lower in a DEVELOPMENT setup, jar entries are moved out of each customer's
 * service-pack.xml. At any version below 4, repo.upgradeToLatestVersion() runs last. The version
 * is read once, so a version 2 repository in DEVELOPMENT runs all three steps, while a version 3
 * repository in another setup runs only the upgrade.
 */
package com.dorsavia.psrv.migration;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.Setup;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerDistrib;
import com.dorsavia.psrv.repo.CustomerManager;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.repo.impl.CfgDistribContents;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

public class MigrationRepo {

    private static final Log log = Logging.get(MigrationRepo.class);

    private final CSOptions opt;
    private final FSRepository repo;

    public MigrationRepo(CSOptions opt, FSRepository repo) {
        this.opt = opt;
        this.repo = repo;
    }

    public void migrate() {
        int version = repo.getVersion();
        if (version == 2) {
            createMissingReleases();
        }
        if (version <= 3) {
            if (opt.getSetup() == Setup.DEVELOPMENT) {
                moveJarInfoFromSpk();
            }
        }
        if (version < 4) {
            repo.upgradeToLatestVersion();
        }
    }

    private void moveJarInfoFromSpk() {
        CustomerManager mgr = repo.getCustomerManager();
        // All customers are handled inside one commit of the customer manager's directory.
        repo.gt().commitDir(mgr.getDir(), () -> {
            for (Customer customer : mgr.getCustomers()) {
                CustomerDistrib dist = customer.getDistribution();
                if (dist != null) {
                    for (ServicePackInfo rel : dist.getReleases()) {
                        // Working on a clone keeps the release's own config untouched while its
                        // jar nodes are stripped. The extracted jars go to setDownloadedJars and
                        // the stripped clone overwrites service-pack.xml. Releases with no jar
                        // node are not rewritten.
                        Config cfg = rel.asConfig().clone();
                        Collection<Dependency> jars = cfg.streamNodes("jar").map(CfgDependency::new)
                                .collect(Collectors.toList());
                        if (!jars.isEmpty()) {
                            log.info("Moving jar info out of " + rel.getDir());
                            cfg.removeNodes("jar");
                            rel.setDownloadedJars(jars);
                            cfg.saveAsXml(new File(rel.getDir(), "service-pack.xml"));
                        }
                    }
                }
            }
        }, "Moved jar info out of service-pack.xml");
    }

    /**
     * For each distribution version without a release, the release version is derived from its
     * version string. An existing release is reused or a new one is created, and a copy of the
     * distribution is saved pointing at it.
     */
    private void createMissingReleases() {
        ArrayList<File> files = new ArrayList<>();
        for (DistributionInfo d:repo.getDistributions()) {
            for (Distribution dis:d.getVersions()) {
                if (dis.getRelease() == null) {
                    String releaseVersion = Release.extractRelease(dis.getVersion());
                    Release rel = d.getRelease(releaseVersion, false);
                    if (rel == null) {
                        rel = d.getOrCreateRelease(releaseVersion);
                        // A release directory is recorded only when it is created, so several
                        // distributions sharing one release list it once.
                        files.add(rel.getDir());
                    }
                    Distribution copy = dis.copy();
                    S.DistribClone.RELEASE.set(copy.asConfig(), rel.getVersion());
                    ((CfgDistribContents)copy).save();
                    files.add(dis.getDir());
                }
            }
        }
        // Nothing is committed when every distribution already had a release.
        if (!files.isEmpty()) {
            repo.gt().commitFiles(files, "Creating releases from distributions");
        }
    }
}
