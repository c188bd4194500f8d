/*
 * Keeps the computed dependency lists of modules and processes current by handing resolution to a
 * Gradle-backed dependency manager, or to an offline one while the skip supplier returns true. For
 * module instances, missing modules are first fetched into the repository until none are absent.
 * Each instance is then walked to collect its main module and adapter per package id. Modules and
 * processes whose stored dependencies are stale are resolved in one downstream call, and the
 * results are written back into the distribution or onto the objects themselves. Instance and
 * process dependencies pass through the distribution's version locks before they are looked up or
 * resolved.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.PsrvSysProps;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.repo.CSUtil;
import com.dorsavia.psrv.repo.ComputedDeps;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.HasComputedDeps;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.repo.fs.FSVersionedModule;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.notif.ActivityManager;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class GradleResolverAdapter {

    private static final Log log = Logging.get(GradleResolverAdapter.class);

    /**
     * Cached downstream manager; it starts offline and is replaced only by downstream() when it no
     * longer matches the skip flag.
     */
    private OnlineDepManager downstream = OnlineDepManager.OFFLINE;

    private final PsrvBoot srv;
    private final FSRepository repo;
    /**
     * Queried on each operation rather than once, so the skip decision can change at run time;
     * downstream() follows such changes.
     */
    private final BooleanSupplier skipGradleOperation;
    private final ModuleResolverImpl moduleResolver;

    public GradleResolverAdapter(PsrvBoot srv, FSRepository repo,
            BooleanSupplier skipGradleOperation,
            ModuleResolverImpl moduleResolver) {
        this.srv = srv;
        this.repo = repo;
        this.skipGradleOperation = skipGradleOperation;
        this.moduleResolver = moduleResolver;
    }

    /**
     * Resolves a plain module collection with no processes and no instance walk, filing every
     * module under the single package key "undefined"; unlike the other overload it does not test
     * the skip flag itself.
     */
    public void ensureProperlyResolved(ActivityManager act, Collection<VersionedModule> modules, Distribution dis) {
        Map<String, Collection<VersionedModule>> map = new HashMap<>();
        map.put("undefined", modules);
        resolve(act, Collections.emptyList(), map, dis);
    }

    /**
     * Synchronized because it reads and replaces the shared cached field. The cached manager is
     * kept when skip is true and it is OFFLINE, or skip is false and it is not OFFLINE; otherwise
     * a new one is built, so switching the flag back to false creates a fresh GradleResolver.
     */
    private synchronized OnlineDepManager downstream() {
        // only re-create the gradle resolver whenever the skip gradle operation
        // has changed:
        if (skipGradleOperation.getAsBoolean() == (downstream == OnlineDepManager.OFFLINE)) {
            return downstream;
        }
        downstream = createGradleResolver();
        return downstream;
    }

    private OnlineDepManager createGradleResolver() {
        if (!skipGradleOperation.getAsBoolean()) {
            // When the gradle root system property is set it is passed as a path; otherwise the
            // resolver receives null.
            String overrideGradleRoot = PsrvSysProps.getGradleRoot();
            return new GradleResolver(srv,
                                      overrideGradleRoot != null ? Paths.get(overrideGradleRoot) : null);
        } else {
            return OnlineDepManager.OFFLINE;
        }
    }

    /**
     * Collects each dependency the repository lacks; the predicate returns false for a missing
     * main dependency, so walkModuleInstance stops there and never looks up that module's adapter.
     */
    private List<Dependency> getMissingModule(Collection<? extends ModuleInstance> ms, Distribution dis) {
        List<Dependency> ret = new ArrayList<>();
        for (ModuleInstance m : ms) {
            walkModuleInstance(m, dis, d -> {
                boolean hasModule = repo.modules().hasModule(d);
                if (!hasModule) {
                    ret.add(d);
                }
                return hasModule;
            });
        }
        return ret;
    }

    /**
     * Feeds the predicate the instance's main dependency, then, only if the predicate returned
     * true and the module is resolved with an adapter, the adapter at the instance's adapter
     * version. Both go through the package's version locks.
     */
    private void walkModuleInstance(ModuleInstance m, Distribution dis, Predicate<Dependency> consumeAndHasModule) {
        Dependency mainDep = null;
        // With a distribution, the main dependency comes from the package's module instance whose
        // name matches this instance's module; the instance's own dependency is the fallback when
        // no name matches or there is no distribution or package id.
        if (dis != null && m.getPackageId() != null) {
            Collection<RepoInstance> moduleInstances = dis.getPackage(m.getPackageId())
                                                          .getModuleInstances(dis);
            Optional<Dependency> first = moduleInstances.stream()
                                                        .map(ModuleInstance0::getModuleDependency)
                                                        .filter(mi -> Objects.equals(mi.getName(),
                                                                                     m.getModuleDependency().getName()))
                                                        .findFirst();
            if (first.isPresent()) {
                mainDep = LockUtil.lockVersions(dis, m.getPackageId(), first.get());
            }
        }
        if (mainDep == null) {
            mainDep = LockUtil.lockVersions(dis, m.getPackageId(), m.getModuleDependency());
        }
        if (!consumeAndHasModule.test(mainDep)) {
            return;
        }
        VersionedModule vm = repo.modules().getModule(mainDep, false);
        // An unresolved module yields no adapter, so only its main dependency is reported.
        Dependency ad = vm.isUnresolved()
                ? null
                : vm.getAdapter();
        if (ad != null) {
            ad = new CfgDependency(ad, m.getAdapterVersion());
            ad = LockUtil.lockVersions(dis, m.getPackageId(), ad);
            consumeAndHasModule.test(ad);
        }
    }

    /**
     * Returns a map keyed by package id, indicating which modules belongs to which package
     */
    private Map<String, Collection<VersionedModule>> getModules(ActivityManager act,
            Collection<? extends ModuleInstance> instances, Distribution dis) {
        // Missing modules are fetched first, with a retry budget of 20, so the getModule lookups
        // below find each dependency in the repository.
        scanAndGetModules(act, instances, dis, Collections.emptyList(), 20);
        Map<String, Collection<VersionedModule>> modulesByPackage = new HashMap<>();
        act.step(0, instances.size(), "Getting module list");
        for (ModuleInstance instance : instances) {
            // The predicate always returns true, so both the main and the adapter module are added
            // under the instance's package id.
            walkModuleInstance(instance, dis, d -> {
                modulesByPackage.computeIfAbsent(instance.getPackageId(), __ -> new ArrayList<>())
                                .add(repo.modules().getModule(d));
                return true;
            });
            act.step(1);
        }
        return modulesByPackage;
    }

    /**
     * Resolves one module on its own, with no process configurations and no distribution, and
     * builds a ResolvedModule from the result list stored under the module's key.
     */
    public ResolvedModule getSingleResolvedModule(ActivityManager act, Dependency module) {
        act.rename("Resolving modules");
        Map<String, List<DependencyResult>> resolveResult = downstream().resolve(act,
                                                                                 Collections.emptyList(),
                                                                                 Collections.singletonList(
                                                                                         DepVersionedModule.from(
                                                                                                 module)),
                                                                                 null);
        List<DependencyResult> deps = resolveResult.get(DepVersionedModule.toKey(module));
        return getResolvedModule(module, deps);
    }

    /**
     * With Gradle skipped the input collection is returned unchanged; otherwise all dependencies
     * are resolved together as one configuration keyed "default" and its result list is returned
     * as dependencies.
     */
    public Collection<Dependency> resolveMultiConf(ActivityManager act, Collection<Dependency> deps) {
        if (skipGradleOperation.getAsBoolean()) {
            return deps;
        }
        String id = "default";
        Map<String, List<DependencyResult>> resultResult = downstream().resolve(act,
                                                                                Collections.singletonList(new DepMultiConf(
                                                                                        id,
                                                                                        deps)),
                                                                                Collections.emptyList(), null);
        return resultResult.get(id).stream().map(DependencyResult::asDependency).collect(Collectors.toList());
    }

    /**
     * The result entry whose shorthand string equals the requested module decides whether it is
     * local and supplies its path in the jar cache; all entries become the module's dependency
     * list.
     */
    private ResolvedModule getResolvedModule(Dependency module, List<DependencyResult> deps) {
        DependencyResult mainModule = findDependency(module, deps);
        return new ResolvedModule(module,
                                  deps.stream().map(DependencyResult::asDependency).collect(Collectors.toList()),
                                  mainModule.isLocal(),
                                  mainModule.getPath(srv.opt.getPsrvJarCache()));
    }

    /**
     * Each pass resolves the currently missing dependencies, extracts them into the repository and
     * recurses to rescan. It fails when the same set is missing on two consecutive scans, or after
     * the pass run with retryLeft 0. Example: started with 20 and an empty previous list, a scan
     * missing {A} resolves A and recurses with {A} and 19; if A is still missing there, it is
     * resolved once more, the sets then match and the exception is thrown.
     */
    private void scanAndGetModules(ActivityManager act, Collection<? extends ModuleInstance> ms, Distribution dis,
            List<Dependency> previousMissingModules, int retryLeft) {
        List<Dependency> missingModule = getMissingModule(ms, dis);
        if (missingModule.isEmpty()) {
            return;
        }
        // Without Gradle, missing modules cannot be fetched, so any missing one is fatal.
        if (skipGradleOperation.getAsBoolean()) {
            throw new IllegalStateException("Modules missing: " + missingModule);
        }
        if (missingModule.isEmpty()) {
            act.step(0, 0, "...");
        } else {
            act.step(0, missingModule.size(), "Resolving " + missingModule.size() + " module(s)");
        }
        Map<String, List<DependencyResult>> resolveResult = downstream().resolve(act,
                                                                                 Collections.emptyList(),
                                                                                 DepVersionedModule.fromDeps(
                                                                                         missingModule),
                                                                                 dis);
        for (Dependency module : missingModule) {
            List<DependencyResult> deps = resolveResult.get(DepVersionedModule.toKey(module));
            srv.modResolver.extractResolvedModule(ActivityManager.DUMMY, getResolvedModule(module, deps));
        }

        if (new HashSet<>(missingModule).equals(new HashSet<>(previousMissingModules)) || retryLeft == 0) {
            throw new IllegalStateException(
                    String.format("Still %s missing dependencies cannot be resolved: %s", missingModule.size(),
                                  missingModule));
        }
        scanAndGetModules(act, ms, dis, missingModule, retryLeft - 1);
    }

    /**
     * Throws instead of returning null, so a module absent from its own resolution result stops
     * getResolvedModule.
     */
    private DependencyResult findDependency(Dependency crit, List<DependencyResult> deps) {
        for (DependencyResult dep : deps) {
            if (dep.asDependency().toShortHandString().equals(crit.toShortHandString())) {
                return dep;
            }
        }
        throw new IllegalStateException("Dependency not found: " + crit);
    }

    public void ensureProperlyResolved(ActivityManager act,
            Collection<Process> processes,
            Collection<? extends ModuleInstance> instances,
            Distribution dis) {
        // Missing modules are scanned for even when Gradle is skipped, where any missing one
        // raises an exception; the stale-dependency pass below runs only with Gradle enabled.
        Map<String, Collection<VersionedModule>> modules = getModules(act, instances, dis);
        if (!skipGradleOperation.getAsBoolean()) {
            resolve(act,
                    processes,
                    modules,
                    dis);
        }
    }

    /**
     * Keeps processes that declare dependencies (taken from the template for clone types) and
     * whose computed dependencies are stale, pairing each with its version-locked dependencies.
     */
    private List<DepMultiConf> filterProcesses(Collection<Process> processes, Distribution dis) {
        ArrayList<DepMultiConf> res = new ArrayList<>();
        for (Process ps : processes) {
            Collection<Dependency> pdeps = getProcessDependencies(ps);
            if (pdeps == null || pdeps.isEmpty()) {
                continue;
            }
            if (shouldRecompute(dis, ps)) {
                pdeps = LockUtil.lockVersions(dis, ps.getPackageId(), pdeps);
                res.add(new DepMultiConf(ps, pdeps));
            }
        }
        return res;
    }

    private Collection<Dependency> getProcessDependencies(Process ps) {
        if (ps.getType().isClone()) {
            ps = CSUtil.getTemplate(srv.getEnvironment(), ps);
        }
        return ps.getDependencies();
    }

    /**
     * Dev modules are resolved on every call; other modules only when shouldRecompute finds their
     * stored dependencies stale.
     */
    private List<DepVersionedModule> filterModules(Map<String, Collection<VersionedModule>> modulesByPackage,
            Distribution dis) {
        ArrayList<DepVersionedModule> res = new ArrayList<>();
        for (String packageId : modulesByPackage.keySet()) {
            Collection<VersionedModule> modules = modulesByPackage.get(packageId);
            for (VersionedModule module : modules) {
                if (module.isDev() || shouldRecompute(dis, module)) {
                    res.add(DepVersionedModule.from(packageId, module));
                }
            }
        }
        return res;
    }

    /**
     * All stale processes and modules go to the downstream manager in a single call; results are
     * matched back by key, and a module or process with no entry keeps its previous computed
     * dependencies.
     */
    private void resolve(ActivityManager act,
            Collection<Process> processes,
            Map<String, Collection<VersionedModule>> modulesByPackage,
            Distribution dis) {
        List<DepMultiConf> processesToRecompute = filterProcesses(processes, dis);
        List<DepVersionedModule> modulesToRecompute = filterModules(modulesByPackage, dis);

        if (processesToRecompute.isEmpty() && modulesToRecompute.isEmpty()) {
            return;
        }
        if (!processesToRecompute.isEmpty()) {
            log.info("Will resolve %d process(es): %s",
                     processesToRecompute.size(),
                     processesToRecompute);
        }
        if (!modulesToRecompute.isEmpty()) {
            log.info("Will resolve %d module(s): %s",
                     modulesToRecompute.size(),
                     modulesToRecompute);
        }
        Map<String, List<DependencyResult>> resolveResult = downstream().resolve(act,
                                                                                 processesToRecompute,
                                                                                 modulesToRecompute,
                                                                                 dis);
        for (Collection<VersionedModule> modules : modulesByPackage.values()) {
            for (VersionedModule module : modules) {
                List<DependencyResult> dependencyResults = resolveResult.get(DepVersionedModule.toKey(module));
                if (dependencyResults == null) {
                    continue;
                }

                // A dev module whose results hold no local entry has its dev flag cleared and
                // saved, so once the flag reads false filterModules re-resolves it only when
                // stale.
                if (module.isDev()) {
                    if (dependencyResults.stream().noneMatch(DependencyResult::isLocal)) {
                        // module is marked as 'dev' but was resolved
                        // remotely: mark it as not dev:
                        log.info("Resetting 'dev' flag in %s", module);
                        S.VersionedModule.DEV.set(module.asConfig(), false);
                        ((FSVersionedModule) module).save();
                    }
                }
                List<Dependency> deps = dependencyResults.stream().map(DependencyResult::asDependency).collect(Collectors.toList());
                // Results are stored in the distribution when there is one and on the module
                // otherwise, mirroring the two branches of shouldRecompute.
                if (dis != null) {
                    dis.setComputedDeps(module, deps);
                } else {
                    module.setComputedDeps(deps);
                }
            }
        }
        for (Process process : processes) {
            if (process.getType() == ProcessType.PLUGIN_CONTAINER) {
                // we do not compute dependencies of "pseudo-process"s:
                continue;
            }
            // A process declaring no dependencies was never sent downstream, so it is given an
            // empty list directly instead of a lookup.
            List<DependencyResult> dependencyResults = getProcessDependencies(process).isEmpty()
                    ? Collections.emptyList()
                    : resolveResult.get(DepMultiConf.toKey(process));
            if (dependencyResults == null) {
                continue;
            }
            List<Dependency> deps = dependencyResults.stream().map(DependencyResult::asDependency).collect(Collectors.toList());
            if (dis != null) {
                dis.setComputedDeps(process, deps);
            } else {
                process.setComputedDeps(deps);
            }
        }
    }

    /**
     * Without a distribution, stale means no computed dependencies or one whose file
     * moduleResolver reports missing. With a distribution, the dependencies stored there are
     * checked, and they are also stale when isCompatible rejects the distribution; only processes
     * and versioned modules are accepted.
     */
    private boolean shouldRecompute(Distribution dis, HasComputedDeps hasComputedDeps) {
        if (dis == null) {
            Collection<Dependency> deps = hasComputedDeps.getComputedDeps();
            return deps == null || moduleResolver.containsMissingFile(deps);
        }
        ComputedDeps comp;
        if (hasComputedDeps instanceof Process) {
            comp = dis.getComputedDeps((Process) hasComputedDeps);
        } else if (hasComputedDeps instanceof VersionedModule) {
            comp = dis.getComputedDeps((VersionedModule) hasComputedDeps);
        } else {
            throw new IllegalStateException("Unsupported component: " + hasComputedDeps);
        }

        return comp == null || !comp.isCompatible(dis) || moduleResolver.containsMissingFile(comp.getDeps());
    }

}
