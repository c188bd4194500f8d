/*
 * Resolves repository modules through a resolver adapter, unpacks their descriptor, schema and
 * files from the module jar into the repository, and tracks whether dependency jars exist in the
 * local jar cache. Scanning asks the Ivy settings for the latest revision and resolves it.
 * extractResolvedModule then writes the module's own resources, pulls schemas and declared
 * resources out of other jars, stores the computed dependencies and registers the module inside
 * gt.commitDir. The ensure methods gather processes and module instances, clear the missing-file
 * cache and hand them to the adapter. Ivy work is bypassed when the skip flag is set or the setup
 * forbids Ivy resolution.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.migration.MigrateModules;
import com.dorsavia.psrv.repo.DistConflictComputer;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.ModuleInfo;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.repo.fs.FSVersionedModule;
import com.dorsavia.psrv.repo.impl.CfgDistribContents;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.ivy.IvyUtil;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.vcs.GitTool;
import com.dorsavia.util.PropertyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Scans for new modules and versions, resolves their dependencies
 * and checks that the dependency files are present.
 */
public class ModuleResolverImpl {
    private final static Log log = Logging.get(ModuleResolverImpl.class);

    private final PsrvBoot boot;
    public  final FSRepository repo;

    /**
     * Receives a method reference to shouldSkipIvyOperations, so later calls to
     * setSkipIvyOperations are seen by the adapter too.
     */
    private final GradleResolverAdapter resolver;
    private boolean skipIvyOperations;

    public ModuleResolverImpl(PsrvBoot boot) {
        this.boot = boot;
        this.repo = boot.getRepository();
        this.resolver = new GradleResolverAdapter(boot, repo, this::shouldSkipIvyOperations, this);
    }

    /**
     * True when either the local flag is set or the setup disallows Ivy resolution; either
     * condition alone is enough to skip.
     */
    boolean shouldSkipIvyOperations()
    {
        return skipIvyOperations || !boot.opt.getSetup().isAllowIvyResolution();
    }

    public void setSkipIvyOperations(boolean skipIvyOperations) {
        this.skipIvyOperations = skipIvyOperations;
    }

    /**
     * Always resolves the given revision, even when it is already in the repository, unlike
     * scanModule(org, name).
     */
    public VersionedModule scanModuleVersion(String org, String name, String rev) {
        ActivityManager act = boot.notif().start("Scanning module %s:%s", org, name).log(log);
        return resolveModule(act, org, name, rev);
    }

    /**
     * True only when a latest revision is known, the repository holds that revision, and its
     * computed dependencies are set; a module present without computed deps still counts as not
     * cached.
     */
    public boolean hasCachedModule(String org, String name)
    {
        String rev = getLatestRevision(org, name);
        if(rev == null || !repo.modules().hasModule(org, name, rev) ||
                repo.modules().getModule(org, name, rev).getComputedDeps() == null)
            return false;
        return true;
    }

    public VersionedModule scanModule(String org, String name) {
        ActivityManager act = boot.notif().start("Scanning module %s:%s", org, name).log(log);
        String rev = getLatestRevision(org, name);
        // Resolves only when a latest revision exists and is absent or lacks computed deps. With
        // no revision at all, or a fully cached one, it reports "No new version found" and returns
        // null.
        if (rev != null && (!repo.modules().hasModule(org, name, rev) ||
                                    repo.modules().getModule(org, name, rev).getComputedDeps() == null)) {
            return resolveModule(act, org, name, rev);
        } else {
            act.success("No new version found", false);
            return null;
        }
    }

    /**
     * Checks only the setup flag, not skipIvyOperations, so setSkipIvyOperations(true) alone does
     * not stop resolution here.
     */
    private VersionedModule resolveModule(ActivityManager act, String org, String name, String rev) {
        if(!boot.opt.getSetup().isAllowIvyResolution())
            throw new IllegalStateException("Module missing: "+org+":"+name+":"+rev);
        return act.run(() -> {
            ResolvedModule resolvedModule = getResolvedModule(act, new CfgDependency(org, name, rev));
            return extractResolvedModule(act, resolvedModule);
        });
    }

