/*
 * Finds boot-time problems and adds them as hints to the shared list. compute chains the checks:
 * the environment must be set, then its path must be writable, and only when boot is not forced
 * are distribution problems checked. A not-up hint is considered only when the list then returns
 * no hints for getHints(true). The distribution check covers an installed distribution that is
 * missing or not in the repository, one needing a newer server, and resolution errors. For an
 * unknown distribution it suggests the lowest newer version this server can run.
 */
package com.dorsavia.psrv.hint.manager;

import com.dorsavia.io.Files;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.PsrvVersion;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.hint.hints.PsrvNotUpHint;
import com.dorsavia.psrv.hint.hints.boot.BrokenDistribHint;
import com.dorsavia.psrv.hint.hints.boot.EnvNameInvalidHint;
import com.dorsavia.psrv.hint.hints.boot.EnvNotSetHint;
import com.dorsavia.psrv.hint.hints.boot.IncompatibleDistributionHint;
import com.dorsavia.psrv.hint.hints.boot.UnknownDistribHint;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.hint.tool.HintManager;
import com.dorsavia.psrv.repo.DistribContents;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.util.FileUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Optional;

public class BootProblems implements HintManager {

    private final PsrvBoot boot;
    /**
     * Set by compute; every check method writes through it.
     */
    private HintListManager list;
    public BootProblems(PsrvBoot boot) {
        this.boot = boot;
    }

    @Override
    public void compute(HintListManager list) {
        this.list = list;

        // The path check runs only for a set environment, and forced boot skips only the
        // distribution check.
        if (checkEnvIsSet()) {
            if (checkEnvIsValid() && !boot.isForceBoot()) {
                checkDistribExists();
            }
        }
        // Runs after the checks above, so a server-not-up hint is added only when getHints(true)
        // is empty, including hints those checks just added.
        if (list.getHints(true).isEmpty()) {
            checkPsrvIsUp();
        }
    }

    /**
     * Adds a hint when the boot is launched but the server is not up.
     */
    private void checkPsrvIsUp() {
        // getServer(false) may return null; the hint is added when boot is launched and there is
        // no server or it is not launched.
        ProcessServer srv = boot.getServer(false);
        if (boot.isLaunched() && (srv == null || !srv.isLaunched())) {
            list.addHint(new PsrvNotUpHint());
        }
    }

    /**
     * Checks that the environment path is usable by creating it and writing a test file into it.
     *
     * @return true if the operation was successful.
     */
    private synchronized boolean checkEnvIsValid() {
        // Any exception while creating the directory, writing the test file or deleting it counts
        // as invalid, so even a failed delete after a good write adds the hint.
        try {
            File dir = boot.opt.getEnvPath().toFile();
            FileUtil.mkdirs(dir);

            File test = new File(dir, ".test");
            Files.store(test, "test".getBytes());
            FileUtil.delete(test);
        } catch (Exception e) {
            list.addHint(new EnvNameInvalidHint());
            return false;
        }
        return true;
    }

    /**
     * Checks if env is set.
     * @return true if the environment is set.
     */
    private boolean checkEnvIsSet() {
        String env = boot.opt.getEnvironment();
        if (env == null) {
            list.addHint(new EnvNotSetHint());
            return false;
        }
        return true;
    }

    /**
     * Check if the distribution exists or if the version exists.
     */
    private void checkDistribExists() {
        // Runs only when the environment is loaded and no main host option is set; otherwise
        // nothing is checked.
        if (boot.getEnvironment() != null && boot.opt.getMainHost() == null) {
            Environment env = boot.getEnvironment();
            InstalledDistrib distrib = env.getInstalledDistrib();
            if (distrib != null) {
                Distribution dist = distrib.getDistribution();
                // The hint is added for a missing distribution, or for a non-preview one absent
                // from the repository.
                if (dist == null || isUnknown(dist)) {
                    DistributionInfo distribInfo = boot.repo.getDistribution(distrib.getId(), false);
                    String suggested = null;
                    // Keeps the empty list and null suggestion when the repository has no entry
                    // for this distribution id.
                    Collection<String> versions = Collections.emptyList();
                    if (distribInfo != null) {
                        versions = distribInfo.getVersionStrings();
                        suggested = findClosestDistrib(distribInfo, distrib.getVersion(), versions);
                    }
                    list.addHint(new UnknownDistribHint(distrib, suggested, versions));
                }
                // Independent of the unknown check, so one distribution can get both hints.
                if (dist != null && boot.getVersion().isOutdated(dist.getRequiredPsrvVersion())) {
                    list.addHint(new IncompatibleDistributionHint(distrib.getId(), dist, boot.getVersion()));
                }
            }
            if (!boot.resolutionErrors.isEmpty()) {
                Collection<DistributionInfo> distributions = boot.repo.getDistributions();
                if (!distributions.isEmpty()) {
                    // The hint names the first distribution in the repository's iteration order
                    // and its latest version; with no distributions both values are null.
                    DistributionInfo info = distributions.iterator().next();
                    list.addHint(new BrokenDistribHint(info.getId(), info.getLatestVersionString(), boot.resolutionErrors));
                } else {
                    list.addHint(new BrokenDistribHint(null, null, boot.resolutionErrors));
                }
            }
        }
    }

    private boolean isUnknown(Distribution dist) {
        // Preview releases are never reported unknown; others are unknown when the repository
        // lacks their id and version.
        if (dist.getType() != ReleaseType.PREVIEW) {
            FSRepository repo = boot.getRepository();
            return !repo.hasDistribution(dist.getDistributionId(), dist.getVersion());
        }
        return false;
    }

    // Lowest version newer than the given one that this server version can run
    private String findClosestDistrib(DistributionInfo distribInfo, String version, Collection<String> versions) {
        try {
            PsrvVersion psrvVersion = boot.getVersion();
            // For example, with versions 1.0, 1.2 and 2.0, installed 1.1, and 2.0 requiring a
            // newer server: the filter keeps 1.2 and 2.0, the requirement drops 2.0, and the
            // result is 1.2.
            Optional<String> closest = versions.stream().filter((v) -> RevisionComparator.INSTANCE.compare(v, version) > 0)
                                               .map(distribInfo::getVersion)
                                               .filter((d) -> !psrvVersion.isOutdated(d.getRequiredPsrvVersion()))
                                               .map(DistribContents::getVersion).min(RevisionComparator.INSTANCE);
            // Gives null when no version survives the filters.
            return closest.orElse(null);
        } catch (NoSuchElementException e) {
            return null;
        }
    }
}
