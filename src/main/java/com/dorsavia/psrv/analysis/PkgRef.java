/*
 * Tracks one versioned package, keyed as packageId-version, and the distributions whose rules
 * resolve to it. A new ref starts with an ORPHAN_PACKAGE error that the first addDistRef removes.
 * Rules that fail to resolve add an INVALID_DIST_REF error. Dev or snapshot content adds further
 * errors. isOk decides whether the package's jars are counted as used.
 */
package com.dorsavia.psrv.analysis;

import com.dorsavia.psrv.analysis.err.DevPackageError;
import com.dorsavia.psrv.analysis.err.DistRefError;
import com.dorsavia.psrv.analysis.err.OrphanPackageError;
import com.dorsavia.psrv.analysis.err.RepoError;
import com.dorsavia.psrv.analysis.err.SnapshotPackageError;
import com.dorsavia.psrv.repo.VersionedPackage;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

public class PkgRef extends Ref {

    private final Set<DistRef> distRefs = new HashSet<>();
    private VersionedPackage pkg;

    public PkgRef(String id) {
        this(id, null);
    }

    public PkgRef(String id, VersionedPackage pkg) {
        super(id);
        this.pkg = pkg;
        // Every package starts as orphaned until a distribution resolves to it.
        errors.put(ErrorType.ORPHAN_PACKAGE, new OrphanPackageError(id));
    }

    public void setPkg(VersionedPackage pkg) {
        // The first non-null package wins; later calls cannot replace it.
        if (this.pkg == null) {
            this.pkg = pkg;
        }
    }

    public void addDistRef(DistRef dist) {
        errors.remove(ErrorType.ORPHAN_PACKAGE);
        distRefs.add(dist);
    }

    public void addUnknownPackageError(DistRef dist) {
        // A single DistRefError per package collects every distribution whose rule could not be
        // resolved to it.
        RepoError error = errors.computeIfAbsent(ErrorType.INVALID_DIST_REF, (k) -> new DistRefError(this));

        ((DistRefError) error).addDist(dist);
    }

    public boolean isOk() {
        // Needs at least one distribution and no errors at all, so a dev, snapshot or partly
        // unresolved package is not ok.
        return !distRefs.isEmpty() && errors.isEmpty();
    }

    @Override
    public boolean isOrphan() {
        // DistRef.isOrphan always returns false, so this is true exactly when distRefs is empty,
        // because allMatch on an empty stream is true.
        return distRefs.stream().allMatch(DistRef::isOrphan);
    }

    public void setDevPackage() {
        errors.computeIfAbsent(ErrorType.DEV_PACKAGE, (err) -> new DevPackageError(id));
    }

    public void setContainsSnapshot() {
        errors.computeIfAbsent(ErrorType.PACKAGE_CONTAINS_SNAPSHOT, (err) -> new SnapshotPackageError(id));
    }

    public Stream<VersionedPackage> getPackage() {
        return pkg != null ? Stream.of(pkg) : Stream.empty();
    }
}
