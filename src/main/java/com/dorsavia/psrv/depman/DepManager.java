/*
 * Builds the dependency sets of a process, for its main classpath and for its modules' extra
 * configurations. Computed dependencies are read from the distribution when there is one, or else
 * from the modules and the process themselves. The versions are then locked to the distribution,
 * duplicate revisions of the same artifact are reduced to the newest, and the module resolver is
 * asked to supply anything still missing. Other methods turn a dependency set into a classpath
 * string, report missing dependencies, swap modules for their locked versions, scan modules after
 * an install, and feed ivy descriptor files to a consumer.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.fmk2.util.ThrowingBiConsumer;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.repo.CSUtil;
import com.dorsavia.psrv.repo.ComputedDeps;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.fs.DistribUtil;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DepManager {

    private final static Log log = Logging.get(DepManager.class);

    private final ProcessServer srv;
    private final FSRepository repo;

    public DepManager(ProcessServer srv) {
        this.srv = srv;
        this.repo = srv.getRepository();
    }

    public void setSkipIvyOperations(boolean skipIvyOperations) {
        this.srv.modResolver.setSkipIvyOperations(skipIvyOperations);
    }

    /**
     * A process pinned to a distribution version uses that version of the environment's
     * distribution, and its module instances are filtered to it. Otherwise the installed
     * distribution is used, and with none installed dis stays null, so computed dependencies come
     * from the modules and the process directly.
     */
    public Collection<Dependency> getRuntimeDependencies(Process ps, Collection<EnvInstance> moduleInstances,
                                                         ActivityManager act) {
        Distribution dist = null;
        if (ps.getDistributionVersion() != null) {
            dist = srv.getRepository().getDistribution(srv.getEnvironment().getDistribution().getDistributionId(), ps.getDistributionVersion());
            moduleInstances = DistribUtil.filterModuleInstances(moduleInstances, dist);
        } else {
            InstalledDistrib installed = srv.getEnvironment().getInstalledDistrib();
            if (installed != null) {
                dist = installed.getDistribution();
            }
        }
        return computeClassPath(ps, moduleInstances, act, dist);
    }

    public Collection<Dependency> getExtraConfDependencies(Process ps, ActivityManager act) {
        InstalledDistrib installed = srv.getEnvironment().getInstalledDistrib();
        Distribution dis = installed != null ? installed.getDistribution() : null;
        Collection<Dependency> deps = reduceAndResolveDeps(ps, act, aggregateExtraConfComputedDeps(ps, dis), dis, true);
        if (log.isDebugEnabled()) {
            log.debug(StringUtils.join("\n", deps));
        }
        return deps;
    }

    private Collection<Dependency> computeClassPath(Process ps, Collection<EnvInstance> moduleInstances, ActivityManager act, Distribution dis) {
        // The distribution id and version are concatenated into the format text, and only the %s
        // is filled with the process by progress().
        String msg = dis != null ? "Computing classpath of process %s " +
                "for distribution " + dis.getDistributionId() + "-" + dis.getVersion() :
                "Computing classpath of process %s " +
                        "(no distribution is installed)";
        act.progress(msg, ps);
        // Resolution of the module instances is requested before their computed dependencies are
        // aggregated and reduced.
        srv.modResolver.ensureProperlyResolved(act, ps, moduleInstances, dis);
        Collection<Dependency> deps = reduceAndResolveDeps(ps, act, aggregateComputedDeps(ps, moduleInstances, dis), dis, true);
        if (log.isDebugEnabled()) {
            log.debug(StringUtils.join("\n", deps));
        }
        return deps;
    }

    /**
     * Collapses dependencies that differ only by revision. The key is the path with every
     * occurrence of the revision text removed, so revision 1.2 with path org/foo/1.2/foo-1.2.jar
     * gives key org/foo//foo-.jar, which is also the key for 1.3 with org/foo/1.3/foo-1.3.jar.
     * Dependencies without a path are logged and dropped.
     */
    public static Collection<Dependency> keepLatestVersions(Collection<Dependency> deps) {
        HashMap<String, Dependency> cache = new HashMap<>();
        for (Dependency dep : deps) {
            String path = dep.getPath();
            if (path != null) {
                String key = path.replaceAll(Pattern.quote(dep.getRevision()), "");
                cache.merge(key, dep, DepManager::keepNewer);
            } else {
                log.warn("No path in " + dep);
            }
        }
        return cache.values();
    }

    /**
     * On a tie (compareTo returns 0) the entry already in the map is kept.
     */
    private static Dependency keepNewer(Dependency old, Dependency dep) {
        boolean newer = old.compareTo(dep) < 0;
        return newer ? dep : old;
    }

    /**
     * Dependencies whose jar is not found in the local ivy cache are logged and left out, so the
     * classpath can be shorter than deps.
     */
    public String toClassPath(Collection<Dependency> deps) {
        ArrayList<Path> jars = new ArrayList<>();
        for (Dependency dep : deps) {
            Path jar = srv.modResolver.findJarInLocalIvy(dep, false);
            if (jar != null) {
                jars.add(jar);
            } else {
                log.error("Did not find %s in ivy cache", dep);
            }
        }
        // Joined with the platform path separator, ':' on Unix and ';' on Windows.
        return jars.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator));
    }

    /**
     * A container process gets the "default" configuration of each module instance and of its
     * adapter, both locked to the distribution, plus the matching external dependencies. The
     * HashSet removes entries that several modules share.
     */
    private Collection<Dependency> aggregateComputedDeps(Process ps, Collection<EnvInstance> moduleInstances, Distribution dis) {
        HashSet<Dependency> deps = new HashSet<>();
        if (ps.getType().isContainer()) {
            for (EnvInstance c : moduleInstances) {
                String packageId = c.getPackageId();
                VersionedModule mod = repo.modules()
                        .getModule(LockUtil.lockVersions(dis,packageId,c.getModuleDependency()));
                deps.addAll(getComputedDeps(mod, "default", dis));
                Dependency adapter = LockUtil.lockVersions(dis,packageId,  c.getAdapterDependency());
                if(adapter!=null) {
                    deps.addAll(getComputedDeps(repo.modules().getModule(adapter), "default", dis));
                }
            }
            addExtDeps(moduleInstances,Collections.singleton("default"), deps);
        }
        // A clone other than SUPER_PROCESS is swapped for its template, so the template's
        // dependencies are the ones used.
        if (ps.getType().isClone() && ps.getType() != ProcessType.SUPER_PROCESS) {
            ps = CSUtil.getTemplate(srv.getEnvironment(), ps);
        }
        Collection<Dependency> psDeps = getComputedDeps(ps, dis);
        // Null means no computed dependencies were found; the declared dependencies are then used
        // as-is, unlocked by the distribution until reduceAndResolveDeps runs.
        if (psDeps != null) {
            deps.addAll(psDeps);
        } else if (!ps.getDependencies().isEmpty()) {
            log.warn("Process %s has dependencies (%s) but no 'computedDeps'", ps, ps.getDependencies());
            deps.addAll(ps.getDependencies());
        }
        return deps;
    }



    /**
     * Only container processes contribute. Every extra configuration of each module is collected,
     * both for that module and for its adapter. The union of those configuration names then
     * selects the external dependencies.
     */
    private Collection<Dependency> aggregateExtraConfComputedDeps(Process ps, Distribution dis) {
        HashSet<Dependency> deps = new HashSet<>();
        if (ps.getType().isContainer()) {
            HashSet<String> extraConfs = new HashSet<>();
            Collection<EnvInstance> moduleInstances = srv.getEnvironment().getModuleInstances(ps.getId(), true, false);
            for (ModuleInstance c : moduleInstances) {
                VersionedModule mod = repo.modules().getModule(LockUtil.lockVersions(dis,c.getPackageId(),c.getModuleDependency()));
                extraConfs.addAll(mod.getExtraConfs());
                for (String conf : mod.getExtraConfs()) {
                    deps.addAll(getComputedDeps(mod, conf, dis));
                    // The adapter lock does not depend on conf, so each pass of this loop computes
                    // the same result.
                    Dependency adapter = LockUtil.lockVersions(dis,c.getPackageId(),c.getAdapterDependency());
                    if (adapter!=null) {
                        deps.addAll(getComputedDeps(repo.modules().getModule(adapter), conf, dis));
                    }
                }
            }
            addExtDeps(moduleInstances, extraConfs, deps);
        }
        return deps;
    }

    /**
     * Adds only those dependencies of the external modules whose conf is in confs, after passing
     * each through fixPath.
     */
    private void addExtDeps(Collection<EnvInstance> instances, Collection<String> confs, Set<Dependency> deps) {
        Environment env = srv.getEnvironment();
        Path jarsDir = srv.opt.getPsrvJarCache().toPath();
        Path extJars = srv.opt.getExtJars(env.getName());
        ExtensionManager extensionManager = env.getExtensionManager();
        for (VersionedModule externalDep : extensionManager.getExternalDeps(instances)) {
            Collection<Dependency> computedDeps = externalDep.getComputedDeps();
            for (Dependency dep : computedDeps) {
                if(confs.contains(dep.getConf())) {
                    deps.add(fixPath(dep, jarsDir, extJars));
                }
            }
        }
    }

    /**
     * The jar cache takes precedence. Only when the file exists under the extension jars and not
     * in the cache is a copy returned, with its path rewritten relative to the cache. For example,
     * jarsDir /c/jars, extJars /c/ext/env and path a/b.jar give ../ext/env/a/b.jar.
     */
    private Dependency fixPath(Dependency dep, Path jarsDir, Path extJars) {
        Path fromExt = extJars.resolve(dep.getPath());
        Path fromJars = jarsDir.resolve(dep.getPath());
        if (Files.isRegularFile(fromExt) && !Files.isRegularFile(fromJars)) {
            CfgDependency newDep = new CfgDependency(dep.asConfig());
            newDep.setPath(jarsDir.relativize(fromExt).toString());
            return newDep;
        }
        return dep;
    }


    /**
     * Returns an empty set when nothing was computed; otherwise returns a new list holding only
     * the entries whose conf equals conf exactly.
     */
    public static Collection<Dependency> getComputedDeps(VersionedModule mod, String conf, Distribution dis) {
        Collection<Dependency> computedDeps = getComputedDeps(mod, dis);
        if (computedDeps == null) {
            return Collections.emptySet();
        }
        return computedDeps.stream().filter(d -> d.getConf().equals(conf)).collect(Collectors.toList());
    }

    public static Collection<Dependency> getComputedDeps(VersionedModule mod, Distribution dis) {
        if (dis == null) {
            return mod.getComputedDeps();
        }
        // When a distribution is given, only its record is used and the module's own computed
        // dependencies are ignored. A missing record yields an empty list.
        ComputedDeps deps = dis.getComputedDeps(mod);
        return deps == null ? Collections.emptyList() : deps.getDeps();
    }


    /**
     * Unlike the module variant, this one returns null when the distribution has no record, and
     * aggregateComputedDeps depends on that null to fall back to declared dependencies.
     */
    public static Collection<Dependency> getComputedDeps(Process ps, Distribution dis) {
        if (dis == null) {
            return ps.getComputedDeps();
        }
        ComputedDeps deps = dis.getComputedDeps(ps);
        return deps == null ? null : deps.getDeps();
    }

    /**
     * Locks versions using the process's package id, optionally keeps only the newest revision per
     * artifact, and then has the resolver make sure every remaining dependency is available. The
     * first HashSet only removes duplicates from the locked collection before keepLatestVersions
     * runs.
     */
    public Collection<Dependency> reduceAndResolveDeps(Process ps, ActivityManager act, Collection<Dependency> deps, Distribution dis, boolean keepOnlyLatest) {
        HashSet<Dependency> res = new HashSet<>(deps.size());
        Collection<Dependency> overridden = LockUtil.lockVersions(dis,ps.getPackageId(), deps);
        res.addAll(overridden);
        res = new HashSet<>(keepOnlyLatest ? keepLatestVersions(res) : res);
        srv.modResolver.ensureNoMissingDeps(act, res);
        return res;
    }

    /**
     * Same reduction as reduceAndResolveDeps but with no package id for the lock. Paths are then
     * rewritten through fixPath so that jars found only under the extension directory point there.
     */
    public Collection<Dependency> findMissingDeps(Collection<Dependency> deps, Distribution dis, boolean keepOnlyLatest) {
        Environment env = srv.getEnvironment();
        Path jarsDir = srv.opt.getPsrvJarCache().toPath();
        Path extJars = srv.opt.getExtJars(env.getName());
        HashSet<Dependency> res = new HashSet<>(deps.size());
        Collection<Dependency> overridden = LockUtil.lockVersions(dis,null, deps);
        res.addAll(overridden);
        res = new HashSet<>(keepOnlyLatest ? keepLatestVersions(res) : res);
        List<Dependency> fixedDeps = res.stream().map(d -> fixPath(d, jarsDir, extJars)).collect(Collectors.toList());
        // The resolver cache is invalidated just before the missing-dependency lookup.
        srv.modResolver.invalidateCache();
        return srv.modResolver.getMissingDeps(fixedDeps);
    }

    /**
     * Each module whose locked revision differs from its own version is replaced by the module the
     * resolver returns for the locked dependency. For example, module 1.0 locked to 1.2 is
     * replaced by the 1.2 module, and an unchanged module is kept.
     */
    public Set<VersionedModule> applyVersionLockToModules(Distribution dis, Collection<VersionedModule> mods) {
        HashSet<VersionedModule> res = new HashSet<>(mods.size());
        for (VersionedModule mod : mods) {
            Dependency dep = LockUtil.lockVersions(dis, null, mod.asDependency());
            if (!dep.getRevision().equals(mod.getVersion())) {
                if (log.isDebugEnabled()) {
                    log.debug("Overriding module %s from %s to %s", mod, mod.getVersion(), dep.getRevision());
                }
                res.add(srv.modResolver.scanIfNeeded(dep));
            } else {
                res.add(mod);
            }
        }
        return res;
    }
    
    /**
     * Every module instance whose locked dependency is absent from the repository is scanned, and
     * its directory is staged in one git transaction. The commit runs once at the end, including
     * when nothing was staged.
     */
    public void postInstallResolve(Distribution dis) {
        GitTransaction trx = repo.transaction();
        for (ModuleInstance instance : srv.getEnvironment().getModuleInstances()) {
            Dependency dep = LockUtil.lockVersions(dis, instance);
            if (dep != null && !repo.modules().hasModule(dep)) {
                VersionedModule vm = srv.modResolver.scanIfNeeded(dep);
                trx.addDir(vm.getDir());
            }
        }
        trx.commit("Scanning missing modules");
    }

    public void addDependencyDescriptor(Dependency dep, ThrowingBiConsumer<String, Path> adder) {
        // Zip entry names are made relative to the grandparent of the ivy resolved path. With
        // resolved path /x/ivy/resolved, the file /x/ivy/resolved/org/n/1.0/ivy.xml becomes
        // ivy/resolved/org/n/1.0/ivy.xml.
        Path zipBase = srv.ivy.getIvyResolvedPath().getParent().getParent();
        Path descriptorBase = srv.ivy.getIvyResolvedPath().resolve(dep.getOrg()).resolve(dep.getName()).resolve(dep.getRevision());
        // If there is no descriptor directory for org/name/revision, nothing is added.
        if (Files.isDirectory(descriptorBase)) {
            try {
                Files.walkFileTree(descriptorBase, new FileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Path relPath = zipBase.relativize(file);
                        // Separators are converted to '/' because zip entry names use forward
                        // slashes on every platform.
                        adder.accept(relPath.toString().replace(File.separator, "/"), file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                // An IOException from the walk is logged rather than thrown, so some descriptors
                // may already have been passed to adder.
                log.error("Cannot add descriptors for dependency " + dep, e);
            }
        }
    }
}
