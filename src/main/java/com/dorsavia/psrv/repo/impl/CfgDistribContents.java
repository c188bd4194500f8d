/*
 * Reads and edits distribution contents held in a Config node: package rules, version locks,
 * variants, resolver ids, release notes and supported JDK lists. Read methods stream child nodes
 * and wrap each as a Cfg view. Mutators change the node, and those for package rules and version
 * locks then call save, which does nothing here and is the hook subclasses override to persist.
 * Version lock reads can be cached by calling setEnableCache before reading.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.DistribContents;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.repo.ticket.Ticket;
import com.dorsavia.psrv.repo.ticket.TicketUtil;
import com.dorsavia.util.Empty;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Distribution contents stored in a (XML) {@link Config}
 */
public class CfgDistribContents implements DistribContents {

    protected Config cfg;

    protected final Repository repo;

    public CfgDistribContents(Config cfg, Repository repo) {
        this.cfg = cfg;
        this.repo = repo;
    }

    @Override
    public String getReleaseNotes() {
        return S.DistribContents.RELEASE_NOTES.get(cfg);
    }

    @Override
    public int getRequiredPsrvVersion() {
        return S.DistribContents.REQUIRED_PSRV_VERSION.get(cfg);
    }

    @Override
    public int[] getSupportedJdkVersions() {
        String s = S.DistribContents.SUPPORTED_JDK_VERSIONS.get(cfg);
        // A missing or empty value yields the shared empty array without reaching the parser;
        // otherwise ParseUtils.parseIntArray decides the accepted format.
        return s == null || s.isEmpty() ? Empty.INT_ARRAY : ParseUtils.parseIntArray(s);
    }

    @Override
    public int[] getWarnJdkVersions() {
        String s = S.DistribContents.WARN_JDK_VERSIONS.get(cfg);
        return s == null || s.isEmpty() ? Empty.INT_ARRAY : ParseUtils.parseIntArray(s);
    }

    @Override
    public Collection<PackageRule> getPackageRules() {
        return cfg.streamNodes("packageRule").map(CfgPackageRule::new).collect(Collectors.toList());
    }

    @Override
    public PackageRule getPackageRule(String packageId) {
        // A null id returns null without scanning; otherwise the first packageRule node whose
        // packageId equals the argument is wrapped and returned, or null if none matches.
        return packageId != null ? cfg.streamNodes("packageRule")
                .filter(n -> S.PackageRule.PACKAGE_ID.get(n).equals(packageId))
                .findFirst().map(CfgPackageRule::new).orElse(null) : null;
    }

    /**
     * Filled lazily by getVersionLocks only while caching is enabled. The lock add and remove
     * methods do not reset it, so a cached list keeps the locks as they were at the first cached
     * read.
     */
    private List<VersionLock> cachedLocks;
    private boolean enableCache;

    public void setEnableCache(boolean enableCache) {
        this.enableCache = enableCache;
    }

    @Override
    public Collection<VersionLock> getVersionLocks() {
        if (enableCache) {
            if (cachedLocks == null) cachedLocks = VersionLockUtil.getVersionLocks(cfg);
            return cachedLocks;
        } else {
            return VersionLockUtil.getVersionLocks(cfg);
        }
    }

    @Override
    public String getLockedVersion(String org) {
        VersionLock lock = getVersionLock(org);
        return lock == null ? null : lock.getVersion();
    }

    @Override
    public VersionLock getVersionLock(String org) {
        // Scans the versionLock nodes directly, bypassing cachedLocks, and returns the first whose
        // org matches, or null.
        return cfg.streamNodes("versionLock")
                .filter(n -> S.VersionLock.ORG.get(n).equals(org))
                .findFirst().map(CfgVersionLock::new).orElse(null);
    }

    @Override
    public String getRelease() {
        return S.DistribClone.RELEASE.get(cfg);
    }

    @Override
    public String getVersion() {
        return S.DistribContents.VERSION.get(cfg);
    }

    public void setRelease(String version) {
        S.DistribClone.RELEASE.set(cfg, version);
    }

    public void setReleaseNotes(String releaseNotes) {
        S.DistribContents.RELEASE_NOTES.set(cfg, releaseNotes);
    }

    /**
     * Removes packageRule nodes matching a template config that holds only this packageId, then
     * saves.
     */
    public void removePackageRule(String packageId) {
        cfg.removeNodeMatching("packageRule", Configs.create("packageId", packageId));
        save();
    }

