/*
 * Keeps a repository of packages, distributions, service packs, module info, Ivy resolvers, JVM
 * settings and customers in subdirectories of one root directory that is also a Git working copy.
 * The constructor checks the root and the repo-info.xml version, then builds one store per
 * subdirectory. init must follow at once to attach the server and module cache, pull from Git and
 * run migrations. checkGit can run again later to pull or rebuild a lazy mirror, and it swaps the
 * customer manager delegate each time. Publishing checks release rules, records changed
 * directories in a GitTransaction and fires update events through the shared events object.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.fmk2.util.evt.FireListEventsImpl;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvSysProps;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.migration.MigrationRepo;
import com.dorsavia.psrv.repo.CustomerManager;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.repo.IvyResolverManager;
import com.dorsavia.psrv.repo.JVMSettingsManager;
import com.dorsavia.psrv.repo.ModuleCache;
import com.dorsavia.psrv.repo.ModuleInfo;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.repo.impl.SwitchableCustomerManager;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.vcs.GitTool;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.psrv.util.vcs.GitUtil;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.appctx.AppContext;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Implementation of a {@link Repository}
 * Content is stored in a directory.
 **/
public class FSRepository implements Repository, Disposeable {
    /**
     * Highest repository format this code reads: the constructor rejects a repo-info.xml version
     * above it, and upgradeToLatestVersion raises lower versions to it.
     */
    public static final int REPO_VERSION = 4;
    private static final Log log = Logging.get(FSRepository.class);
    private final AppContext appContext;
    private final FSModuleRepository moduleInfo;
    public final FS fs;
    /**
     * Git working copy at root; gt(), transaction() and dispose all go through it.
     */
    private final GitRepoClone project;
    /**
     * Null until init or setModuleCache supplies it; setModuleCache keeps it in step with
     * moduleInfo.
     */
    private ModuleCache moduleCache;
    private final FSCollectionIfc<RepoPackage> packages;
    private final FSCollectionIfc<DistributionInfo> distribs;
    private final FSCollectionIfc<ServicePackInfo> servicePacks;
    private final FSJVMSettingsManager jvmSettings;
    /**
     * Stable wrapper handed out by getCustomerManager; checkGit replaces only its delegate, which
     * may be null.
     */
    private final SwitchableCustomerManager customers;
    private final File root;
    public final CSOptions opt;
    /**
     * Passed to initGitEnv on every checkGit; a lazy mirror is always built with false.
     */
    private final boolean commitChanges;
    /**
     * The lambda maps a type to its current collection for the event helper: only
     * RepoPackage.class gets one, via getPackages, and any other type gets null.
     */
    private final FireListEventsImpl events = new FireListEventsImpl(this,
            type -> {
                if (type == RepoPackage.class) {
                    return getPackages();
                }
                return null;
            });
    private final FSIvyResolverManager ivyResolvers;
    private ProcessServer srv;
    /**
     * Repository built from the remote URL when lazy mirroring is on; it is rebuilt on each
     * checkGit and disposed together with this one.
     */
    private FSRepository mirrored;
    private File computedDepsCache;
    private Environment env;

    /**
     * The Git clone object is created first. After that, a root that exists but is not a directory
     * is rejected, while a root that does not exist yet passes.
     */
    public FSRepository(CSOptions opt, File root, boolean commitChanges) {
        log.info("Initialize repository %s", root);
        appContext = opt.getAppContext();
        fs = opt.fs;
        this.opt = opt;
        project = new GitRepoClone(root, Settings.READ_ONLY_REPO.getBool(opt.getConfig()),
                opt.getPrivateKeyPath());
        this.commitChanges = commitChanges;
        if (root.exists() && !root.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: " + root.getAbsolutePath());
        }
        this.root = root;
        // The version is read from repo-info.xml through getInfo; for example, a stored version of
        // 5 fails here because REPO_VERSION is 4.
        if (getVersion() > REPO_VERSION) {
            throw new IllegalStateException("Need a more recent PSRV to read repository. Repo version is " + getVersion() + ", this PSRV supports only version " + REPO_VERSION);
        }
        // moduleCache is still null at this point; init hands over the real cache through
        // setModuleCache.
        this.moduleInfo = new FSModuleRepository(this.moduleCache, new File(root, "module-info").toPath());
        ivyResolvers = new FSIvyResolverManager(opt, new File(root, "ivy-resolvers").toPath(), events, fs);
        jvmSettings = new FSJVMSettingsManager(new File(root, "jvm-settings"), this);
        packages = fs.packages(new File(root, "packages"), this);
        distribs = fs.distribs(new File(root, "distribs"), this);
        servicePacks = fs.servicePacks(new File(root, "servicePacks"), this);
        customers = new SwitchableCustomerManager(root);
    }