    public VersionedModule extractResolvedModule(ActivityManager act, ResolvedModule resolvedModule)
    {
        String org = resolvedModule.module.getOrg();
        String name = resolvedModule.module.getName();
        String rev = resolvedModule.module.getRevision();

        // A resolved jar without any entry ending in module.xml is rejected and yields null
        // instead of an exception.
        File mainJar = resolvedModule.mainJar.toFile();
        if (!containsModuleXml(mainJar)) {
            act.reject("%s:%s:%s is not an actual module", org, name, rev);
            return null;
        }

        File dir = repo.modules().getModulesPath(org, name, rev);
        File commitDir = repo.getModuleDir().toPath().resolve(name).toFile();
        String prefix = resolvedModule.local ? "[DEV] " : "";
        GitTool gt = repo.gt();
        // A DUMMY activity, as used by reconstructCache, gets a GitTool with notifications turned
        // off.
        if(act == ActivityManager.DUMMY)
            gt = gt.disableNotif();
        try {
            FileUtil.mkdirs(dir);
            act.progress("Extracting resources");

            // The module's own jar is unpacked before resources are pulled from other jars.
            extractResources(org, mainJar, dir);
            extractResourceDeps(resolvedModule, org, name, rev);

            act.progress("Extracting dependencies");
            FSVersionedModule res = (FSVersionedModule) repo.modules().getModule(org, name, rev);

            // Locally resolved modules are tagged DEV in their config and saved at once, before
            // dependencies are set.
            if (resolvedModule.local) {
                //store the "dev" flag for locally resolved modules
                S.VersionedModule.DEV.set(res.asConfig(), true);
                res.save();
            }

            List<Dependency> deps = new ArrayList<>(resolvedModule.deps);
            res.setComputedDeps(deps);

            // An already registered module name returns here, before registration and the commit
            // below. The commit is made only the first time a module name is seen.
            if (repo.hasModuleInfo(name))
                return res;

            return gt.commitDir(commitDir, () -> {
                ModuleInfo info = repo.registerModule(org, name);
                // Copies the version's category only when the registered info has none, so an
                // existing category is never overwritten.
                if (info != null && info.getCategory() == null && res.getCategory() != null) {
                    info.updateCategory(res.getCategory());
                    info.save();
                }
                repo.fireUpdate(ModuleInfo.class, info);

                act.success();
                return res;
            }, "%sResolving module %s:%s:%s", prefix, org, name, rev);
        } catch (Exception e) {
            // Checked exceptions from extraction or the commit are rethrown through ExceptUtils
            // rather than being wrapped in a declared exception.
            throw ExceptUtils.rethrow(e);
        }
    }

    public VersionedModule scanModule(Dependency d) {
        return scanModuleVersion(d.getOrg(), d.getName(), d.getRevision());
    }

    /**
     * Scans only when the repository lacks the dependency, otherwise returns the stored module; a
     * null dependency gives null.
     */
    public VersionedModule scanIfNeeded(Dependency dep) {
        if (dep != null) {
            if (!repo.modules().hasModule(dep)) {
                return scanModule(dep);
            } else {
                return repo.modules().getModule(dep);
            }
        }

        return null;
    }

    /**
     * Sorts the caller's list in place with RevisionComparator and keeps its last N entries. With
     * five revisions and N=2 the final two of the sorted order are returned; a list of N or fewer
     * is returned whole.
     */
    public static String[] getLatest(int N, List<String> revs) {
        if(log.isDebugEnabled())
            log.debug("getLatestRevisions(%s, %s)", N, revs);

        Collections.sort(revs, new RevisionComparator());
        if (revs.size() > N) {
            revs = revs.subList(revs.size() - N, revs.size());
        }

        return revs.toArray(new String[0]);
    }

    private String getLatestRevision(String org, String name) {
        String[] arr = getLatest(1, IvyUtil.listRevisions(boot.ivy.getIvySettings(), org, name));
        // An empty revision list gives an empty array, which becomes null.
        return arr.length > 0 ? arr[0] : null;
    }