    public void addPackage(String packageId, String version) {
        // New rules are marked modified and carry the version under the DistribContents VERSION
        // key. setPackageRule removes any existing rule for the id first, so adding the same
        // package again replaces its rule.
        setPackageRule(new CfgPackageRule(Configs.create(S.PackageRule.PACKAGE_ID, packageId,
                S.PackageRule.IS_MODIFIED, true,
                S.DistribContents.VERSION, version)));
    }

    public void setPackageRule(PackageRule rule) {
        // Removing before adding replaces an existing rule for the id instead of adding a second
        // one; save runs twice, once inside removePackageRule and once here.
        removePackageRule(rule.getPackageId());
        cfg.addNode("packageRule", rule.asConfig());
        save();
    }

    /**
     * Empty hook called after package-rule and version-lock edits; subclasses persist here, and
     * CfgDistribClone redeclares it abstract.
     */
    public void save() {

    }

    public void setPackageVersion(String packageId, String packageVersion) {
        this.addPackage(packageId, packageVersion);
    }

    public void addVersionLock(VersionLock lock) {
        VersionLockUtil.addVersionLock(lock, cfg);
    }

    /**
     * Builds a lock node marked as modified, hands it to VersionLockUtil and then saves; the
     * single-argument overload does not save.
     */
    public void addVersionLock(String org, String version) {
        CfgVersionLock lock = new CfgVersionLock(Configs.create(S.VersionLock.ORG, org,
                S.VersionLock.IS_MODIFIED, true,
                S.VersionLock.VERSION, version));
        VersionLockUtil.addVersionLock(lock, cfg);
        save();
    }

    public void removeVersionLock(String org) {
        VersionLockUtil.removeVersionLock(org, cfg);
        save();
    }

    @Override
    public List<Ticket> getTickets() {
        return cfg.streamNodes("ticket").map(CfgTicket::new).collect(Collectors.toList());
    }

    @Override
    public Ticket getTicket(String id) {
        // Builds every ticket view and then searches linearly; id must be non-null because equals
        // is called on it.
        return getTickets().stream().filter(t -> id.equals(t.getId())).findFirst().orElse(null);
    }

    @Override
    public void addTicket(Ticket ticket) {
        TicketUtil.addTicket(ticket, cfg);
    }

    @Override
    public void deleteTicket(String id) {
        TicketUtil.deleteTicket(id, cfg);
    }

    @Override
    public Collection<String> getVariantNames() {
        return VariantUtil.getVariantNames(cfg);
    }

    @Override
    public Collection<Variant> getVariants() {
        return VariantUtil.getVariants(cfg);
    }

    @Override
    public Variant getVariant(String name, boolean strict) {
        return VariantUtil.getVariant(name, cfg, strict);
    }

    public void addVariant(Variant variant) {
        VariantUtil.addVariant(variant, cfg);
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    @Override
    public String toXML() {
        // The XML root element is named after the runtime class, so subclasses serialize under
        // their own simple name unless they override this method.
        return cfg.toXML(getClass().getSimpleName());
    }

    public void appendReleaseNote(String releaseNotes) {
        // New notes are placed ahead of the existing ones.
        setReleaseNotes(concatReleaseNotes(getReleaseNotes(), releaseNotes));
    }

    /**
     * Prepends releaseNotes to s with a blank line between them: ("old", "new") gives
     * "new\n\nold". A null s returns releaseNotes, and a null releaseNotes returns s unchanged.
     */
    public static String concatReleaseNotes(String s, String releaseNotes) {
        if (releaseNotes != null) {
            if (s == null) s = releaseNotes;
            else {
                s = releaseNotes + "\n\n" + s;
            }
        }
        return s;
    }

    public String toDetailedString() {
        return StringUtils.join(",", getTicketIds())
                + " " + StringUtils.join(",", getPackageRules())
                + " " + StringUtils.join(",", getVersionLocks());
    }

    @Override
    public Collection<String> getResolverIds() {
        return S.DistribContents.RESOLVER_IDS.getList(cfg);
    }

    public void setResolverIds(Collection<String> ids) {
        // A null collection passes null through to the setter; otherwise the ids are stored as an
        // array.
        S.DistribContents.RESOLVER_IDS.set(cfg, ids == null ? null : ids.toArray(new String[0]));
    }
}
