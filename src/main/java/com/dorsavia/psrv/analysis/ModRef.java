/*
 * Tracks one module version, keyed as name:revision. It records the packages and distributions
 * that refer to it and every Dependency under which it was met. A new ref starts with an
 * ORPHAN_MODULE error. Any package, distribution or adapter reference removes that error.
 */
package com.dorsavia.psrv.analysis;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.analysis.err.OrphanModuleError;
import com.dorsavia.psrv.api.Dependency;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

public class ModRef extends Ref {

    private static final Log log = Logging.get(ModRef.class);
    private final Set<PkgRef> packages = new HashSet<>();
    private final Set<DistRef> dists = new HashSet<>();
    //TODO: there may be more then one address.
    private final Set<Dependency> addresses = new HashSet<>();

    public ModRef(String id) {
        super(id);
        // Each module starts flagged as orphaned until an add*Ref call clears the flag.
        addError(new OrphanModuleError(id));
    }

    public void addPackageRef(PkgRef pkg) {
        errors.remove(ErrorType.ORPHAN_MODULE);
        packages.add(pkg);
    }

    public void addDistRef(DistRef dist) {
        errors.remove(ErrorType.ORPHAN_MODULE);
        dists.add(dist);
    }

    public boolean isSnapshot() {
        return errors.containsKey(ErrorType.SNAPSHOT_MODULE);
    }

    @Override
    public boolean isOrphan() {
        // Example: a module used only by package P, which no distribution names, has lost
        // ORPHAN_MODULE, and its dists set is empty (allMatch on empty is true). P is orphan as
        // well, so the module still counts as orphaned.
        return (errors.containsKey(ErrorType.ORPHAN_MODULE)
                || (dists.stream().allMatch(DistRef::isOrphan)
                && packages.stream().allMatch(PkgRef::isOrphan)));
    }

    public Stream<Dependency> toDependency() {
        if (addresses.size() > 1) {
            log.warn("multiple addresses found " + addresses);
        }
        // All addresses are returned, so callers may get several Dependency values for the same
        // name:revision; a warning is logged when there is more than one.
        return addresses.stream();
    }

    public void addAdapterRef() {
        errors.remove(ErrorType.ORPHAN_MODULE);
    }

    public void addDependency(Dependency mod) {
        addresses.add(mod);
    }
}
