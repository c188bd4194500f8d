/*
 * Builds in-memory references between versioned packages, distribution versions, customers and
 * module versions of an FSRepository. It then marks the jars used by valid packages. analyze fills
 * three maps of Ref objects that are created on demand and shared across the scans. Later calls
 * read those maps to report errors, count orphans and delete unreferenced module directories,
 * package directories and jar directories. Deletions respect dryRun and record counts in a report
 * map. The scans must run through analyze before any report or delete method.
 */
package com.dorsavia.psrv.analysis;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.analysis.err.DevModuleError;
import com.dorsavia.psrv.analysis.err.SnapshotModuleError;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.depman.DepManager;
import com.dorsavia.psrv.depman.LockUtil;
import com.dorsavia.psrv.http.export.DepsCollection;
import com.dorsavia.psrv.repo.ComputedDeps;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerManager;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.ModuleCache;
import com.dorsavia.psrv.repo.ModuleInfo;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.units.SizeUnit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RepoAnalyzer {

    private static final Log log = Logging.get(RepoAnalyzer.class);

    /**
     * Keys are packageId-version, distributionId-version and name:revision; computeIfAbsent makes
     * every scan that meets the same key share one Ref.
     */
    private final Map<String, PkgRef> packages = new HashMap<>();
    private final Map<String, DistRef> distribs = new HashMap<>();

    private final Map<String, ModRef> modules = new HashMap<>();
    private final FSRepository repo;
    private final ModuleCache mods;
    private final JarRepoAnalyzer jars;
    /**
     * Grows only when a directory is actually removed, so it stays empty in a dry run.
     */
    private final List<String> deletedDirs = new ArrayList<>();
    /**
     * Filled by the delete methods with counts and a size string; getReport returns a copy of it.
     */
    private final Map<String, Object> report = new HashMap<>();
    private final boolean dryRun;
    private final boolean scanCustomers;

    public RepoAnalyzer(FSRepository repo, JarRepoAnalyzer jars, boolean dryRun, boolean scanCustomers) {
        this.repo = repo;
        this.mods = repo.modules();
        this.jars = jars;
        this.dryRun = dryRun;
        this.scanCustomers = scanCustomers;
    }

    public void analyze() {
        // scanModuleJars reads the DistRef distributions and PkgRef.isOk results set by the
        // earlier scans, so it must run last.
        scanPackages();
        scanDistribs();
        scanCustomers();
        scanModules();
        scanModuleJars();
    }

    private void scanModules() {
        log.info("Scanning modules");
        repo.getAvailableModules().forEach(this::scanModuleInfo);
        log.info("Scanned %d module versions", modules.size());
    }

    private void scanModuleInfo(ModuleInfo info) {
        // Every version of each available module name is looked up and scanned.
        mods.getVersions(info.getName())
                .forEach(version -> scanModule(mods.getModule(info.getOrg(), info.getName(), version)));
    }

    private void scanModule(VersionedModule module) {
        ModRef ref = getModuleRef(module);

        // These are substring tests: version 1.2-dev3 gets a dev error, 1.0-SNAPSHOT a snapshot
        // error, and a version can get both.
        if (module.getVersion().contains("-dev")) {
            ref.addError(new DevModuleError(ref.getId()));
        }

        if (module.getVersion().contains("SNAPSHOT")) {
            ref.addError(new SnapshotModuleError(ref.getId()));
        }
    }

    private ModRef getModuleRef(ModuleInstance mi) {
        return getModuleRef(mi.getVersionedModule());
    }

    private ModRef getModuleRef(VersionedModule mod) {
        return getModuleRef(mod.asDependency());
    }

    private ModRef getModuleRef(Dependency mod) {
        // Example: name core with revision 2.1 maps to key core:2.1; each call also adds the given
        // Dependency to that ref's addresses.
        ModRef modRef = modules.computeIfAbsent(mod.getName() + ":" + mod.getRevision(), ModRef::new);
        modRef.addDependency(mod);
        return modRef;
    }

    private void scanCustomers() {
        CustomerManager customerManager = repo.getCustomerManager();

        // Skipped when the flag is off or the repository has no customer manager.
        if (!scanCustomers || customerManager == null) {
            log.info("Skip customers");
        } else {
            log.info("Scanning customers");
            customerManager.getCustomers().forEach(this::scanCustomer);
        }
    }

    private void scanCustomer(Customer customer) {
        customer.getDistribution().getReleases().forEach(this::scanCustomerRelease);
    }

    private void scanCustomerRelease(ServicePackInfo pack) {
        // The key matches the form built in scanDistribVersion. A release of an unscanned
        // distribution creates a DistRef without a Distribution, which scanModuleJars filters out.
        getDistRef(pack.getDistributionId() + "-" + pack.getVersion()).addCustomer(pack.getCustomerId());
    }

    private DistRef getDistRef(String id) {
        return distribs.computeIfAbsent(id, DistRef::new);
    }

    private void scanDistribs() {
        log.info("Scanning distributions");
        repo.getDistributions().forEach(this::scanDistribInfo);
        log.info("Scanned %d distributions", distribs.size());
    }

    private void scanDistribInfo(DistributionInfo info) {
        info.getVersions().forEach(this::scanDistribVersion);
    }

    private void scanDistribVersion(Distribution dist) {
        // The DistRef is created and its Distribution set only inside this loop, so a distribution
        // with no package rules gets no DistRef here.
        dist.getPackageRules().forEach(r -> {
            DistRef distRef = getDistRef(dist.getDistributionId() + "-" + dist.getVersion());
            distRef.setDist(dist);
            scanPackageRule(r, distRef);
        });
    }

    private PkgRef scanPackageRule(PackageRule r, DistRef dist) {
        PkgRef vpRef = getVPRef(r);

        try {
            // toPackage throws NoSuchElementException when the rule names no existing package.
            // addDistRef is then skipped, so the PkgRef keeps ORPHAN_PACKAGE unless another
            // distribution resolves it.
            VersionedPackage pkg = r.toPackage(repo);
            vpRef.addDistRef(dist);
            scanPackageRule(pkg, dist);
        } catch (NoSuchElementException e) {
            if (log.isDebugEnabled()) {
                log.debug(e);
            }

            vpRef.addUnknownPackageError(dist);
        }

        return vpRef;
    }

    private void scanPackages() {
        log.info("Scanning packages");
        repo.getPackages().forEach(this::scanPackage);
        log.info("Scanned %d versioned packages", packages.size());
    }

    private void scanPackage(RepoPackage pkg) {
        pkg.getVersions().stream().map(pkg::getVersion)
                .forEach(this::scanPackageVersion);
    }

    private void scanPackageVersion(VersionedPackage pkg) {
        PkgRef ref = getVPRef(pkg);

        // An adapter module counts as used by this package, so it loses its orphan flag like the
        // main module.
        pkg.getModuleInstances().forEach(mod -> {
            Dependency ad = mod.getAdapterDependency();
            if (ad != null) {
                ModRef modRef = getModuleRef(ad);
                modRef.addAdapterRef();
                modRef.addPackageRef(ref);
            }
            ModRef mr = getModuleRef(mod);
            mr.addPackageRef(ref);

            if (mod.isDev()) {
                ref.setDevPackage();
            }
            // Reads only the snapshot error the module already has at this point.
            if (mr.isSnapshot()) {
                ref.setContainsSnapshot();
            }

        });
    }

    private void scanPackageRule(VersionedPackage pkg, DistRef distRef) {
        Distribution dist = distRef.getDist();
        pkg.getModuleInstances().forEach(mod -> {
            // The module is looked up with the Dependency that LockUtil.lockVersions returns for
            // this distribution and package. The DistRef is therefore attached to that module's
            // name:revision ref.
            Dependency dep = LockUtil.lockVersions(dist, pkg.getPackageId(), mod.getModuleDependency());
            getModuleRef(dep).addDistRef(distRef);

            Dependency ad = LockUtil.lockVersions(dist, pkg.getPackageId(), mod.getAdapterDependency());
            // A null adapter dependency means there is nothing to mark.
            if (ad != null) {
                getModuleRef(ad).addDistRef(distRef);
            }
        });
    }

    public void scanModuleJars() {
        DepsCollection deps = new DepsCollection();

        distribs.values().stream()
                .map(DistRef::getDist)
                .filter(Objects::nonNull)
                .forEach(dis -> {
                    // Only rules whose PkgRef is ok and holds a VersionedPackage contribute. Jars
                    // used only by errored or unresolved packages stay in the unreferenced list.
                    List<VersionedPackage> vps = dis.getPackageRules().stream()
                            .map(this::getVPRef)
                            .filter(PkgRef::isOk)
                            .flatMap(PkgRef::getPackage)
                            .collect(Collectors.toList());

                    for (VersionedPackage vp : vps) {
                        for (com.dorsavia.psrv.repo.Process ps : vp.getProcesses()) {
                            ComputedDeps processDeps = dis.getComputedDeps(ps);

                            // Processes without computed dependencies for this distribution are
                            // skipped.
                            if (processDeps != null) {
                                deps.add(processDeps);
                            }
                        }

                        for (RepoInstance m : vp.getModuleInstances(dis)) {
                            deps.add(LockUtil.lockVersions(dis, vp.getPackageId(), m.getDependencies()));

                            Dependency origMod = m.getModuleDependency();

                            Dependency lockMod = LockUtil.lockVersions(dis, vp.getPackageId(), origMod);
                            // Computed dependencies are gathered for both the locked and the
                            // original module dependency, so jars of either stay marked used.
                            deps.add(DepManager.getComputedDeps(mods.getModule(lockMod, false), dis));

                            deps.add(DepManager.getComputedDeps(mods.getModule(origMod, false), dis));
                        }
                    }
                });

        // All collected dependencies are removed from the jar map in one pass; the remaining jars
        // become the unreferenced set.
        jars.markUsed(deps.getDeps());
    }

    private PkgRef getVPRef(PackageRule r) {
        // A PkgRef made from a rule has no VersionedPackage; getVPRef(VersionedPackage) fills it
        // in later through setPkg.
        return packages.computeIfAbsent(r.getPackageId() + "-" + r.getVersion(), PkgRef::new);
    }

    private PkgRef getVPRef(VersionedPackage vp) {
        PkgRef pkgRef = packages.computeIfAbsent(vp.getPackageId() + "-" + vp.getVersion(),
                id -> new PkgRef(id, vp));
        // Covers a ref made earlier from a rule, which has no package yet.
        pkgRef.setPkg(vp);
        return pkgRef;
    }

    public void printReport() {
        logErrors(packages);
        logErrors(distribs);
        logErrors(modules);

        Collection<ModRef> unMods = getUnreferencedModules();
        log.info("Found %d unreferenced modules", unMods.size());

        Collection<PkgRef> unPkgs = getUnreferencedPackages();
        log.info("Found %d unreferenced packages", unPkgs.size());

        // The size suffix is left out when the remaining jars total 0 bytes.
        String detail = jars.getEstimatedSize() > 0
                ? String.format(" (%s)", SizeUnit.humanize(jars.getEstimatedSize())) : "";
        log.info("Found %d unreferenced jars" + detail, jars.getUnreferencedJars().size());
    }

    public Map<String, Object> getReport() {
        Map<String, Object> ret = new HashMap<>(report);
        if (dryRun) {
            ret.put("dryRun", true);
        }
        // In a dry run this count is 0, because deleteDir only logs.
        ret.put("deletedDirs", deletedDirs.size());
        return ret;
    }

    private void logErrors(Map<String, ? extends Ref> refs) {
        refs.values().stream()
                .filter(Ref::hasErrors)
                .sorted(Comparator.comparing(Ref::getId))
                .map(Ref::getErrors)
                .flatMap(Collection::stream)
                .forEach(log::error);
    }

    public void deleteUnreferencedModules() {
        Collection<ModRef> unMods = getUnreferencedModules();
        report.put("unreferencedModules", unMods.size());
        unMods.stream()
                .flatMap(this::toDependency)
                .filter(m -> Objects.nonNull(m.getDir()))
                .forEach(m -> deleteDir(m.getDir()));
    }

    private Stream<VersionedModule> toDependency(ModRef ref) {
        return ref.toDependency().map(m -> mods.getModule(m, false));
    }

    private void deleteDir(File dir) {
        // A dry run only logs the path and records nothing.
        if (dryRun) {
            log.info("Would delete " + dir);
            return;
        }

        try {
            Files.deleteRecursively(dir);
            // Recorded only after a successful delete; an IOException is logged and the remaining
            // directories are still processed.
            deletedDirs.add(dir.getPath());
        } catch (IOException e) {
            log.error(e);
        }
    }

    public void deleteUnreferencedPackages() {
        Collection<PkgRef> unPkgs = getUnreferencedPackages();
        report.put("unreferencedPackages", unPkgs.size());

        // The deletions run inside a single commit with a fixed message; in a dry run the callback
        // only logs.
        repo.gt().commit(() -> {
                    unPkgs.stream()
                            .flatMap(PkgRef::getPackage)
                            .forEach(vp -> deleteDir(vp.getDir()));
                },
                "Delete unreferenced packages"
        );
    }

    public Collection<ModRef> getUnreferencedModules() {
        return getUnreferenced(modules.values().stream());
    }

    public Collection<PkgRef> getUnreferencedPackages() {
        return getUnreferenced(packages.values().stream());
    }

    public Collection<ModRef> getReferencedModules() {
        return getReferenced(modules.values().stream());
    }

    public Collection<PkgRef> getReferencedPackages() {
        return getReferenced(packages.values().stream());
    }

    private <T extends Ref> Collection<T> getUnreferenced(Stream<T> refs) {
        // Sorted by id so reports and deletions follow a stable order.
        return refs.filter(Ref::isOrphan)
                .sorted(Comparator.comparing(Ref::getId))
                .collect(Collectors.toList());
    }

    private <T extends Ref> Collection<T> getReferenced(Stream<T> refs) {
        return refs.filter(Ref::isReferenced)
                .sorted(Comparator.comparing(Ref::getId))
                .collect(Collectors.toList());
    }

    public boolean foundUnreferenced() {
        // True if any of the three unreferenced lists is non-empty at the time of the call.
        return !getUnreferencedModules().isEmpty() || !getUnreferencedPackages().isEmpty() ||
                !jars.getUnreferencedJars().isEmpty();
    }

    public void deleteUnreferencedJars() {
        List<Path> unJars = jars.getUnreferencedJars();
        report.put("unreferencedJars", unJars.size());
        report.put("unreferencedJarsSize", SizeUnit.humanize(jars.getEstimatedSize()));

        unJars.stream()
                .map(Path::getParent)
                .map(Path::toFile)
                .forEach(this::deleteDir);

    }
}