    /**
     * MUST be invoked immediately after construction
     */
    public void init(ProcessServer srv) throws Exception {
        // srv must be set before checkGit, because checkGit passes it to createCustomerManager and
        // uses it for the reload event; a null srv leaves the module cache null and builds no
        // customer manager.
        this.srv = srv;
        if (srv != null) {
            project.setActivityNotifier(srv.notif);
        }
        moduleCache = (srv == null) ? null : srv.getModuleCache();
        moduleInfo.setModuleCache(moduleCache);
        // Pulls or mirrors, disables newly added default-disabled resolvers and installs the
        // customer delegate, without publishing a reload event.
        checkGit(false);
        // Migrations run only when the options allow them, and only after the pull.
        if (opt.allowMigrations()) {
            new MigrationRepo(opt, this).migrate();
        }
    }

    private CustomerManager createCustomerManager(ProcessServer srv) {
        String repoUri = opt.getRemoteRepository();
        boolean defaultCustomerDir = !CSOptions.CUSTOMER_ENV_DIR.isSet(opt.getConfig());
        boolean usingHttp = repoUri != null && repoUri.startsWith("http");
        boolean ignoreCustomers = usingHttp && defaultCustomerDir;

        // Setting a system property will override the default behaviour
        Boolean propValue = PsrvSysProps.isIgnoreCustomers();
        // A set system property wins in both directions, forcing customers on or off.
        if (propValue != null) {
            ignoreCustomers = propValue;
        }

        // Without a server no customer manager is built, even when customers are not ignored.
        if (srv != null && !ignoreCustomers) {
            return new FSCustomerManager(fs, new File(root, "customers"), opt, this, srv);
        }

        return null;
    }

    /**
     * Service packs are keyed by their version string.
     */
    public boolean containsServicePack(String version) {
        return servicePacks.hasItem(version);
    }

    public void addServicePackInfo(ServicePackInfo info) {
        String id = info.getVersion();

        // The first time a version is seen its info is added; after that, the stored entry for
        // that version is overwritten.
        if (!servicePacks.hasItem(id)) {
            servicePacks.add(id, info);
        } else {
            servicePacks.update(id, info);

        }

    }

    /**
     * Checks GIT repository and pulls updates
     */
    @Override
    public synchronized void checkGit(boolean fireReloadEvent) throws Exception {
        // This is the bound state before initGitEnv and the pull. It is compared below so that a
        // reload is published only on the change from unbound to bound.
        boolean wasBound = project.isBound();

        // remember the resolvers known before the pull, to detect newly added ones
        Map<String, IvyResolver> before = ivyResolvers.getIvyResolverMapById();

        project.initGitEnv(commitChanges);

        // With lazy mirroring, the remote URL is mirrored into a separate FSRepository instead of
        // being pulled into this working copy.
        if (Settings.ENABLE_LAZY_MIRROR.get(opt.getConfig())) {
            initLazyMirror();
        } else {
            project.checkPullFromRemoteRepo(opt.getRemoteRepository(), opt.getRemoteRepoBranch());
        }

        // Must follow the pull, since the resolvers the pull adds are what gets compared against
        // the snapshot.
        checkDisableResolvers(before);

        // Recomputed on every call, so a changed remote URI, setting or system property takes
        // effect here.
        customers.setDelegate(createCustomerManager(srv));

        // A reload is published only when requested, when root is now a bound Git directory, when
        // it was not bound before and when a server exists.
        if (fireReloadEvent && GitUtil.isBound(root)) {
            if (!wasBound && srv != null) {
                srv.getEventServer().publishReload();
            }
        }
    }

    @Override
    public File getModuleDir() {
        return moduleInfo.getDir();
    }

