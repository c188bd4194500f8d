/*
 * Finds version conflicts in a distribution. For each package rule it takes the computed
 * dependencies of the package's instances on orgs with one of two fixed prefixes and applies that
 * package's version locks. It then reads each resulting module's own declared dependencies and
 * reports those whose locked revision is older than the declared one. computeConflicts drives the
 * walk and advances the ActivityManager once per rule. getAllLockedModuleDeps supplies the
 * modules, checkConflicts compares them, and getDeps caches declared dependencies for the life of
 * the instance. Results are grouped into a DistConflicts for the given variant.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.depman.LockUtil;
import com.dorsavia.psrv.util.ivy.IvyUtil;
import com.dorsavia.psrv.util.notif.ActivityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DistConflictComputer {
    private static final Log log = Logging.get(DistConflictComputer.class);
    private final CSOptions opt;
    private final Distribution dist;
    /**
     * Declared dependencies keyed by module shorthand string. computeIfAbsent does not store a
     * null result, so a module whose ivy file cannot be read is read again each time it appears.
     */
    private final HashMap<String, Collection<Dependency>> cachedDeps = new HashMap<>();

    public DistConflictComputer(CSOptions opt, Distribution dist) {
        this.opt = opt;
        this.dist = dist;
    }

    public DistConflicts computeConflicts(ActivityManager act, String variant) {
        long time = System.currentTimeMillis();
        Collection<PackageRule> packageRules = dist.getPackageRules();
        // Sets the progress range to one step per package rule; the flatMap lambda advances it
        // once per rule.
        act.step(0, packageRules.size(), "Computing conflicts");

        DistConflicts conflicts = new DistConflicts(variant,
                packageRules.stream()
                        .flatMap(p -> {
                            act.step(1);
                            String packageId = p.getPackageId();
                            // The same lock map pins both the package's modules and, in
                            // checkConflicts, their declared dependencies.
                            Map<String, VersionLock> lockMap = dist.getVersionLockMap(packageId);
                            return getAllLockedModuleDeps(dist, packageId, lockMap)
                                    .flatMap(dep -> checkConflicts(dep, packageId, lockMap).stream());
                        })
                        .collect(Collectors.toList()));

        // orgs.size() counts distinct orgs with conflicts, not individual conflicts.
        log.info("Computed dist conflicts in %dms, found conflicts in %d org(s)", System.currentTimeMillis() - time, conflicts.orgs.size());

        return conflicts;
    }

    /**
     * Returns the dependencies of a module whose locked revision is older than the required one.
     *
     * @param packageId package ID
     * @return the conflicts found, empty if the module's ivy file cannot be read
     */
    private Collection<DepConflict> checkConflicts(
            Dependency module, String packageId, Map<String, VersionLock> lockMap) {
        Collection<Dependency> deps = getDeps(module);
        // A null from the ivy read yields no conflicts for this module rather than failing the
        // whole computation.
        if (deps == null) {
            log.warn("Cannot find ivy file for %s", module);
            return Collections.emptyList();
        }

        ArrayList<DepConflict> conflicts = new ArrayList<>();
        for (Dependency dep : deps) {
            Dependency locked = LockUtil.lockVersions(dep, lockMap);
            // If a module declares org X at 2.1 and the lock map pins X so lockVersions yields
            // 2.0, RevisionComparator finds 2.0 older and records a conflict with real 2.1 and
            // locked 2.0.
            if (RevisionComparator.INSTANCE.isOlder(locked.getRevision(), dep.getRevision())) {
                DepConflict conflict = new DepConflict(packageId, module, dep, locked);
                conflicts.add(conflict);

                if (log.isDebugEnabled()) {
                    log.debug(conflict);
                }
            }
        }

        return conflicts;
    }

    private Collection<Dependency> getDeps(Dependency module) {
        // The module passed in is already locked, so the ivy file read is the one for the locked
        // revision.
        return cachedDeps.computeIfAbsent(module.toShortHandString(), k -> IvyUtil.readIvyDeps(opt, module));
    }

    /**
     * Instance models without computed deps are skipped. distinct() relies on Dependency equality,
     * so instances pinned to the same module revision are checked once. This reads the dist
     * parameter, which computeConflicts fills with the field.
     */
    private Stream<Dependency> getAllLockedModuleDeps(Distribution dist, String packageId, Map<String, VersionLock> lockMap) {
        return dist.getPackage(packageId).streamInstanceModels()
                .map(dist::getComputedDeps)
                .filter(Objects::nonNull)
                .flatMap(d -> d.getDeps().stream())
                .filter(d -> d.getOrg().startsWith("com.hsoft") || d.getOrg().startsWith("com.dorsavia"))

                .map(d -> LockUtil.lockVersions(d, lockMap))

                .distinct();
    }
}