    public Collection<VersionedModule> scanKnownModules() {
        ArrayList<VersionedModule> res = new ArrayList<>();
        Collection<ModuleInfo> known = repo.getAvailableModules();
        ActivityManager act = boot.notif().start("Scanning %d modules", known.size()).log(log);
        List<ModuleInfo> failed = new ArrayList<>();
        // A failure on any organisation marks the whole module as failed and skips its remaining
        // organisations. Modules already added from earlier organisations stay in the result.
        for (ModuleInfo mod : known) {
            act.progress("Scanning %s", mod);
            try {
                for (String org : mod.getOrgs()) {
                    VersionedModule vm = scanModule(org, mod.getName());
                    if (vm != null)
                        res.add(vm);
                }
            } catch (Exception e) {
                failed.add(mod);
            }
        }

        if (failed.isEmpty()) {
            act.success();
        } else {
            String list = failed.stream().map(Object::toString).collect(Collectors.joining(", "));
            // Pluralises by count: one scanned module gives "1 new module", zero or several give
            // "modules".
            act.reject("Successfully scanned %d new module%s.\nFailed to scan: %s",
                    res.size(), res.size() != 1 ? "s" : "", list);
        }

        return res;
    }

    private boolean containsModuleXml(File jar) {
        // Matches any entry name ending in module.xml at any depth. An unreadable jar returns
        // false and is treated as not being a module.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jar))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.getName().endsWith("module.xml")) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }

        return false;
    }

