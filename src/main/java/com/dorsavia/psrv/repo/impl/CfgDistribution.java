/*
 * Distribution backed by a Config node that resolves its package rules against the repository,
 * turning each rule's packageId and version into a VersionedPackage. It adds on-save listeners
 * held in a separate OnSaveTool and guesses a release type from the version when none is stored.
 * It also builds a market-support map from the metadata of the modules instantiated by its
 * packages.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.depman.LockUtil;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.util.Compare;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * encapsulates a distribution and provides access to its contents
 */
public abstract class CfgDistribution extends CfgDistribContents implements Distribution {

    private static final Log log = Logging.get(CfgDistribution.class);
    /**
     * Held as a field because the class already extends CfgDistribContents; listeners registered
     * through onSave run when a subclass calls fireOnSave.
     */
    private final OnSaveTool<CfgDistribution> onSave = new OnSaveTool<>();

    public CfgDistribution(Config cfg, Repository repo) {
        super(cfg, repo);
    }

    public void onSave(Consumer<CfgDistribution> run) {
        onSave.onSave(run);
    }

    protected void fireOnSave() {
        onSave.fireOnSave(this);
    }

    @Override
    public ReleaseType getType() {
        ReleaseType type = S.Distribution.TYPE.get(cfg);
        if (type == null) type = guessReleaseType(getVersion());
        return type;
    }

    public static ReleaseType guessReleaseType(String version) {
        // GA only for dotted numeric versions with at least two parts: "3.2" and "3.2.1" give GA,
        // while "3", "3.2-rc1" or null give DEV.
        if (version != null && version.matches("\\d+(\\.\\d+)+")) return ReleaseType.GA;
        else return ReleaseType.DEV;
    }

    @Override
    public Repository getRepository() {
        return repo;
    }

    @Override
    public String getDistributionId() {
        return S.Distribution.DISTRIBUTION_ID.get(cfg);
    }

    @Override
    public String getId() {
        return S.DistribClone.ID.get(cfg);
    }

    @Override
    public String getName() {
        return S.Distribution.NAME.get(cfg);
    }

    @Override
    public String getDescription() {
        return S.Distribution.DESCRIPTION.get(cfg);
    }

    @Override
    public boolean isVariant() {
        return S.Distribution.IS_VARIANT.getBool(cfg);
    }

    @Override
    public Collection<VersionedPackage> getPackages() {
        // Any failure while resolving a rule turns the whole result into an empty list after
        // logging, not a partial list.
        try {
            return cfg.getNodes("packageRule").stream()
                    .map(n -> repo.getPackage(S.PackageRule.PACKAGE_ID.get(n)).getVersion(S.PackageRule.VERSION.get(n)))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("Cannot return packages because of error " + e, e);
            return Collections.emptyList();
        }
    }

    @Override
    public VersionedPackage getPackage(String packageId) {
        // Throws NoSuchElementException when no rule has this packageId, rather than returning
        // null.
        return cfg.streamNodes("packageRule").filter(n -> packageId.equals(S.PackageRule.PACKAGE_ID.get(n)))
                .map(n -> repo.getPackage(S.PackageRule.PACKAGE_ID.get(n)).getVersion(S.PackageRule.VERSION.get(n)))
                .findAny().get();
    }

    @Override
    public Map<String, Config> getMarketSupport(Environment env) {
        Map<String, Config> mds = new HashMap<>();
        for (VersionedPackage p : getPackages()) {
            p.streamInstanceModels().forEach(mi -> {
                VersionedModule module = null;
                try {
                    // Versions from this distribution's locks are applied to the instance model
                    // before lookup; a failure is logged at debug level and that model is skipped.
                    module = repo.modules().getModule(LockUtil.lockVersions(this, mi));
                } catch (Exception e) {
                    log.debug("Could not resolve module: " + e, e);
                }
                if (module != null) {
                    Config md = module.getMetadata();
                    if (md != null) {
                        // Entries are keyed by module name plus connectivity, for example "fix_A"
                        // for module fix with connectivity A. A later module with the same key
                        // replaces the earlier one, and a warning is logged only when the two
                        // compatibility levels differ.
                        String key = module.getName() + "_" + md.get(S.VersionedModule.metadata.CONNECTIVITY);
                        Config old = mds.put(key, md);
                        if (old != null && !Compare.equals(
                                old.get(S.VersionedModule.metadata.COMPATIBILITY_LEVEL),
                                md.get(S.VersionedModule.metadata.COMPATIBILITY_LEVEL))) {
                            log.warn("Two connectivity metadata for the same market: \n  " + old + " replaced by \n  " + md);
                        }
                    }
                }
            });
        }
        return mds;
    }

    @Override
    public String toXML() {
        return cfg.toXML("distribution");
    }

    @Override
    public String toString() {
        return String.format("%s %s-%s", this.getClass().getSimpleName(), getDistributionId(), getVersion());
    }
}
