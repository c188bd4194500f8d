/*
 * Keeps one environment as a directory tree. The constructor checks or creates the root directory,
 * then binds file-backed collections for hosts, groups, processes, module instances and installed
 * distributions to subdirectories, and prepares keys, auth, git, calendars and macros. Mutators
 * usually change a copy of a model, save it and fire insert, update or delete events through the
 * inherited event source; many of them also record the touched directories in a GitTransaction so
 * that the commit covers those files. gt() stays null unless the constructor ran with initGit, and
 * install0 dereferences extensionManager, so setExtensionManager must be called before any
 * distribution is installed.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.fmk2.util.evt.ListEventImpl;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.InstallDistribution;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.api.VersionedModule0;
import com.dorsavia.psrv.depman.ExtensionManager;
import com.dorsavia.psrv.failover.FSFailoverInfo;
import com.dorsavia.psrv.failover.FailoverRole;
import com.dorsavia.psrv.http.auth.AuthManager;
import com.dorsavia.psrv.http.auth.FSAuthManager;
import com.dorsavia.psrv.repo.CSUtil;
import com.dorsavia.psrv.repo.CalendarMgr;
import com.dorsavia.psrv.repo.CompositeInstance;
import com.dorsavia.psrv.repo.Copyable;
import com.dorsavia.psrv.repo.DerivedFromModule;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.EnvInfo;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.EnvMacroManager;
import com.dorsavia.psrv.repo.EnvUtil;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.HasPropertyValues;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.InstanceType;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.WorkCalendar;
import com.dorsavia.psrv.repo.cache.RichHost;
import com.dorsavia.psrv.repo.cache.RichProcess;
import com.dorsavia.psrv.repo.impl.AbstractEnvironment;
import com.dorsavia.psrv.repo.impl.CfgEnvSettings;
import com.dorsavia.psrv.repo.impl.CfgHost;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.FileLoader;
import com.dorsavia.psrv.util.NetUtil;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.vcs.GitTool;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.psrv.util.vcs.GitUtil;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.soa.util.KeyUtil;
import com.dorsavia.util.Compare;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;

public class FSEnvironment extends AbstractEnvironment implements Environment {
    private static final Log log = Logging.get(FSEnvironment.class);

    /**
     * Environment directory. getName returns its last path segment, and file() resolves every name
     * against it.
     */
    private final File root;
    /**
     * Bound to the processes subdirectory and wired to events(), so its changes reach subscribers.
     */
    private final FSCollectionIfc<Process> processes;
    private final FSCollectionIfc<ProcessGroup> groups;
    /**
     * Bound to the instances subdirectory. Unlike hosts, groups and processes, it is not wired to
     * events() here; instance events are fired by hand through fireInsert, fireUpdate and
     * fireDelete.
     */
    private final FSCollectionIfc<FSEnvInstance> instances;
    private final FSCollectionIfc<Host> hosts;
    private final FSCollectionIfc<InstalledDistrib> installedDistribs;
    private final CalendarMgr calendarMgr;
    /**
     * Null until setExtensionManager is called; install0 calls postInstall on it.
     */
    private ExtensionManager extensionManager;
    private final CSOptions opt;
    private final Repository repo;
    private final File propFile;
    /**
     * Assigned only when the constructor's initGit flag is true. Otherwise gt() returns null.
     */
    private GitTool gitTool;
    private final AuthManager authManager;
    private final FS fs;
    private final CodecLoader codecLoader;
    private final FSMacroManager macros;
    /**
     * Created lazily by getDistribution and replaced when the installed distribution's file path
     * changes.
     */
    private FileLoader<Distribution> distributionFileLoader;

    /**
     * Builds an environment without a server, and always initializes git with commitFoundFiles set
     * to true.
     */
    public FSEnvironment(CSOptions opt, Repository repo, File root, boolean create) {
        this(opt, null, repo, root, create, true, true);
    }

    public FSEnvironment(CSOptions opt, ProcessServer srv, Repository repo, File root, boolean create, boolean initGit,
                         boolean commitFoundFiles) {
        super(srv);
        this.opt = opt;
        this.repo = repo;
        // An existing path must be a directory even when create is true. A missing path is created
        // only when create is true; otherwise construction fails.
        if (root.exists()) {
            if (!root.isDirectory()) {
                throw new IllegalArgumentException("Not a directory: " + root.getAbsolutePath());
            }
        } else {
            if (!create) {
                throw new IllegalArgumentException("Directory does not exist: " + root.getAbsolutePath());
            }
            Files.mkdirs(root);
        }
        this.fs = opt.fs;
        this.root = root;
        this.propFile = file("environment.properties");
        // The collections are bound before anything reads them. Hosts, groups and processes share
        // the same event source from events().
        this.hosts = fs.hosts(file("hosts")).events(events());
        this.groups = fs.groups(file("groups"), this).events(events());
        this.processes = fs.processes(file("processes"), this).events(events());
        this.instances = fs.envInstances(file("instances"), this);
        this.installedDistribs = fs.installedDistribs(file("distribs"), this);

        // The environment counts as new only when the users subdirectory is absent, and only then
        // may the key file be seeded.
        boolean isNewEnv = !file("users").exists();

        File keyFile = new File(this.root, "keys.xml");

        // An existing keys.xml is never overwritten. Otherwise the keys are copied from the
        // configured default location when Settings supplies one, and default keys are generated
        // when it does not.
        if (isNewEnv && !keyFile.exists()) {
            String keys = Settings.DEFAULT_ENV_KEYS.getString(opt.getConfig());
            if (keys != null) {
                log.info("Copying default env keys from " + keys);
                try {
                    Files.store(keyFile, Files.load(keys));
                } catch (IOException e) {
                    // A failed copy is rethrown unchecked, so construction aborts instead of
                    // continuing without keys.
                    throw ExceptUtils.rethrow(e);
                }
            } else {
                KeyUtil.createDefaultKeys(keyFile);
            }
        }

        // getPropertyCodec reads through this loader, so encoded settings depend on the key file
        // prepared just above.
        this.codecLoader = new CodecLoader(keyFile);
        this.authManager = new FSAuthManager(opt, this, file("users"));
        getInfo();
        if (initGit) {
            // Opens or initializes a repository at the root. The notification source is passed
            // only when a server is present.
            Git git = GitUtil.getOrInit(root, commitFoundFiles);
            this.gitTool = new GitTool(srv != null ? srv.notif : null, git, null);
        }
        FSCollectionIfc<WorkCalendar> calendars = fs.calendars(file("calendars"), this);
        // Calendars are loaded from their own subdirectory and managed through a manager that
        // holds this environment.
        calendarMgr = new CalendarMgrImpl(calendars, this);
        this.macros = new FSMacroManager(fs, file("macros"));
    }

    /**
     * Resolves the name against the root without checking that the file exists.
     */
    public File file(String fileName) {
        return new File(root, fileName);
    }

    @Override
    public EnvInfo getInfo() {
        // Builds a new FSEnvInfo on every call; nothing is cached here.
        return new FSEnvInfo(fs, root);
    }

    @Override
    public Path getProcessesDir() {
        // Exposes the directory that holds the processes collection.
        return processes.getDir().toPath();
    }

    @Override public String getName() {
        return root.getName();
    }

    @Override
    public Stream<Process> streamProcesses() {
        return processes.streamAll();
    }

    @Override
    public boolean hasProcessId(String id) {
        return processes.hasItem(id);
    }

    @Override
    public Stream<ProcessGroup> streamGroups() {
        return groups.streamAll();
    }

    /**
     * Updates the cached process in place rather than a copy. The port and dependency checks may
     * rewrite cfg, setting a new port or a shorter dependency list, before old.update applies it.
     * The distribution version is read before the update so that a change can be detected
     * afterwards.
     */
    @Override
    public Process updateProcess(String processId, Config cfg) {
        log.info("Updating process " + processId + " " + cfg);
        Process old = getProcess(processId);
        String distributionVersion = old.getDistributionVersion();
        validateProcessPort(old, cfg);
        validateProcessDependencies(processId, cfg);
        old.update(cfg);
        fireUpdate(Process.class, old);
        // Only when the process's distribution version changed, a snapshot of the secondary
        // distributions and an update of all module instances are broadcast.
        if (!Compare.equals(old.getDistributionVersion(), distributionVersion)) {
            events().fire(Distribution.class, new ListEventImpl<>(events().getSource(), Distribution.class, ListEvent.Type.SNAPSHOT, getSecondaryDistribs()));
            events().fire(ModuleInstance.class, new ListEventImpl<>(events().getSource(), ModuleInstance.class, ListEvent.Type.UPDATE, getModuleInstances()));
        }
        return old;
    }

    /**
     * Host ids are compared after alias resolution, so an alias and the id it stands for count as
     * the same host. The port is re-checked only when the host or the port changes. For example, a
     * process moved from host A to host B keeping port 8000, where B already uses 8000 and
     * getAvailablePort returns 8001, gets a warning and port 8001. On the same host, a taken port
     * inside the host's range throws, while one outside the range is replaced with a warning.
     */
    private void validateProcessPort(Process oldProcess, Config newParams) {
        String newHostId = srv.envCache.getHosts().resolveAlias(S.Process.HOST_ID.get(newParams));
        String oldHostId = srv.envCache.getHosts().resolveAlias(oldProcess.getHostId());
        int proposedPort = S.Process.PORT.get(newParams);
        int oldPort = oldProcess.getPort();
        if (!Objects.equals(newHostId, oldHostId) || proposedPort != oldPort) {
            int newPort = getAvailablePort(oldProcess.getId(), newHostId, proposedPort);
            // A proposedPort of zero or less skips both the exception and the warning, and the
            // port from getAvailablePort is stored silently.
            if (proposedPort > 0 && newPort != proposedPort) {
                if (Objects.equals(newHostId, oldHostId) && CSUtil.getPortRange(this, newHostId).isInRange(proposedPort)) {
                    throw new IllegalArgumentException("Port " + proposedPort + " is already taken on host " + oldHostId);
                }
                log.warn("process %s moved to host %s: overriding port (%d) with a new one: %s", oldProcess.getId(), newHostId, proposedPort, newPort);
            }
            S.Process.PORT.set(newParams, newPort);
        }
    }

    /**
     * Filters the dependency list in cfg in place. Rejected entries are logged and dropped rather
     * than failing the update. For example, P1 with dependencies [P1, P2, X], where X does not
     * exist and P2 is a regular process, ends with [P2].
     */
    private void validateProcessDependencies(String processId, Config cfg) {
        String[] dependencies = S.Process.PROCESS_DEPENDENCIES.get(cfg);
        String[] fixDependencies = Stream.of(dependencies).filter(dep -> checkValidProcessDependency(processId, dep)).toArray(String[]::new);
        S.Process.PROCESS_DEPENDENCIES.set(cfg, fixDependencies);
    }

    /**
     * Accepts a dependency only when it is another existing process whose type is none of GUI,
     * plugin or task.
     */
    private boolean checkValidProcessDependency(String processId, String dep) {
        if (Objects.equals(processId, dep)) {
            log.warn("[%s] Process cannot depend to self", processId);
            return false;
        }
        if (!hasProcessId(dep)) {
            log.warn("[%s] Process %s does not exist", processId, dep);
            return false;
        }
        Process depProcess = getProcess(dep);
        ProcessType type = depProcess.getType();
        if (!type.isGUI() && !type.isPlugin() && !type.isTask()) {
            return true;
        }
        log.warn("[%s] Process %s has invalid type %s to be a dependency", processId, dep, type);
        return false;
    }

    /**
     * Changes, saves and announces a copy, so the instance object the caller passed in is left as
     * it was.
     */
    @Override
    public void updateModuleInstance(EnvInstance instance, Config cfg) {
        log.info("Updating %s with %s", instance, cfg);
        instance = instance.copy();
        instance.update(cfg);
        instance.save();
        fireUpdate(ModuleInstance.class, instance);
    }

    /**
     * Does nothing when the group is already enabled. Otherwise it updates a copy and fires an
     * update for the group, then for each of its processes and their module instances.
     */
    @Override
    public void enableProcessGroup(String id) {
        ProcessGroup group = getGroup(id).copy();
        if (!group.isEnabled()) {
            group.update(Configs.fill(group.asConfig(), S.ProcessGroup.ENABLED, true));
            fireUpdate(ProcessGroup.class, group);
            for (Process ps : getProcesses(group)) {
                fireProcessUpdate(ps);
            }
        }
    }
    /**
     * Each running process of the group is stopped before its update is fired. This needs a
     * server, since srv is dereferenced.
     */
    @Override
    public void disableProcessGroup(String id) {
        ProcessGroup group = getGroup(id).copy();
        if (group.isEnabled()) {
            group.update(Configs.fill(group.asConfig(), S.ProcessGroup.ENABLED, false));
            fireUpdate(ProcessGroup.class, group);
            for (Process ps : getProcesses(group)) {
                srv.getAgentManager().stopProcessIfRunning(ps.getId());
                fireProcessUpdate(ps);
            }
        }
    }
    /**
     * Disabling stops a running process first, then saves the flag. Enabling only saves the flag
     * and starts nothing.
     */
    @Override
    public void setProcessEnabled(String id, boolean enabled) {
        Process ps = getProcess(id).copy();
        if (!enabled) {
            srv.getAgentManager().stopProcessIfRunning(ps.getId());
        }
        ps.setEnabled(enabled);
        ps.save();
        fireProcessUpdate(ps);
    }

    /**
     * Announces the process first, then every module instance that getModuleInstances returns for
     * its id.
     */
    private void fireProcessUpdate(Process ps) {
        fireUpdate(Process.class, ps);
        for (EnvInstance i : getModuleInstances(ps.getId(), false, true)) {
            fireUpdate(ModuleInstance.class, i);
        }
    }

    /**
     * The whole settings config is written back to settings.xml, not just the pairing flag.
     */
    @Override
    public void setPairingEnabled(boolean flag) {
        CfgEnvSettings settings = getSettings();
        settings.setPairingEnabled(flag);
        setConfig(settings.asConfig());
    }

    @Override
    public Process createProcess(ProcessType type, String name, String host, int port) {
        // Packs the arguments into a config and uses the config-based createProcess.
        return createProcess(Configs.create(S.Process.TYPE, type, S.Process.NAME, name, S.Process.HOST_ID, host, S.Process.PORT, port));
    }

    /**
     * Rejects a missing type and any template type before an id is assigned.
     */
    @Override
    public Process createProcess(Config cfg) {
        ProcessType processType = S.Process.TYPE.get(cfg);
        if ( processType == null ) {
            throw new IllegalArgumentException("Invalid process type");
        }
        if (processType.isTemplate()) {
            throw new IllegalStateException("Templates must not be created in Environment");
        }
        String pid = S.Process.ID.get(cfg);

        // Builds an id when none is given. For example, new id 12 with package crm for a
        // PLUGIN_CONTAINER becomes plugins-crm-12, then PLUGINS-CRM-12 after the upper-casing
        // below. Supplied ids are upper-cased as well.
        if (pid == null) {
            pid = processes.getNewId();
            if (S.Process.PACKAGE_ID.isSet(cfg)) {
                pid = S.Process.PACKAGE_ID.get(cfg) + "-" + pid;
            }
            if ( processType == ProcessType.PLUGIN_CONTAINER ) {
                pid = "plugins-" + pid;
            }
        }
        pid = pid.toUpperCase();
        if (!S.Process.NAME.isSet(cfg)) {
            // The default name is the type followed by the id, for example a type name plus
            // -PLUGINS-CRM-12.
            S.Process.NAME.set(cfg, processType + "-" + pid);
        }
        // A host-bound process without a positive port gets the next free port on its host, found
        // by alias. If the host id matches no host, the port stays unset.
        if (processType.isHostBound() && S.Process.PORT.getInt(cfg) <= 0 && S.Process.HOST_ID.isSet(cfg)) {
            String hostId = S.Process.HOST_ID.get(cfg);
            RichHost host = srv.envCache.getHosts().getAliased(hostId, false);
            if ( host != null ) {
                S.Process.PORT.set(cfg, getNextAvailablePort(pid, host.get().getId()));
            }
        }
        // Every non-plugin process gets the repository's default JVM setting ids, overwriting any
        // that cfg carried.
        if(!processType.isPlugin()) {
            S.Process.JVM_SETTINGS.set(cfg, repo.getJvmSettingsManager().getDefaultJvmSettingIds());
        }
        return processes.addFromConfig(pid, cfg);
    }

    /**
     * A missing id is generated, prefixed by the package id when one is set, and every id is
     * stored upper-cased.
     */
    @Override
    public ProcessGroup createGroup(Config cfg) {
        String id = S.ProcessGroup.ID.get(cfg);
        if (id == null) {
            if (S.ProcessGroup.PACKAGE_ID.isSet(cfg)) {
                id = S.ProcessGroup.PACKAGE_ID.get(cfg) + "-" + groups.getNewId();
            } else {
                id = groups.getNewId();
            }
        }
        S.ProcessGroup.ID.set(cfg, id.toUpperCase());
        return groups.addFromConfig(cfg);
    }

    /**
     * When newParent is given, plugin containers move to that group and their files are added to
     * trx. Every other process is deleted together with its instances. With newParent null, all of
     * the group's processes are deleted.
     */
    @Override
    public ProcessGroup deleteGroup(GitTransaction trx, String id, String newParent) {
        ProcessGroup group = getGroup(id);
        trx.addDir(group.getDir());
        for (Process p : getProcesses(group)) {
            if (newParent != null && p.getType() == ProcessType.PLUGIN_CONTAINER) {
                p.update(Configs.fill(p.asConfig().clone(), S.Process.GROUP_ID, newParent));
                trx.addDir(p.getFile());
            } else {
                deleteProcess(trx, p, true);
            }
        }
        groups.remove(String.valueOf(id));
        return group;
    }


    @Override
    public CalendarMgr getCalendarMgr() {
        return calendarMgr;
    }

    @Override
    public EnvInstance createInstance(GitTransaction trx, Config cfg, VersionedModule0 module0, RepoInstance template, boolean addCompatiblePlugins, boolean addCompatibleTargets, EnvInstanceResolver resolver) {
        // Collected before the new instance is added, so a newly created plugin is not in this map
        // and cannot conflict with itself.
        Map<String, EnvInstance> allPlugins = resolver.stream().filter(DerivedFromModule::isPlugin).collect(Collectors.toMap(ModuleInstance0::getId, i -> i));
        VersionedModule mod = (VersionedModule) module0;
        InstanceType instanceType = S.ModuleInstance.TYPE.get(cfg);
        if (instanceType.isTemplate()) {
            throw new IllegalStateException("Templates must not be created in Environment");
        }
        String id = S.ModuleInstance.ID.get(cfg);
        // A missing or already used id is replaced by a generated one, and the final id is
        // lower-cased.
        if (id == null || instances.hasItem(id)) {
            S.ModuleInstance.ID.set(cfg, id = genInstanceId(cfg.getNode("module")));
        }
        S.ModuleInstance.ID.set(cfg, id.toLowerCase());
        // Pins the module revision in the stored config to the version of the module being
        // instantiated.
        S.ModuleInstance.module.REV.set(cfg.getNode("module"), mod.getVersion());
        FSModuleInstance model = instances.addFromConfig(cfg);

        trx.addDir(model.getDir());
        if (template == null) {
            template = EnvUtil.getTemplate(model, this, repo);
        }
        // The instance is added to the resolver so that the target and plugin lookups below, and
        // later calls that use the same resolver, can see it.
        EnvInstance instance = toEnvInstance(model, template);
        resolver.add(instance);
        // For a plugin module, the plugin is plugged into each default target unless one of that
        // target's current plugins conflicts with it.
        if (addCompatibleTargets && mod.isPlugin()) {
            Set<EnvInstance> targets = getDefaultPluginTargets(instance, resolver.stream());
            for (EnvInstance target : targets) {
                if (!this.isPluginIncompatible(instance, target, allPlugins)) {
                    plug(trx,target, Collections.singleton(model.getId()));
                    fireUpdate(ModuleInstance.class, target);
                }
            }
        }
        // For a non-plugin module that has features, the clone-type plugins that should target it
        // are collected, mutual conflicts are removed, and the rest become its plugin list.
        if (addCompatiblePlugins && !mod.isPlugin() && !mod.getFeatures().isEmpty()) {
            Set<EnvInstance> plugins = allPlugins
                .values().stream()
                .filter(i -> i.getType().isClone())
                .filter(i -> shouldTarget(i, instance)).collect(Collectors.toSet());
            filterIncompatiblePlugins(plugins);
            instance.setPluginIds(plugins.stream().map(ModuleInstance0::getId).collect(Collectors.toList()));
        }
        // Instances that are not clones get a copy of every file the module's file manager lists.
        if (!model.getType().isClone()) {
            for (String path : mod.getFileManager().listPaths(false)) {
                model.getFileManager().updateFile(path, mod.getFileManager().getFile(path, false), false);
            }
        }
        fireInsert(ModuleInstance.class, instance);
        return instance;
    }


    /**
     * Reports a conflict in either direction: a plugin already on the target lists the new
     * plugin's module name as incompatible, or the new plugin lists that plugin's module
     * dependency name. Plugin ids missing from allPlugins are ignored.
     */
    private boolean isPluginIncompatible(EnvInstance plugin, EnvInstance target, Map<String, EnvInstance> allPlugins) {
        String pluginName = plugin.getModule().getName();
        Set<String> incompatibleModules = plugin.getPackagingInfo().getIncompatibleModules();
        return target.getPluginIds()
            .stream()
            .map(allPlugins::get)
            .filter(Objects::nonNull)
            .anyMatch(p -> p.getPackagingInfo().getIncompatibleModules().contains(pluginName) || incompatibleModules.contains(p.getModuleDependency().getName()));
    }

    /**
     * Iterates a snapshot so that removing from plugins does not disturb the loop. A plugin is
     * dropped when it declares any plugin still in the set incompatible. The result depends on
     * order: if A and B reject each other and A is checked first, A is removed, and B then no
     * longer sees A, so B stays.
     */
    private void filterIncompatiblePlugins(Set<EnvInstance> plugins) {
        for (EnvInstance plugin : new HashSet<>(plugins)) {
            Set<String> incompatible = plugin.getPackagingInfo().getIncompatibleModules();
            for (EnvInstance other : plugins) {
                if ( other != plugin && incompatible.contains(other.getModule().getName())) {
                    plugins.remove(plugin);
                    break;
                }
            }
        }
    }

    /**
     * Uses the lower-cased module name, adding -1, -2 and so on until the id is free. For example,
     * with billing and billing-1 taken, the result is billing-2.
     */
    @Override
    protected String genInstanceId(Config dep) {
        String prefix = dep.getString("name").toLowerCase();
        int count = -1;
        String id;
        do {
            id = prefix;
            if (++count > 0) {
                id = id + "-" + count;
            }
        } while (instances.hasItem(id));
        return id;
    }

    /**
     * Targets are the non-plugin instances that shouldTarget accepts for this plugin.
     */
    private Set<EnvInstance> getDefaultPluginTargets(CompositeInstance plugin, Stream<EnvInstance> allInstances) {
        return allInstances
            .filter(i -> !i.isPlugin())
            .filter(i -> shouldTarget(plugin, i))
            .collect(Collectors.toSet());
    }


    @Override
    public Set<EnvInstance> getDefaultPlugins(EnvInstance instance) {
        return getPlugins()
            .filter(plugin -> shouldTarget(plugin, instance))
            .collect(Collectors.toSet());
    }

    /**
     * Runs in its own transaction with a fresh resolver and both auto-plugging options on. The
     * commit in finally runs even when creation throws.
     */
    @Override
    public EnvInstance createInstance(InstanceType type, VersionedModule0 module0, String name, String processId) {
        Config cfg = Configs.create(S.ModuleInstance.CONTAINER_ID, processId, S.ModuleInstance.NAME, name, S.ModuleInstance.TYPE, type);
        cfg.addNode("module", module0.asConfig());
        GitTransaction trx = gt().trx();
        try {
            return createInstance(trx, cfg, module0, null, true, true, new MapInstanceResolver(this));
        } finally {
            trx.commit("Created module instance in %s", processId);
        }
    }

    @Override
    public Host addHost(Host host) {
        // Returns the stored entry read back from the collection, not the argument.
        hosts.add(host.getId(), host);
        return hosts.get(host.getId());
    }

    @Override
    public Host createHost() {
        // Generates a numeric id and gives the host a name such as host #7 on the default network.
        int id = hosts.genId();
        return hosts.addFromConfig(String.valueOf(id), Configs.create(S.Host.NAME, "host #" + id, S.Host.NETWORK, "default"));
    }

    @Override
    public Host addHost(String ip) throws Exception {
        return hosts.addFromConfig(createHostForIP(ip, null, false));
    }

    /**
     * A suggested id is used, and also becomes the name, only when no host has it yet. Otherwise a
     * new id is taken and the name comes from a reverse lookup of the IP. For a local host, every
     * other non-local address is added as a route named unknown_1, unknown_2 and so on.
     */
    private Config createHostForIP(String ip, String suggestedId, boolean isLocal) throws Exception {
        String id = suggestedId;
        String name;
        if (id == null || hosts.hasItem(id)) {
            id = hosts.getNewId();
            name = InetAddress.getByName(ip).getHostName();
        } else {
            name = id;
        }
        CfgHost host = new CfgHost(id, name, "default", ip);
        int i = 0;
        if (isLocal) {
            for (InetAddress altAddress : NetUtil.getAllNonLocalAddress()) {
                if (!altAddress.getHostAddress().equals(ip)) {
                    host.addRoute("unknown_" + (++i), altAddress.getHostAddress());
                }
            }
        }
        return host.asConfig();
    }

    @Override
    public void updateHost(Config cfg) {
        hosts.update(S.Host.ID.get(cfg), new CfgHost(cfg));
    }

    @Override
    public Host getHostById(String id, boolean strict) {
        // A null id returns null even when strict is true.
        if (id == null) {
            return null;
        }
        return hosts.get(id, strict);
    }

    /**
     * Refuses while an agent session is open for the host. In one commit it removes the host's
     * directory, moves every process whose real host is this one to the backup host or to no host,
     * and clears this host as a backup on other hosts.
     */
    @Override
    public void deleteHost(String hostId) {
        if ( srv != null && srv.getAgentManager().getSessionForHostId(hostId) != null) {
            throw new IllegalStateException("Agent is still connected on host " + hostId);
        }
        Host host = getHostById(hostId, true);
        String bkp = host.getBackupHostId();
        // The backup is looked up non-strictly, so a backup id that does not resolve sends the
        // processes to a null host instead of failing.
        Host backup = bkp != null ? getHostById(bkp, false) : null;
        gt().trx().addDir(host.getDir(), () -> hosts.remove(hostId))
                    .run(t -> srv.streamProcesses().filter(p -> hostId.equals(p.getRealHostId())).map(RichProcess::getProcess).map(Copyable::copy).forEach(ps -> {
                        ps.setHostId(backup == null ? null : bkp);
                        ps.save();
                        t.addDir(ps.getDir());
                        fireUpdate(Process.class, ps);
                    }))
                    .run(t -> getHosts().stream().filter(h -> hostId.equals(h.getBackupHostId())).map(Copyable::copy).forEach(h -> {
                        h.setBackUpHostId(null);
                        h.save();
                        t.addDir(h.getDir());
                        fireUpdate(Host.class, h);
                    }))
                    .commit("Delete host %s", hostId);
    }

    @Override
    public Process getProcess(String id, boolean strict) {
        return processes.get(id, strict);
    }

    @Override
    public ProcessGroup getGroup(String id, boolean strict) {
        // The id is passed through String.valueOf, so a null id becomes the text null rather than
        // a null key.
        return groups.get(String.valueOf(id), strict);
    }

    /**
     * The process's instances are deleted first, through deleteInstance so that plugins are
     * detached from their targets, and only then is the process removed.
     */
    @Override
    public Process deleteProcess(GitTransaction trx, Process process, boolean deleteInstances) {
        String id = process.getId();
        trx.addDir(process.getDir());
        if ( deleteInstances ) {
            streamModels()
                        .filter(i -> id.equals(i.getContainerId()))
                        .map(this::toEnvInstance)
                        .forEach(ins -> deleteInstance(trx, ins));
        }
        return processes.remove(id);
    }

    @Override
    public void deleteInstance(GitTransaction trx, EnvInstance ins) {
        trx.addDir(ins.getDir());
        String id = ins.getId();
        if (ins.isPlugin()) {
            for (EnvInstance target : ins.getTargetInstances()) {
                trx.addDir(target.getDir());
                unplug(trx, target,Collections.singleton(ins.getId()));
                fireUpdate(ModuleInstance.class, target);
            }
        }
        instances.remove(id);
        fireDelete(ModuleInstance.class, ins);
    }

    @Override
    public Stream<EnvInstance> streamModuleInstances() {
        return instances.streamAll().map(this::toEnvInstance);
    }
    /**
     * Returns copies that all share one resolver backed by the same map, so lookups between
     * instances stay inside this snapshot. When ids repeat, the last copy wins.
     */
    @Override
    public Collection<EnvInstance> getModuleInstances() {

        Collection<EnvInstance> allInstances = super.getModuleInstances();
        HashMap<String, EnvInstance> map = new HashMap<>(allInstances.size());
        MapInstanceResolver resolver = new MapInstanceResolver(this, map);
        for (EnvInstance i : allInstances) {
            i = i.copy();
            i.setInstanceResolver(resolver);
            map.put(i.getId(), i);
        }
        return new ArrayList<>(map.values());
    }

    @Override
    public Stream<FSEnvInstance> streamModels() {
        return instances.streamAll();
    }

    @Override
    public PropertyCodec getPropertyCodec() {
        return codecLoader.get();
    }

    @Override
    public EnvMacroManager getMacroManager() {
        return macros;
    }

    @Override
    public EnvInstanceResolver createInstanceResolver(){
        return new MapInstanceResolver(this);
    }

    @Override
    public EnvInstance toEnvInstance(ModuleInstance model) {
        return toEnvInstance(model, EnvUtil.getTemplate(model, this, repo));
    }

    /**
     * Resolves the versioned module and the adapter module for the model. The cast needs the model
     * to be an FSEnvInstance.
     */
    public EnvInstance toEnvInstance(ModuleInstance model, RepoInstance template) {
        VersionedModule module = EnvUtil.getVersionedModule(model, srv, this);
        VersionedModule adapter = EnvUtil.getAdapterModule(model, srv, this);
        return new EnvInstanceImpl(this, (FSEnvInstance)model, template, module, adapter);
    }

    @Override
    public EnvInstance getModuleInstance(String id, boolean strict) {
        // Returns null when a non-strict lookup finds nothing.
        FSEnvInstance model = getRawInstance(id, strict);
        return model == null ? null : toEnvInstance(model);
    }

    public FSEnvInstance getRawInstance(String id, boolean strict) {
        return instances.get(id, strict);
    }

    @Override
    public boolean hasModuleInstance(String id) {
        return instances.hasItem(id);
    }

    @Override
    public Collection<Host> getHosts() {
        return hosts.getAll();
    }

    @Override
    public Repository getRepository() {
        return repo;
    }

    @Override
    public Collection<InstalledDistrib> getInstalledDistribs() {
        return installedDistribs.getAll();
    }

    @Override
    public InstalledDistrib getInstalledVersion(String distributionId) {
        return installedDistribs.get(distributionId);
    }

    /**
     * If building the map resolver fails, installation goes on with a resolver that reads live
     * state on every lookup and ignores add. Otherwise the resolver listens to ModuleInstance
     * events for the duration of the install and is unsubscribed in finally.
     */
    @Override
    public InstalledDistrib install(GitTransaction trx, ActivityManager act, Distribution d, InstallDistribution req) {
        MapInstanceResolver resolver;
        try {
                    resolver = new MapInstanceResolver(this);
        } catch (Exception e){
            log.error(e, "Error while creating resolver. Creating dummy resolver (slower)");
            return install0(trx, act, d, req, new EnvInstanceResolver() {
                @Override
                public EnvInstance get(String id) {
                    return getModuleInstance(id, false);
                }
                @Override
                public void add(EnvInstance instance) {
//Nothing
                }
                @Override
                public Stream<EnvInstance> stream() {
                    return streamModuleInstances();
                }
            });
        }
        Subscriber listener = resolver.listener();
        subscribe(ModuleInstance.class, listener);
        try {
            return install0(trx, act, d, req, resolver);
        } finally {
            events().unsubscribe(listener);
        }
    }

    /**
     * Invalidates the cache so the installed distribution is read fresh. It rejects a distribution
     * that needs a newer logical server version, and a distribution id other than the one already
     * installed; reinstalling the same id is allowed.
     */
    public InstalledDistrib install0(GitTransaction trx, ActivityManager act, Distribution d, InstallDistribution req, EnvInstanceResolver resolver) {
        installedDistribs.invalidate();
        InstalledDistrib installed = getInstalledDistrib();
        int requiredPsrv = d.getRequiredPsrvVersion();
        int current = srv.getVersion().getLogicalVersion();
        if(requiredPsrv > 0 && current < requiredPsrv) {
            throw new RuntimeException("Distribution requires psrv version=" + requiredPsrv + " current=" + current);
        }
        if (installed != null && !d.getDistributionId().equals(installed.getId())) {
            throw new RuntimeException("Only one distribution can be installed at a time");
        }

        boolean official = !d.isVariant();
        // remove packages that are not part of the distribution
        for (ProcessGroup group : getGroups()) {
            PackageRule rule = d.getPackageRule(group.getPackageId());
            if (rule == null) {
                log.warn("Uninstalling package %s which is not part of distribution %s", group.getId(), d);
                deleteGroup(trx, group.getId(), null);
            }
        }
        String version = d.getVersion();
        if (d instanceof DistribClone) {
            official = false;
            DistribClone clone = (DistribClone) d;
            String baseVersion = d.getVersion();
            // A clone without a version derives one from the original version, keeping the leading
            // digits and dots up to the last digit. For example, 3.2.1-rc5 matches ([\d.]*\d+).*,
            // leaving 3.2.1, which is stored as 3.2.1-PREVIEW.
            if (baseVersion == null) {
                baseVersion = clone.getOrigVersion().replaceAll("([\\d.]*\\d+).*", "$1");
            }
            version = baseVersion + "-PREVIEW";
        }

        // Per-process versions requested by the caller are applied in a commit of their own.
        if (req.processDistVersion != null && !req.processDistVersion.isEmpty()) {
            operateOnProcesses(p -> req.processDistVersion.containsKey(p.getId()),
                p -> p.setDistributionVersion(req.processDistVersion.get(p.getId())),
                "Setting custom version in processes: " + req.processDistVersion
            );
        }

        // On a non-reset install of a non-variant distribution, processes with a custom version
        // are moved to the same variant name under the new version, unless the caller asks to keep
        // them. For example, 2.0-VARIANT-eu becomes 2.1-VARIANT-eu. A version without -VARIANT- is
        // used whole as the name, so 2.0 gives 2.1-VARIANT-2.0.
        if (!req.reset && !d.isVariant()) {
            if (req.keepProcessVersions) {
                log.warn("Keeping custom versions in processes");
            } else {
                operateOnCustomProcesses(p -> {
                        String variantName = p.getDistributionVersion().replaceAll(".*-VARIANT-(.*)", "$1");
                        String variantVersion = d.getVersion() + "-VARIANT-" + variantName;
                        Variant variant = d.getVariant(variantName, false);
                        DistributionInfo info = repo.getDistribution(d.getDistributionId());
                        // The variant is published only when Ivy resolution is allowed, the
                        // distribution defines the variant, and the repository lacks that version.
                        // The process is switched only when the repository then lists the version.
                        if ( srv.opt.getSetup().isAllowIvyResolution() && variant != null && !repo.hasDistribution(d.getDistributionId(), variantVersion) ) {
                            repo.publishVariant(act, d, variant);
                            repo.fireUpdate(DistributionInfo.class, info);
                            srv.getEventServer().publishReload();
                        }
                        if (info.hasVersion(variantVersion)) {
                            p.setDistributionVersion(variantVersion);
                        } else {
                            log.warn("Unknown variant %s cannot be set in process %s", variantVersion, p.getId());
                        }
                    },
                    "Auto-migrating processes to new variant");
            }
        } else {
            // A reset, or a variant install, clears the custom version of every process that had
            // one.
            operateOnCustomProcesses(p -> p.setDistributionVersion(null), "Resetting distribution in processes");
        }

        Config config = Configs.create(
            S.InstalledDistrib.ID, d.getDistributionId(),
            S.InstalledDistrib.VERSION, version,
            S.InstalledDistrib.NON_OFFICIAL_ID, d.getId(),
            S.InstalledDistrib.OFFICIAL, official);
        config.addNode("distribution", d.asConfig());

        // addOrUpdate replaces the record on reinstall. Previously computed dependencies in its
        // directory are deleted, and a clone copies its own into it.
        InstalledDistrib res = installedDistribs.addOrUpdate(d.getDistributionId(), config);
        File dir = res.getDir();
        trx.addDir(dir);
        DistribUtil.deleteComputedDeps(dir);
        if (!official && d instanceof DistribClone) {
            ((DistribClone) d).copyComputedDeps(dir);
        }

        Collection<Host> hosts = this.getHosts();
        // The first host in the collection's iteration order becomes the default host for new
        // packages, or null when there are no hosts.
        String defaultHostId = hosts.isEmpty() ? null : hosts.iterator().next().getId();

        // upsert package rules
        Collection<PackageRule> rules = d.getPackageRules();
        // For each rule, every installed group of that package is upgraded. A missing package is
        // installed only when the caller asks for default packages, no distribution was installed
        // before, and the rule marks it as installed by default. Any failure is wrapped and stops
        // the loop.
        act.step(0, rules.size(), "Installing packages");
        for (PackageRule pr : rules) {
            try {
                Collection<ProcessGroup> grp = getInstalledPackage(pr.getPackageId());
                if (!grp.isEmpty()) {
                    act.step("Upgrading " + pr.getPackageId());
                    for (ProcessGroup processGroup : grp) {
                        updatePackageVersion(trx, processGroup, pr.toPackage(repo), resolver);
                    }
                } else {
                    if (req.installDefaultPackages) {
                        act.step("Installing " + pr.getPackageId());
                        if (installed == null && pr.isInstalledByDefault()) {
                            installPackage(trx, repo.getPackage(pr.getPackageId()), pr.getVersion(), defaultHostId, null, resolver);
                        } else {
                            log.debug("Not installing package %s", pr.getPackageId());
                        }
                    } else {
                        act.step(1);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Post-install hooks run after all packages are handled. For a non-official install, the
        // distribution's computed dependencies are deleted only after they were copied into the
        // install directory above.
        srv.getDepManager().postInstallResolve(d);
        extensionManager.postInstall(d);

        if (!official) {
            d.deleteComputedDeps();
        }

        srv.getEventServer().publishReload();
        return res;
    }

    @Override
    public Distribution getDistribution() {
        // Reuses the current loader while its file exists. Otherwise it points a loader at the
        // first installed id's distribVersion.xml, creating a new one only when the path changed.
        if ( distributionFileLoader != null && distributionFileLoader.getFile().exists()) {
            return distributionFileLoader.get();
        }
        Collection<String> allIds = installedDistribs.getAllIds();
        if (allIds.isEmpty()) {
            return null;
        }
        File file = root.toPath().resolve("distribs").resolve(allIds.iterator().next()).resolve("distribVersion.xml").toFile();
        if ( distributionFileLoader == null || !file.equals(distributionFileLoader.getFile())) {
            // The load function delegates to the superclass getDistribution, and the reload
            // throttle comes from the options.
            distributionFileLoader = new FileLoader<>(file, f -> FSEnvironment.super.getDistribution(), () -> null);
            distributionFileLoader.setThrottleLastModified(opt.getFileLoaderThrottle() );
        }
        return distributionFileLoader.get();
    }

    private void operateOnCustomProcesses(Consumer<Process> consumer, String commitMessage) {
        // A process counts as custom when its distribution version is non-null.
        operateOnProcesses(p -> p.getDistributionVersion() != null, consumer, commitMessage);
    }

    /**
     * Runs in a single commit: each matching process is copied, its directory recorded, the
     * consumer applied and an update fired.
     */
    private void operateOnProcesses(Predicate<Process> predicate, Consumer<Process> consumer, String commitMessage) {
        gt().trx()
            .run(trx -> {
                streamProcesses().filter(predicate).map(Copyable::copy).forEach(p -> {
                    trx.addDir(p.getDir());
                    consumer.accept(p);
                    fireUpdate(Process.class, p);
                });
            })
            .commit(commitMessage);
    }

    private Collection<ProcessGroup> getInstalledPackage(String packageId) {
        // A package may back several groups, so every group with that package id is returned.
        return streamGroups().filter(g -> packageId.equals(g.getPackageId())).collect(Collectors.toList());
    }

    @Override
    public void uninstall(String distributionId) {
        getInstalledVersion(distributionId);
        installedDistribs.remove(distributionId);
    }

    /**
     * Sets the dependencies on the cached process, has the module resolver check its resolution,
     * then announces the process.
     */
    @Override
    public void updateProcessDeps(String id, List<Dependency> deps, ActivityManager act) {
        Process ps = getProcess(id);
        ps.setDeps(deps);
        srv.modResolver.ensureProperlyResolved(act, ps);
        fireUpdate(Process.class, ps);
    }

    @Override
    @JsonIgnore
    public File getDir() {
        return root;
    }

    @Override
    public HasPropertyValues getPropertiesMgr() {
        // Builds a new accessor over environment.properties on every call.
        return new FilePropsAccessor(propFile.toPath());
    }

    /**
     * A loopback address is replaced by the machine's non-local address before matching. The
     * existing hosts are searched unless create is true with a suggested id, in which case a host
     * is always created. Each route is resolved to its address text, and routes that cannot be
     * resolved are skipped.
     */
    @Override
    public Host getHostByAddress(final String _ipAddress, boolean create, String suggestedId, String system) throws SocketException {
        String ip = nonLocalAddress(_ipAddress);
        if (!create || suggestedId == null) {
            for (Host h : getHosts()) {
                for (String addr : h.getRoutes().values()) {
                    try {
                        addr = Inet4Address.getByName(addr).getHostAddress();
                        if (ip.equals(addr)) {
                            return h;
                        }
                    } catch (UnknownHostException ignored) {
                    }
                }
            }
        }
        // When nothing matches and create is false, this throws rather than returning null.
        if (!create) {
            throw new NoSuchElementException("No defined host in environment '" + getName() + "' matches address: " + ip);
        }

        return gt().trx().exec(trx -> {
            trx.addDir(hosts.getDir());
            // The original address decides whether the host is local, so only a 127.* input adds
            // the machine's other addresses as routes.
            Config cfg = createHostForIP(ip, suggestedId, _ipAddress.startsWith("127."));
            if (system != null) {
                S.Host.SYSTEM.set(cfg, system);
            }
            Host host = hosts.addFromConfig(cfg);
            trx.commit("Adding host " + host.getId());
            return host;
        });
    }

    /**
     * Only addresses starting with 127. are mapped. When the machine has no non-local address, the
     * input is returned unchanged.
     */
    private String nonLocalAddress(String ipAddress) throws SocketException {
        String res = ipAddress;
        if (ipAddress.startsWith("127.")) {
            InetAddress addr = NetUtil.getNonLocalHostAddress();
            if (addr != null) {
                res = addr.getHostAddress();
            }
        }
        return res;
    }

    @Override
    public void updateFailover(FSFailoverInfo failoverInfo) {
        // The failover state is written to failover.xml and committed as one step through gt().
        File file = file("failover.xml");
        gt().commitDir(file, () -> {
            failoverInfo.persist(file);
        }, "Update failover");
    }

    @Override
    public void recordTakeover(FailoverRole activeRole) {
        EnvInfo info = getInfo();
        // Records the active role in the environment info file and commits that file.
        gt().commitDir(info.getFile(), () -> {
            info.takeOver(activeRole);
        }, "Update takeover to %s", activeRole);
    }

    @Override
    public FailoverInfo getFailoverInfo(boolean isBackup) {
        // Returns null when there is no failover.xml or when restoring fails; the failure is
        // logged.
        Config config = getFailoverConfig();
        if (config == null) return null;
        try {
            return FSFailoverInfo.restore(config, this, isBackup);
        } catch (Exception e) {
            log.error(e, "Cannot restore failover information");
            return null;
        }
    }

    @Override
    public Config getFailoverConfig() {
        return readConfigFile("failover.xml", true);
    }

    @Override
    public void removeFailover() {
        File file = file("failover.xml");
        gt().commitDelete(file, file::delete, "Detach from backup PSRV");
    }

    /**
     * A missing file yields null when allowNull is set, and an empty config otherwise.
     */
    private Config readConfigFile(String fileName, boolean allowNull) {
        File file = file(fileName);
        if (!file.exists()) {
            return allowNull ? null : Configs.create();
        }
        return Configs.parseXml(file);
    }

    /**
     * Merges the per-package schemas into one. The import order follows HashMap iteration, which
     * is unordered.
     */
    @Override
    public Schema getSchema() {
        Map<String, Schema> schemas = getEnvSchemaByPackage();
        SchemaImpl res = new SchemaImpl();
        schemas.forEach((i,s) -> res.importSchema(s));
        return res;
    }

    /**
     * Each installed group's package is resolved at the group's version. Groups sharing a package
     * id overwrite each other, so the last one wins.
     */
    public Map<String, Schema> getEnvSchemaByPackage() {
        Map<String, Schema> schemas = new HashMap<>();
        getInstalledPackages().stream().map(g -> repo.getPackage(g.getPackageId()).getVersion(g.getVersion())).forEach(p -> {
            schemas.put(p.getPackageId(), p.getEnvSchema());
        });
        return schemas;
    }

    @Override
    public Config getSettingsConfig() {
        // Licence content nodes are stripped from the returned settings. A frozen config is cloned
        // first so the shared instance keeps them.
        Config cfg = getInfo().getSettings(false);
        cfg.setCodec(getPropertyCodec());
        if (cfg.streamNodes(S.EnvSettings.LICENCE_CONTENT.getName()).findAny().isPresent()) {
            if (cfg.isFrozen()) {
                cfg = cfg.clone();
            }
            cfg.removeNodes(S.EnvSettings.LICENCE_CONTENT.getName());
        }
        return cfg;
    }

    @Override
    public void setConfig(Config cfg) {
        // Overwrites settings.xml without a git commit.
        cfg.saveAsXml(file("settings.xml"));
    }

    @Override
    public AuthManager getAuthManager() {
        return authManager;
    }

    @Override
    public ExtensionManager getExtensionManager() {
        return extensionManager;
    }

    @Override
    public GitTool gt() {
        // Null when the environment was built without initGit.
        return gitTool;
    }

    public void invalidateInstanceCache() {
        // Forces the instance collection to reread its files on the next access.
        instances.invalidate();
    }

    public void setExtensionManager(ExtensionManager extensionManager) {
        this.extensionManager = extensionManager;
    }
}