    private void extractResources(String org, File jar, File destDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jar))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory())
                    continue;

                String name = e.getName();
                String[] path = name.split("/");
                // Only .xml entries and entries under files/ are kept. Other XML is skipped unless
                // it is a module or schema descriptor.
                if (name.endsWith(".xml") || name.startsWith("files/")) {
                    // Descriptors are flattened to the target root: "META-INF/module.xml" lands as
                    // destDir/module.xml. Because the test uses endsWith, "files/x/module.xml" is
                    // flattened too.
                    if (name.endsWith("module.xml") || name.endsWith("schema.xml")) {
                        name = path[path.length - 1];
                        path = new String[] { name };
                    } else if (!name.startsWith("files/")) {
                        continue;
                    }

                    // Non-flattened entries keep their path: "files/a/b.txt" becomes
                    // destDir/files/a/b.txt.
                    Path dest = destDir.toPath();
                    for (int i = 0; i < path.length - 1; i++) {
                        dest = dest.resolve(path[i]);
                    }

                    File file = new File(dest.toFile(), path[path.length - 1]);
                    // Entries whose normalised path leaves destDir, such as "files/../../x", are
                    // logged and skipped.
                    if (!isInsideDir(destDir, file)) {
                        log.warn("Skipping entry %s of %s located outside of %s", e.getName(), jar, destDir);
                        continue;
                    }
                    Files.createEnclosingDir(file);
                    Files.pipe(zip, new FileOutputStream(file));
                    log.info("Extracted %s from %s into %s", e.getName(), jar, file);

                    // Only a name exactly "module.xml" gets the organisation injected. A flattened
                    // "xmodule.xml" matches the endsWith test above but not this one.
                    if (name.equals("module.xml"))
                        MigrateModules.injectOrg(org, file);
                }
            }
        }
    }

    /**
     * Unlike the other ensureProperlyResolved overloads, this one does not check
     * shouldSkipIvyOperations and always calls the adapter.
     */
    public void ensureProperlyResolved(ActivityManager act, com.dorsavia.psrv.repo.Process ps, Collection<EnvInstance> instances, Distribution dis) {
        invalidateCache();
        resolver.ensureProperlyResolved(act, Collections.singletonList(ps), instances, dis);
    }

    public void resolveDistribClone(ActivityManager act, DistribClone dis, boolean resolveVariants)
    {
        ((CfgDistribContents)dis).setEnableCache(true);
        act.progress("Rebuilding variant distributions");
        dis.rebuildVariants();
        act.progress("Resolving...");
        // The clone is a DistribClone, so the resolver-enabling step in ensureProperlyResolved is
        // skipped for the base distribution.
        ensureProperlyResolved(act, dis.getPackages(),
                dis);
        // Conflicts for the base distribution are stored under the empty key, and each variant's
        // under its name.
        dis.setConflicts("", new DistConflictComputer(boot.opt, dis).computeConflicts(act, ""));

        if(resolveVariants)
        {
            for(Variant variant : dis.getVariants())
            {
                // Empty variants are skipped, so no conflicts are computed or stored for them.
                if(variant.isEmpty())
                    continue;
                String v = variant.getName();
                act.rename("Resolving variant " + v);
                act.progress("...");
                Distribution vd = dis.getVariantDistrib(v);
                ((CfgDistribContents)vd).setEnableCache(true);
                ensureProperlyResolved(act, vd.getPackages(),vd);
                dis.setConflicts(v, new DistConflictComputer(boot.opt, vd).computeConflicts(act, v));
            }
        }
        // Conflicts are persisted once, after every variant, and only then is the clone marked
        // resolved. An exception part way through leaves it unresolved.
        dis.persistConflicts();
        dis.setResolved(true);
    }

    /**
     * Value key of organisation, module name and path, used to drop duplicate references within a
     * HashSet. All three fields must be non-null because equals and hashCode dereference them.
     */
    private static class ExternalResource
    {
        private final String org;
        private final String name;
        private final String path;

        ExternalResource(String org, String name, String path)
        {
            this.org = org;
            this.name = name;
            this.path = path;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o)
                return true;
            if(o == null || getClass() != o.getClass())
                return false;

            ExternalResource that = (ExternalResource)o;

            if(!org.equals(that.org))
                return false;
            return name.equals(that.name) && path.equals(that.path);
        }

        @Override
        public int hashCode()
        {
            int result = org.hashCode();
            result = 31 * result + name.hashCode();
            result = 31 * result + path.hashCode();
            return result;
        }
    }

    private void extractResourceDeps(ResolvedModule res, String org, String name, String rev) {
        // External jars are located relative to the PSRV jar cache directory.
        Path base = boot.opt.getPsrvJarCache().toPath();

        FSVersionedModule m = (FSVersionedModule) repo.modules().getModule(org, name, rev);
        for (ExternalResource r: findExternalSchemas(m)) {
            File file = res.getFile(base, r.org, r.name);
            // A referenced module without a file in the resolved set is only logged; extraction
            // carries on with the next reference.
            if (file == null) {
                log.warn("File not found: %s:%s while extracting %s:%s:%s", r.org, r.name, org, name, rev);
                continue;
            }

            try {
                // When the schema is not in its jar, every schema node with that path is removed
                // from the module config and module.xml is rewritten. Later readers then no longer
                // expect it.
                if (!extractResourceFromJarInto(file, r.path, m.getDir())) {
                    log.warn("Resource not found: " + r.path);
                    Config cfg = m.asConfig();
                    cfg.replaceNodes("schema", cfg.getNodes("schema").stream().filter((n) -> !r.path.equals(n.getString("path"))).collect(Collectors.toList()));
                    cfg.saveAsXml(new File(m.getDir(), "module.xml"));
                }
            } catch (IOException e) {
                // I/O errors are logged per resource and do not stop the remaining extractions.
                log.error(e, e);
            }
        }

        for (ExternalResource r: findDeclaredResources(m)) {
            File file = res.getFile(base, r.org, r.name);
            if (file == null) {
                log.warn("File not found: %s:%s while extracting %s:%s:%s", r.org, r.name, org, name, rev);
                continue;
            }
            try {
                // Missing declared resources are only logged, and the module config is left
                // unchanged.
                if (!extractResourceFromJarInto(file, r.path, m.getDir())) {
                    log.warn("Resource not found: " + r.path);
                }
            } catch (IOException e) {
                log.error(e, e);
            }
        }

        // After all external schemas are in place, schema.xml is parsed and sub-schemas are
        // inlined; the file is rewritten only if something was inlined.
        File file = new File(m.getDir(), "schema.xml");
        Config schema = Configs.parseXml(file, false, false);
        if (schema != null) {
            boolean modified = enrichSchema(m, schema);
            if (modified) {
                try {
                    schema.saveAsXml(file);
                } catch (Exception e) {
                    log.error(e, e);
                }
            }
        }
    }

    private Set<ExternalResource> findDeclaredResources(FSVersionedModule m) {
        HashSet<ExternalResource> res = new HashSet<>();
        m.asConfig().streamNodes("resource").forEach((n)-> {
            String module = n.getString("module");
            String path = n.getString("path");
            if (path != null) {
                // A resource without a module attribute comes from the module itself. Otherwise
                // the attribute is read as "org:name".
                String[] arr = (module != null) ? module.split(":") : new String[]{ m.getOrg(), m.getName() };
                res.add(new ExternalResource(
                        arr[0],
                        arr[1],
                        path
                ));
            }
        });
        return res;
    }

    private Set<ExternalResource> findExternalSchemas(FSVersionedModule m) {
        HashSet<ExternalResource> res = new HashSet<>();
        m.asConfig().streamNodes("schema").forEach((n)-> {
            String module = n.getString("module");
            String path = n.getString("path");
            if (path != null) {
                String[] arr = (module != null) ? module.split(":") : new String[]{ m.getOrg(), m.getName() };
                // A bare name such as "common" is taken as belonging to the module's own
                // organisation, giving {m.getOrg(), "common"}.
                if(arr.length == 1)
                    arr = new String[] { m.getOrg(), arr[0] };
                res.add(new ExternalResource(
                        arr[0],
                        arr[1],
                        path
                ));
            }
        });

        // Adds nested node references from the module's raw schema to the explicit schema
        // declarations.
        scanExternalResources(m.getRawSchema(), res);
        return res;
    }

    private void scanExternalResources(Config schema, HashSet<ExternalResource> res) {
        schema.streamNodes("node").forEach((s) -> {
            String path = s.getString("schema");
            String module = s.getString("module");
            // Records a node only when it names both a module and a schema, and descends only into
            // such nodes; a node lacking either is not searched further.
            if (module != null && path != null) {
                String[] arr = module.split(":");
                res.add(new ExternalResource(arr[0], arr[1], path));
                scanExternalResources(s, res);
            }
        });
    }


    //inline the referenced sub-schemas into their nodes
    private boolean enrichSchema(FSVersionedModule m, Config s) {
        // AtomicBoolean gives the lambda a mutable flag; a plain local would have to be
        // effectively final.
        AtomicBoolean modified = new AtomicBoolean();

        s.streamNodes("node").forEach((cfg) -> {
            String path = cfg.getString("schema");
            if (path != null) {
                // The sub-schema is opened through the module. If it cannot be opened the node is
                // left as is, but its children are still searched.
                Config sub = m.open(path);
                if (sub != null) {
                    sub.dumpInto(cfg);
                    modified.set(true);
                }

                // Recursion runs after the sub-schema was dumped into the node, so nodes brought
                // in by inlining are enriched as well.
                if(enrichSchema(m, cfg))
                    modified.set(true);
            }
        });

        return modified.get();
    }

    public static boolean extractResourceFromJarInto(File jar, String resource, File dir) throws IOException {
        boolean found = false;
        // A leading slash is dropped to match zip entry names: "/xsd/a.xsd" becomes "xsd/a.xsd".
        if (resource.startsWith("/"))
            resource = resource.substring(1);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jar))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory())
                    continue;
                // The resource "*" extracts every file entry of the jar. Returns true if at least
                // one entry was written.
                if (e.getName().equals(resource) || "*".equals(resource)) {
                    // Entry paths are kept below dir and converted to the platform separator.
                    File file = new File(dir, e.getName().replace("/", File.separator));
                    if (!isInsideDir(dir, file)) {
                        log.warn("Skipping entry %s of %s located outside of %s", e.getName(), jar, dir);
                        continue;
                    }
                    Files.createEnclosingDir(file);
                    Files.pipe(zip, new FileOutputStream(file));
                    found = true;
                    log.info("Extracted %s from %s", e.getName(), jar);
                }
            }
        }
        return found;
    }

    private static boolean isInsideDir(File dir, File file) {
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        // Compares normalised absolute paths. With dir /m, the entry "../etc/x" resolves to /etc/x
        // and is rejected, and a target equal to dir itself is rejected too.
        return target.startsWith(base) && !target.equals(base);
    }

    public VersionedModule checkModuleExists(Config cfg) {
        CfgDependency dep = new CfgDependency(cfg);

        // A missing revision is filled into the given config with the latest known one; without
        // any revision the call fails.
        if (dep.getRevision() == null) {
            String latest = getLatestRevision(dep.getOrg(), dep.getName());
            if (latest == null)
                throw new RuntimeException("No revision of module" + cfg + " found.");
            cfg.set(S.VersionedModule.REV, latest);
        }

        VersionedModule module = repo.modules().getModule(dep, false);
        // Unresolved modules go through scanModule, which resolves the revision.
        if (module.isUnresolved()) {
            // The revision asked for is resolved, which a setup without Ivy resolution refuses.
            return scanModule(dep);
        }

        return module;
    }

    public Path findJarInLocalIvy(Dependency dep, boolean strict) {
        if (dep.getPath() == null) {
            if (strict) {
                throw new RuntimeException("Path not set in " + dep);
            } else {
                return null;
            }
        }
        // The dependency path is relative to the jar cache: "org/a/b.jar" becomes
        // cache/org\a\b.jar on Windows.
        return boot.opt.getPsrvJarCache().toPath().resolve(dep.getPath().replace("/", File.separator));
    }

    boolean containsMissingFile(Collection<Dependency> deps) {
        return !getMissingDeps(deps).isEmpty();
    }

    /**
     * Maps a dependency's shorthand string to whether its jar file was missing when last checked.
     * Entries stay until invalidateCache, so a file added to disk later is seen only after
     * clearing.
     */
    private final Hashtable<String, Boolean> missingDepFileCache = new Hashtable<>(1000);

    public void invalidateCache()
    {
        missingDepFileCache.clear();
    }

    public Collection<Dependency> getMissingDeps(Collection<Dependency> deps) {
        ArrayList<Dependency> res = new ArrayList<>();
        for(Dependency dep : deps)
        {
            String shortHandString = dep.toShortHandString();
            // Each shorthand is checked on disk at most once per cache lifetime, and duplicates in
            // deps share that result. Missing dependencies keep their input order.
            Boolean isMissing = missingDepFileCache.get(shortHandString);
            if(isMissing == null) {
                isMissing = isDepMissing(dep);
                missingDepFileCache.put(shortHandString, isMissing);
            }
            if(isMissing)
                res.add(dep);
        }
        return res;
    }

    private Boolean isDepMissing(Dependency dep)
    {
        Path path = findJarInLocalIvy(dep, false);
        if (path == null) {
            log.info("No path found in dependency: %s", dep);
            // A dependency without a path counts as missing.
            return true;
        } else if (!path.toFile().exists()) {
            // Paths under "ext/" are expected to come from an extension, so their absence is
            // logged as an error.
            if(dep.getPath() != null && dep.getPath().startsWith("ext/"))
            {
                log.error("File provided by extension referenced by %s is missing: %s",
                            dep, path);
            }
            // When Ivy work is skipped nothing will fetch the file later, so its absence is warned
            // about here.
            if(shouldSkipIvyOperations()) {
                log.warn("File %s referenced in %s does not exist", path, dep);
            }
            return true;
        }
        return false;
    }

    public void ensureNoMissingDeps(ActivityManager act, HashSet<Dependency> res)
    {
        // Clears the cache first so file existence is checked on disk again.
        invalidateCache();
        Collection<Dependency> missingDeps = getMissingDeps(res);
        if(!missingDeps.isEmpty())
        {
            findMissingDeps(act, missingDeps);
        }
    }

    private void findMissingDeps(ActivityManager act,
                                 Collection<Dependency> missingDeps)
    {
        act.warn("Found %d missing dependencies: %s", missingDeps.size(), truncate(missingDeps, 256));
        act.rename("Resolving missing dependencies");
        // The exception lists the originally missing set, not the dependencies the adapter
        // returned.
        Collection<Dependency> res = resolver.resolveMultiConf(act, missingDeps);
        if(containsMissingFile(res))
            throw new IllegalStateException("Could not resolve some dependencies: "+missingDeps);
    }

    private String truncate(Object obj, int maxLength)
    {
        String s = obj.toString();
        // Longer strings are cut to maxLength and marked: 300 characters become the first 256 plus
        // "...", 259 in all.
        if(s.length() > maxLength)
            return s.substring(0, maxLength) + "...";
        return s;
    }

    public void ensureVersionedModuleProperlyResolved(ActivityManager act, Collection<VersionedModule> mods, Distribution dis)
    {
        if(shouldSkipIvyOperations())
            return;
        invalidateCache();
        resolver.ensureProperlyResolved(act, mods, dis);
    }

    public void ensureProperlyResolved(ActivityManager act, com.dorsavia.psrv.repo.Process ps)
    {
        if(shouldSkipIvyOperations())
            return;
        invalidateCache();
        resolver.ensureProperlyResolved(act, Collections.singletonList(ps), Collections.emptyList(), null);
    }

    /**
     * Like the process-and-instance overload near the top, this does not check
     * shouldSkipIvyOperations.
     */
    public void ensureModulesProperlyResolved(ActivityManager act, Collection<ModuleInstance> instances, Distribution dis) {
        log.info("Resolving %d instances with dis=%s", instances.size(), dis);
        invalidateCache();
        resolver.ensureProperlyResolved(act, Collections.emptyList(), instances, dis);
    }

    /**
     * Boolean system property, true by default, that controls whether resolvers named by a
     * distribution are switched on.
     */
    private static final PropertyInfo REUSE_RESOLVERS =
        PropertyInfo.PIB.bool("psrv.reuseResolversFromDistribution").def("true");

    public void ensureProperlyResolved(ActivityManager act, Collection<VersionedPackage> packages, Distribution dis) {
        if(shouldSkipIvyOperations())
            return;

        // Skipped for distribution clones. Resolvers enabled here are not turned off again by this
        // method, so the change stays in boot.opt after the call.
        if(dis != null && !(dis instanceof DistribClone) && REUSE_RESOLVERS.getBoolean()) {
            if (log.isDebugEnabled()) {
                log.debug("Resolvers in distribution %s : %s", dis, dis.getResolverIds());
                log.debug("Currently disabled resolvers: %s / (deprecated) %s",
                        boot.opt.getDisabledResolverIds(), boot.opt.getDisabledResolverNames());
                log.debug("PSRV home is %s", boot.opt.getHome());
            }
            for (String id : dis.getResolverIds()) {
                if (!boot.opt.isResolverEnabled(id)) {
                    log.info("Enabling resolver %s", id);
                    boot.opt.enableResolver(id);
                } else {
                    if (log.isDebugEnabled())
                        log.debug("Resolver %s is already enabled", id);
                }
            }
        }

        List<com.dorsavia.psrv.repo.Process> processes = new ArrayList<>();
        List<ModuleInstance> instances = new ArrayList<>();
        // Progress counts one step per package. step(0, 0, ...) afterwards resets the counter
        // before the adapter runs.
        act.step(0, packages.size(), "Collecting package contents");
        for (VersionedPackage pkg : packages) {
            processes.addAll(pkg.getProcesses());
            // Module instances are taken as seen from the given distribution, which may be null.
            instances.addAll(pkg.getModuleInstances(dis));
            act.step(1);
        }
        act.step(0,0, "...");
        invalidateCache();
        resolver.ensureProperlyResolved(act, processes, instances, dis);
    }

    public void ensureProperlyResolved(ActivityManager act, VersionedPackage pkg, Distribution dis) {
        ensureProperlyResolved(act, Collections.singleton(pkg), dis);
    }

    private ResolvedModule getResolvedModule(ActivityManager act, CfgDependency dep) {
        return resolver.getSingleResolvedModule(act, dep);
    }

    public void reconstructCache(Distribution dis) {
        // Does nothing without a distribution or when Ivy work is skipped.
        if(dis == null || shouldSkipIvyOperations())
            return;

        List<VersionedPackage> pkgs = new ArrayList<>();
        for(RepoPackage repoPackage : repo.getPackages()) {
            PackageRule rule = dis.getPackageRule(repoPackage.getId());
            // Only packages with a rule in the distribution are resolved, at the version the rule
            // names.
            if (rule != null) {
                VersionedPackage vp = repoPackage.getVersion(rule.getVersion());
                pkgs.add(vp);
            } else {
                log.info("Ignoring package %s not in distribution", repoPackage.getId());
            }
        }
        try {
            // Runs with the DUMMY activity. Failures are logged and not thrown, so a failed
            // rebuild leaves the caller to continue.
            ensureProperlyResolved(ActivityManager.DUMMY, pkgs, dis);
        } catch (Exception e) {
            log.error(e, "Reconstruct cache failed");
        }
    }
}