    /**
     * Example: before holds ids a and b, and the pull adds c, which is disabled by default, so
     * only c is disabled in the options; resolvers already known keep their state.
     */
    private void checkDisableResolvers(Map<String, IvyResolver> before) {
        // Resolvers that appeared since the given snapshot and are disabled by default
        // get added to the disabled resolvers of the options.
        if (log.isDebugEnabled()) {
            log.debug("Resolvers known before git pull: %s", before);
        }
        for (IvyResolver r : ivyResolvers.getIvyResolvers()) {
            if (!before.containsKey(r.getId()) && r.isDisabledByDefault()) {
                log.info("Disabling resolver %s (%s)", r.getName(), r.getId());
                opt.disableResolver(r.getId());
            }
        }
    }

    /**
     * Treat opt.remoteRepository as URL of a repository to mirror locally.
     * (Expected to be a file:///-Url.)
     */
    private void initLazyMirror() throws Exception {
        String file = new URL(opt.getRemoteRepository()).getFile();
        // The previous mirror is disposed first, so only one mirror exists at a time.
        if (mirrored != null) {
            mirrored.dispose();
            mirrored = null;
        }
        // The mirror gets fresh options holding only the home setting, and it never commits
        // changes.
        mirrored = new FSRepository(new CSOptions(appContext, Configs.create(Settings.HOME, opt.getHome())), new File(file), false);
        mirrored.opt.fs.setRepo(mirrored);
        // init gives the mirror the server's module cache; the next line replaces it with this
        // repository's cache.
        mirrored.init(srv);
        mirrored.setModuleCache(moduleCache); // force cache from this one
    }

    @Override
    public Collection<RepoPackage> getPackages() {
        return packages.getAll();
    }

    @Override
    public RepoPackage getPackage(String packageId, boolean strict) {
        return packages.get(packageId, strict);
    }

    @Override
    public RepoPackage addOrUpdatePackage(String id, String name, String category) {
        // Runs before the config is touched, so the read-only check comes before any change.
        project.gt().checkReadOnly();
        // An existing package starts from its stored config and a new one from an empty config;
        // name and category are then filled in.
        Config cfg = packages.hasItem(id) ? packages.getConfig(id) : Configs.create();
        Configs.fill(cfg, S.RepoPackage.NAME, name, S.RepoPackage.CATEGORY, category);
        return packages.addOrUpdate(id, cfg);
    }

