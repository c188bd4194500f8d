/*
 * Working copy of a distribution, layered on CfgDistribution's Config-backed contents, that
 * records the version it was derived from along with change-request, variant-edition and resolved
 * flags. Some setters persist at once through the subclass-supplied save, while others only change
 * the node. Conflicts are held in memory in a map keyed by variant and are not written to the
 * config. getOrig looks up the source distribution in the repository by distribution id and
 * original version.
 */
package com.dorsavia.psrv.repo.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.DistConflicts;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.PreviousDistrib;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.VersionedPackage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class CfgDistribClone extends CfgDistribution implements DistribClone, S.DistribClone {

    private static final Log log = Logging.get(CfgDistribClone.class);
    protected Map<String, DistConflicts> conflicts;

    public CfgDistribClone(Config cfg, Repository repo) {
        super(cfg, repo);
    }

    @Override
    public ReleaseType getType() {
        ReleaseType type = TYPE.get(cfg);
        // Without a stored type, the guess uses the original version rather than this copy's own:
        // an original of "2.1.0" gives GA, and "2.1-SNAPSHOT" gives DEV.
        if (type == null) type = guessReleaseType(getOrigVersion());
        return type;
    }

    @Override @JsonIgnore
    public Collection<VersionedPackage> getPackages() {
        // Overridden only to attach JsonIgnore, so the resolved packages are left out of JSON
        // serialization.
        return super.getPackages();
    }

    @Override
    public String getOrigVersion() {
        return ORIG_VERSION.get(cfg);
    }

    @Override
    public PreviousDistrib getOrig() {
        try {
            String origVersion = getOrigVersion();
            if (origVersion == null) return null;
            // Any lookup failure is logged and reported as null, the same result as a clone with
            // no original version.
            return new PreviousDistrib(repo.getDistribution(getDistributionId(), origVersion));
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    @Override
    public boolean isChangeRequest() {
        return IS_CHANGE_REQUEST.getBool(cfg);
    }

    @Override
    public boolean isVariantEdition() {
        return IS_VARIANT_EDITION.getBool(cfg);
    }

    @Override
    public void setName(String name) {
        NAME.set(cfg, name);
    }

    @Override
    public void setReleaseType(ReleaseType type) {
        TYPE.set(cfg, type);
        // Type and resolved changes are saved immediately, whereas name, description and version
        // changes wait for the caller's next save.
        save();
    }

    @Override
    public void setDescription(String description) {
        DESCRIPTION.set(cfg, description);
    }

    @Override
    public void setVersion(String version) {
        VERSION.set(cfg, version);
    }

    @Override
    public abstract void save();

    @Override
    public Map<String, DistConflicts> getConflicts() {
        return conflicts;
    }

    @Override
    public void setConflicts(String variant, DistConflicts conflicts) {
        // A null or empty variant starts a fresh map, discarding earlier entries, before the
        // conflicts are stored under that key.
        if (variant == null || variant.isEmpty()) {
            this.conflicts = new HashMap<>();
        }
        this.conflicts.put(variant, conflicts);
    }

    @Override
    public boolean isResolved() {
        return IS_RESOLVED.getBool(cfg);
    }

    @Override
    public void setResolved(boolean resolved) {
        IS_RESOLVED.set(cfg, resolved);
        save();
    }

    @Override
    public void clearTickets() {
        cfg.removeNodeMatching("ticket", null);
    }
}
