/*
 * Keeps a release of a distribution in its own directory: release.xml holds its config, and a
 * changeRequests subdirectory holds its change requests. A release owns a version prefix, and the
 * builds it reaches are the distribution's versions that equal that prefix or extend it with a
 * dot. Version lookups and version lists go to the Repository's distribution. New change requests
 * record the author and email from the Git user config of the repository.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.repo.ChangeRequest;
import com.dorsavia.psrv.repo.DistribContents;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.CfgRelease;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.stream.Collectors;

public class FSRelease extends CfgRelease implements Release, Cloneable {
    private final FSCollectionIfc<ChangeRequest> changeRequests;
    private final File dir;
    private final Repository repo;

    public FSRelease(FS fs, String distributionId, File dir, Config cfg, Repository repo) {
        super(distributionId, cfg);
        this.dir = dir;
        this.repo = repo;
        // Change requests are kept in the changeRequests subdirectory of this release.
        this.changeRequests = fs.changes(new File(dir, "changeRequests"), repo);
    }

    @Override
    public Release copy() {
        try {
            FSRelease r = (FSRelease) this.clone();
            r.cfg = r.cfg.clone();
            return r;
        } catch (CloneNotSupportedException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    @Override
    public void save() {
        cfg.saveAsXml(getFile());
        fireOnSave();
    }

    @Override
    public ChangeRequest getChangeRequest(String id, boolean strict) {
        return changeRequests.get(id, strict);
    }

    @Override
    public ChangeRequest patchChangeRequest(String id, Config cfg) {
        // The existing request's config is cloned, and the incoming values are flattened to a
        // string map and written over the clone. Keys in the patch override, and keys it lacks are
        // kept.
        Config patch = getChangeRequest(id).asConfig().clone();
        cfg = Configs.fromMap(cfg.toStringMap());
        cfg.dumpInto(patch);
        return changeRequests.addOrUpdate(id, patch);
    }

    @Override
    public Distribution getVersion(String version) {
        String mine = getVersion();
        // An incompatible version is rejected before the repository is queried.
        if (!isVersionCompatible(version, mine)) {
            throw new IllegalArgumentException("Version " + version + " does not belong in release " + mine);
        }
        return repo.getDistribution(getDistributionId(), version);
    }

    public boolean isVersionCompatible(String version, String releaseVersion) {
        // For a release "2.1", "2.1" and "2.1.5" match, but "2.10" does not, because a match needs
        // the full prefix "2.1." with its dot.
        return releaseVersion.equals(version) || version.startsWith(releaseVersion + ".");
    }

    @Override
    public Collection<Distribution> getVersions() {
        return getVersionStrings().stream().map(this::getVersion).collect(Collectors.toList());
    }

    @Override
    @JsonIgnore
    public Distribution getLatestBuild() {
        // The list comes newest first, so its first item is the latest build. With no matching
        // versions, iterator().next() throws NoSuchElementException.
        return getVersion(getVersionStrings().iterator().next());
    }

    @Override
    public Collection<String> getVersionStrings() {
        String mine = getVersion();
        return repo.getDistribution(getDistributionId()).getVersionStringsUnsorted().stream()
                .filter(v -> isVersionCompatible(v, mine))
                .sorted(Collections.reverseOrder(RevisionComparator.INSTANCE))
                .collect(Collectors.toList());
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public File getFile() {
        return new File(dir, "release.xml");
    }

    @Override
    public boolean hasVersion(String version) {
        // The cheap prefix check runs first, and the repository is asked only for compatible
        // versions.
        return isVersionCompatible(version, getVersion()) && this.repo.getDistribution(getDistributionId()).hasVersion(version);
    }

    @Override
    public Collection<ChangeRequest> getChangeRequests(boolean includeDisabled) {
        Collection<ChangeRequest> all = changeRequests.getAll();
        return includeDisabled ? all : all.stream().filter(cr -> !cr.isDisabled()).collect(Collectors.toList());
    }

    @Override
    public void deleteChangeRequest(String id) {
        changeRequests.remove(id);
    }

    @Override
    public ChangeRequest addChangeRequest(DistribContents delta, boolean allowDowngrade) {
        // The id joins the OS user name, a dash, the current time in hex and a random UUID, with
        // no separator between the last two.
        String id = System.getProperty("user.name") + "-" + Long.toHexString(System.currentTimeMillis()) + UUID.randomUUID();
        Config cfg = delta.asConfig();
        cfg.setSchema(S.ChangeRequest._SCHEMA);
        S.ChangeRequest.ALLOW_DOWNGRADE.set(cfg, allowDowngrade);
        S.ChangeRequest.AUTHOR.set(cfg, getAuthor());
        S.ChangeRequest.EMAIL.set(cfg, getEmail());
        return changeRequests.addFromConfig(id, cfg);
    }

    private String getAuthor() {
        String name = repo.gt().git().getRepository().getConfig().getString("user", null, "name");
        // "Unknown" stands in when Git has no user.name configured.
        return name == null ? "Unknown" : name;
    }

    private String getEmail() {
        // This can return null when Git has no user.email configured.
        return repo.gt().git().getRepository().getConfig().getString("user", null, "email");
    }
}
