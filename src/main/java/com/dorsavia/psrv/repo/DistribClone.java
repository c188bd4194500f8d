package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.psrv.repo.ticket.Ticket;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * Editable form of a distribution: adds setters for rules, locks, release data, variants and
 * per-variant conflicts on top of Distribution.
 */
public interface DistribClone extends Distribution, HasVariants {
    default String getUrl() {
        return Urls.DISTRIB_CLONE(getId());
    }

    @JsonProperty
    PreviousDistrib getOrig();
    /**
     * Explicit JSON names keep the "is" prefix, which Jackson would otherwise strip from boolean
     * getters.
     */
    @JsonProperty("isChangeRequest")
    boolean isChangeRequest();


    @JsonProperty("isVariantEdition")
    boolean isVariantEdition();

    String getOrigVersion();

    /**
     * Returns the current release name.
     *
     * @return a release name
     */
    @Override
    String getRelease();

    void setName(String name);

    void setDescription(String description);

    void setVersion(String version);

    void removePackageRule(String packageId);

    void addPackage(String packageId, String version);

    void setPackageRule(PackageRule rule);

    void setPackageVersion(String packageId, String version);

    void setReleaseNotes(String releaseNotes);

    void setReleaseType(ReleaseType type);

    void setResolverIds(Collection<String> resolverIds);

    void addVersionLock(VersionLock lock);

    void addVersionLock(String org, String version);

    void removeVersionLock(String org);

    void copyComputedDeps(File dir);

    Map<String, DistConflicts> getConflicts();
    /**
     * Conflicts are keyed by variant name, the same value DistConflicts.getVariant returns.
     */
    void setConflicts(String variant, DistConflicts conflicts);

    /**
     * Does the distribution have conflicts in any variant?
     *
     * @return true if yes.
     */
    @JsonProperty("hasConflicts")
    default boolean hasConflicts() {
        Map<String, DistConflicts> map = getConflicts();
        // A null map counts as no conflicts, and so does a variant whose orgs map is empty.
        return map != null && map.values().stream().anyMatch(v -> v.orgs.size() > 0);
    }

    default long getTimestamp() {
        // The default returns the current time on every call, not a stored value.
        return System.currentTimeMillis();
    }

    void importComputedDeps(Distribution dist);

    /**
     * Was the conflict check explicitly resolved.
     *
     * @return true if yes
     */
    boolean isResolved();
    void setResolved(boolean resolved);

    /**
     * Clear assigned tickets.
     */
    void clearTickets();

    /**
     * Assign a ticket to this distribution clone (DRAFT-distribution)
     */
    @Override
    void addTicket(Ticket ticket);

    void addVariant(Variant variant);

    void setRelease(String release);

    void rebuildVariants();

    Distribution getVariantDistrib(String variant);

    /**
     * Update the serialized representation of the computed conflicts.
     */
    void persistConflicts();
}