    @Override
    public void deletePackage(String id) {
        // An unknown id does nothing. Otherwise the directory packages/<id> is removed and a
        // delete event fires; an IOException is rethrown unchecked.
        RepoPackage pkg = getPackage(id);
        try {
            if (pkg != null) {
                Files.deleteRecursively(new File(packages.getDir(), id));
                fireDelete(RepoPackage.class, pkg);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public IvyResolverManager getIvyResolvers() {
        return ivyResolvers;
    }

    @Override
    public DistributionInfo addOrUpdateDistribution(String id, String name, String description, GitTransaction trx) {
        // A null transaction skips registration, and only the distribution info is written.
        if (trx != null) {
            File file = distribs.getDir().toPath().resolve(id).resolve("distrib-info.xml").toFile();
            trx.addDir(file.exists() ? file : file.getParentFile()); // in order to commit the parentDir, add a changed file inside it (i.e. the distrib-info.xml - if any)
        }
        // Unlike packages, the config is built fresh from name and description only.
        return distribs.addOrUpdate(id, Configs.create(S.DistribInfo.NAME, name, S.DistribInfo.DESCRIPTION, description));
    }

    @Override
    public Collection<DistributionInfo> getDistributions() {
        return distribs.getAll();
    }

    @Override
    public boolean hasDistribution(String id) {
        return distribs.hasItem(id);
    }

    @Override
    public Distribution publishDistribution(ActivityManager act, DistribClone clone, String version, GitTransaction trx) {
        String distId = clone.getDistributionId();
        DistributionInfo inf = getDistribution(distId, false);
        // The release-order rules apply only when the distribution already exists; a first publish
        // skips them.
        if (inf != null) {
            // verify that NEITHER a final version was previously published NOR that there is a RC if and only if we are to publish a dev version based on versions known for this distribution
            if (clone.getType() == ReleaseType.DEV || clone.getType() == ReleaseType.RC) {
                // The regex strips the .DEV or .RC suffix: 2.3.DEV5 and 2.3.RC1 both give 2.3, so
                // publishing either fails once 2.3 exists. A version without such a suffix is left
                // unchanged.
                String finalVer = version.replaceAll("(.*)\\.(DEV|RC).*", "$1");
                if (inf.hasVersion(finalVer)) {
                    throw new IllegalStateException("Cannot publish a DEV or RC after a final version is already published");
                }
            }
            if (clone.getType() == ReleaseType.DEV) {
                // For 2.3.DEV5 the prefix is 2.3.RC, so any stored version such as 2.3.RC1 blocks
                // the DEV publish.
                String prefix = version.replaceAll("(.*)\\.(DEV|RC).*", "$1") + ".RC";
                Optional<String> rc = inf.getVersionStringsUnsorted().stream().filter(v -> v.startsWith(prefix)).findAny();
                if (rc.isPresent()) {
                    throw new IllegalStateException("Cannot publish a DEV version after a RC version is already published: " + rc.get());
                }
            }
        }
        // The PREVIEW check is skipped when a system property allows local artifacts or when the
        // release type accepts them. Each package's module instances are checked before the
        // package itself.
        if (!PsrvSysProps.allowLocalArtifacts() && !clone.getType().isAcceptLocal()) {
            // for official version, we cannot allow to use "PREVIEW" packages or modules.
            for (VersionedPackage pkg : clone.getPackages()) {
                for (RepoInstance ri : pkg.getModuleInstances(clone)) {
                    if (ri.isDev()) {
                        throw new IllegalStateException("Cannot publish a distribution referencing a \"PREVIEW\" module: in package " + pkg.getPackageId() + " (" + pkg.getVersion() + "). Module " + ri.getModule() + ". Please use an official version.");
                    }
                }
                if (pkg.isDev()) {
                    throw new IllegalStateException("Cannot publish a distribution referencing a \"PREVIEW\" package: " + pkg.getPackageId() + " (" + pkg.getVersion() + "). Please use an official version.");
                }
            }
        }
        // Resolution is ensured before anything below writes to the repository.
        srv.modResolver.ensureProperlyResolved(act, clone.getPackages(), clone);
        inf = addOrUpdateDistribution(distId, clone.getName(), clone.getDescription(), trx);
        // The release and version directories are added to the transaction so that its commit
        // includes them.
        Release rel = inf.getOrCreateRelease(clone.getRelease());
        trx.addDir(rel.getDir());
        Distribution dis = inf.publishVersion(clone, version);
        trx.addDir(dis.getDir());
        // Listeners get the updated distribution info after the new version is written.
        fireUpdate(DistributionInfo.class, inf);
        return dis;
    }

    @Override
    public Distribution publishVariant(ActivityManager act, Distribution dis, Variant variant) {
        // Works on the clone of the distribution's config, with its variant nodes removed, and
        // then applies the variant.
        Config cfg = dis.asConfig().clone();
        cfg.setSchema(S.Distribution._SCHEMA);
        cfg.removeNodes("variant");
        // Example: version 1.2.0 and variant linux give 1.2.0-VARIANT-linux, which is also the
        // name of the directory passed to commitDir.
        String version = dis.getVersion() + "-VARIANT-" + variant.getName();
        FSDistribClone.applyVariantToDistrib(variant, cfg);
        S.Distribution.VERSION.set(cfg, version);
        S.Distribution.IS_VARIANT.set(cfg, true);
        // The cast requires the stored distribution info to be an FSDistribInfo; otherwise a
        // ClassCastException is thrown.
        FSDistribInfo inf = (FSDistribInfo) getDistribution(dis.getDistributionId());
        // publishVersion runs inside commitDir for the variant's directory, with a commit message
        // naming the variant version.
        return gt().commitDir(new File(inf.getDir(), version),
                () -> inf.publishVersion(cfg, version),
                "Publish distribution variant %s", version);
    }

    @Override
    public DistributionInfo getDistribution(String id, boolean strict) {
        return distribs.get(id, strict);
    }

    @Override
    public boolean hasPackage(String id) {
        return packages.hasItem(id);
    }


    @Override
    public void deleteDistribution(String id) {
        distribs.remove(id);
    }

    /**
     * Each call starts a new transaction over the same GitTool.
     */
    public GitTransaction transaction() {
        return new GitTransaction(project.gt());
    }

    @Override
    public FireListEvents events() {
        return events;
    }

    @Override
    public int getVersion() {
        // Read from repo-info.xml on every call, not cached.
        return getInfo().getInt("version");
    }

    @Override
    public int getRequiredPsrvVersion() {
        return getInfo().getInt("requiredPsrvVersion");
    }

    /**
     * A missing repo-info.xml gives an empty config, so setProperty then starts from nothing.
     */
    private Config getInfo() {
        File file = infoFile();
        if (infoFile().exists()) {
            return Configs.parseXml(file);
        }
        return Configs.create();
    }

    public void upgradeToLatestVersion() {
        // Example: version 3 is raised to 4 and committed with the message Update repository
        // version to 4; a repository already at 4 writes nothing.
        if (getVersion() < REPO_VERSION) {
            gt().commitDir(infoFile(), () -> {
                setVersion(REPO_VERSION);
            }, "Update repository version to %d", REPO_VERSION);
        }
    }

    public void setVersion(int version) {
        // Stored as a string, like every property written through setProperty.
        setProperty("version", version + "");
    }

    private File infoFile() {
        return new File(getDir(), "repo-info.xml");
    }

    @Override
    public CustomerManager getCustomerManager() {
        // Callers keep this wrapper while checkGit swaps what it delegates to.
        return customers;
    }

    @Override
    public Collection<ModuleInfo> getAvailableModules() {
        return moduleInfo.getAvailableModules();
    }

    @Override
    public GitTool gt() {
        return project.gt();
    }

    @Override
    public ModuleInfo registerModule(String org, String name) {
        // mkdirs returns true only when it creates the directory, so the insert event fires only
        // for a new module; an existing one is returned without an event.
        File dir = moduleInfo.getModuleInfoFile(name);
        if (dir.mkdirs()) {
            log.info("Register new module %s:%s", org, name);
            fireInsert(ModuleInfo.class, FSModuleInfo.create(moduleCache, dir, org, name));
        }
        return FSModuleInfo.create(moduleCache, dir, org, name);
    }

    @Override
    public void deleteModule(ModuleInfo mod) {
        moduleInfo.deleteModule(mod);
        // Every cached revision of the module is deleted after its info is removed.
        for (String rev : srv.getModuleCache().getVersions(mod.getName())) {
            moduleCache.deleteModule(mod.getOrg(), mod.getName(), rev);
        }
    }

    @Override
    public ModuleInfo getModuleInfo(String name) {
        return FSModuleInfo.create(this, name);
    }

    @Override
    public JVMSettingsManager getJvmSettingsManager() {
        return jvmSettings;
    }

    @Override
    public Collection<ServicePackInfo> getInstalledServicePacks() {
        return this.servicePacks.getAll();
    }

    @Override
    public boolean hasModuleInfo(String name) {
        return this.moduleInfo.hasModuleInfo(name);
    }


    @Override
    public File getDir() {
        return root;
    }

    @Override
    public ModuleCache modules() {
        return moduleCache;
    }

    @Override
    public File getComputedDepCache() {
        // Null until setComputedDepsCache is called.
        return this.computedDepsCache;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    public void setComputedDepsCache(File computedDepsCache) {
        this.computedDepsCache = computedDepsCache;
    }

    @Override
    public void dispose() {
        // The mirror is disposed before this repository's own Git clone.
        if (mirrored != null) {
            mirrored.dispose();
        }
        this.project.dispose();
    }

    @Override
    public File getPackageDir() {
        return this.packages.getDir();
    }

    public FSRepository getMirrored() {
        return mirrored;
    }

    public void setModuleCache(ModuleCache moduleCache) {
        // Both fields are updated together, so moduleInfo uses the same cache as this repository.
        this.moduleCache = moduleCache;
        this.moduleInfo.setModuleCache(moduleCache);
    }

    public void setProperty(String key, String value) {
        // Reads, changes and rewrites the whole repo-info.xml with root element repo; the other
        // keys already in the file are carried over.
        Config cfg = getInfo();
        cfg.set(key, value);
        cfg.setName("repo");
        cfg.saveAsXml(infoFile());

    }

    @Override
    public String getProperty(String name) {
        return getInfo().getString(name);
    }

    @Override
    public Distribution getEnvDistribution() {
        // Null when no environment has been set.
        return env == null ? null : env.getDistribution();
    }

    public void setEnvironment(Environment env) {
        this.env = env;
    }
}
