/*
 * Defines a deployment environment: hosts, process groups, processes, module instances, installed
 * distributions, properties, failover data and settings. Default methods derive groups, enabled
 * instances, secondary distributions and similar views from a few primitives: streamGroups,
 * streamProcesses, streamModels, toEnvInstance and getInstalledDistribs. plug and unplug edit an
 * adapter's plugin ids and also add or remove installed plugins whose targets match the feature
 * types the change brings in or takes out. Mutations that take a GitTransaction only stage changes
 * for the caller to commit; install(Distribution) opens and commits its own transaction.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.evt.FireListEventsTrait;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.DuplicateInstance;
import com.dorsavia.psrv.api.InstallDistribution;
import com.dorsavia.psrv.api.ModuleFeature;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.api.ModuleTarget;
import com.dorsavia.psrv.api.VersionedModule0;
import com.dorsavia.psrv.depman.ExtensionManager;
import com.dorsavia.psrv.failover.FSFailoverInfo;
import com.dorsavia.psrv.failover.FailoverRole;
import com.dorsavia.psrv.http.auth.AuthManager;
import com.dorsavia.psrv.repo.fs.EnvInstanceResolver;
import com.dorsavia.psrv.repo.fs.MapInstanceResolver;
import com.dorsavia.psrv.repo.impl.CfgEnvSettings;
import com.dorsavia.psrv.repo.impl.InstallPreview;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.psrv.util.vcs.HasGitTool;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.util.Compare;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface Environment extends HasProcesses, HasModuleInstance<EnvInstance>, HasGitTool, FireListEventsTrait {
    /**
     * Static logger used by plug; log() gives a logger for the same class.
     */
    Log __log = Logging.get(Environment.class);

    String getName();

    EnvInfo getInfo();

    Collection<Host> getHosts();

    Collection<Config> getHostsAsConfig();

    Host getHostById(String id, boolean create);

    Host addHost(String id) throws Exception;

    Host createHost();

    Host addHost(Host host) throws Exception;

    void deleteHost(String id) throws Exception;

    @Override
    boolean hasProcessId(String id);

    EnvInstance toEnvInstance(ModuleInstance inst);

    @Override
    Collection<EnvInstance> getModuleInstances(String key, boolean isId, boolean autoCreate);

    // environment-specific process API
    Process createProcess(ProcessType type, String id, String groupId, int index);

    Process createProcess(Config config);

    Process updateProcess(String process, Config config) throws Exception;

    Set<EnvInstance> getDefaultPlugins(EnvInstance adapter);

    /**
     * Duplicate ids collapse, since they are collected into a set.
     */
    default Set<String> getDefaultPluginIds(EnvInstance adapter) {
        return getDefaultPlugins(adapter).stream().map(ModuleInstance0::getId).collect(Collectors.toSet());
    }

    // environment-specific instance API
    EnvInstance createInstance(InstanceType type, VersionedModule0 module, String procId, String key) throws Exception;

    EnvInstance createInstance(GitTransaction gt, Config cfg, VersionedModule0 srcModule, RepoInstance srcInst, boolean undeployed, boolean autoPlug, EnvInstanceResolver resolver);

    Process deleteProcess(GitTransaction trx, Process ps, boolean group) throws Exception;

    void deleteInstance(GitTransaction trx, EnvInstance instance);

    int getNextAvailablePort(String hostId, String processType);

    Stream<ProcessGroup> streamGroups();

    default Collection<ProcessGroup> getGroups() {
        return streamGroups().collect(Collectors.toList());
    }

    /**
     * This overload creates the group when it is missing, because it passes autoCreate true.
     */
    default ProcessGroup getGroup(String id) {
        return getGroup(id, true);
    }

    /**
     * The group is found through the instance's container process and that process's group id.
     */
    default ProcessGroup getGroup(EnvInstance mi) {
        Process process = getProcess(mi.getContainerId());
        return getGroup(process.getGroupId());
    }

    ProcessGroup getGroup(String id, boolean autoCreate);

    ProcessGroup createGroup(Config cfg);

    ProcessGroup deleteGroup(GitTransaction trx, String id, String mode);

    CalendarMgr getCalendarMgr();

    /**
     * Scans every process and compares group ids with Objects.equals, so a null group id matches a
     * group whose id is null.
     */
    default Collection<Process> getProcesses(ProcessGroup group) {
        return streamProcesses().filter(ps -> Objects.equals(ps.getGroupId(), group.getId())).collect(Collectors.toList());
    }

    void updateHost(Config config) throws Exception;

    Repository getRepository();

    default Stream<EnvInstance> getPlugins() {
        return streamModuleInstances().filter(DerivedFromModule::isPlugin);
    }

    /**
     * For each process of the group, it scans all models for that container. When includeDisabled
     * is false, instances are dropped if the group or their own process is disabled.
     */
    default Stream<? extends ModuleInstance> streamModuleInstances(ProcessGroup group, boolean includeDisabled) {
        return getProcesses(group).stream()
                .flatMap(ps -> streamModels().filter(m -> ps.getId().equals(m.getContainerId())).filter(m -> includeDisabled || (group.isEnabled() && ps.isEnabled())));
    }

    default Collection<EnvInstance> getModuleInstances(ProcessGroup group, boolean includeDisabled) {
        return streamModuleInstances(group, includeDisabled).map(this::toEnvInstance).collect(Collectors.toList());
    }

    /**
     * A group counts as an installed package when it has a package id.
     */
    default Collection<ProcessGroup> getInstalledPackages() {
        return streamGroups().filter(g -> g.getPackageId() != null).collect(Collectors.toList());
    }

    @JsonIgnore
    Collection<InstalledDistrib> getInstalledDistribs();

    /**
     * Takes the first installed distribution in the collection's iteration order, or null when
     * none is installed.
     */
    default InstalledDistrib getInstalledDistrib() {
        Collection<InstalledDistrib> installedDistribs = getInstalledDistribs();
        return installedDistribs.isEmpty() ? null : installedDistribs.iterator().next();
    }

    InstalledDistrib getInstalledVersion(String version);

    default InstalledDistrib install(ActivityManager act, GitTransaction trx, Distribution distribution, boolean withPackages) {
        return install(act, trx, distribution, withPackages, false);
    }

    /**
     * Packs the flags into an InstallDistribution request; the four-argument overload passes reset
     * false.
     */
    default InstalledDistrib install(ActivityManager act, GitTransaction trx, Distribution distribution, boolean withPackages, boolean reset) {
        InstallDistribution req = new InstallDistribution();
        req.installDefaultPackages = withPackages;
        req.reset = reset;
        return install(trx, act, distribution, req);
    }

    InstalledDistrib install(GitTransaction trx, ActivityManager act, Distribution distribution, InstallDistribution request);

    default InstalledDistrib install(Distribution distribution) {
        // Opens its own transaction and commits in finally, so the commit runs even when install
        // throws. It uses the dummy activity manager and installs default packages.
        GitTransaction trx = gt().trx();
        try {
            return install(ActivityManager.DUMMY, trx, distribution, true);
        } finally {
            trx.commit("Install "+distribution);
        }
    }

    /** Proxy for #getInstalledDistrib().getDistribution() */
    default Distribution getDistribution() {
        InstalledDistrib d = getInstalledDistrib();
        return d != null ? d.getDistribution() : null;
    }

    void uninstall(String version);


    void updateProcessDeps(String id, List<Dependency> deps, ActivityManager act);

    EnvInstance duplicateInstance(GitTransaction trx, EnvInstance adapter, Process targetProcess, DuplicateInstance srcInfo, EnvInstanceResolver instanceResolver, Config config) throws Exception;

    Process duplicateProcess(GitTransaction trx, Process srcProcess, String targetProcessId, boolean deep, EnvInstanceResolver instanceResolver, Config config);

    ProcessGroup installPackage(GitTransaction trx, RepoPackage pkg, String id, String name, Config config, EnvInstanceResolver resolver);

    InstallPreview previewInstallPackage(VersionedPackage pkg, Config config);

    ProcessGroup installPackage(GitTransaction trx, VersionedPackage pkg, String id, String name, Config config, boolean isDefault, EnvInstanceResolver resolver);

    void updateModuleInstance(EnvInstance instance, Config cfg);

    /**
     * First host in iteration order, or null when there are no hosts.
     */
    default String getAnyHostId() {
        Collection<Host> hosts = getHosts();
        return hosts.isEmpty() ? null : hosts.iterator().next().getId();
    }

    void applyJvmSetting(GitTransaction trx, JVMSetting setting);

    void removeJvmSetting(GitTransaction trx, JVMSetting setting);

    void enableProcessGroup(String groupId);

    void disableProcessGroup(String groupId);

    void setProcessEnabled(String processId, boolean enabled);

    default Collection<ProcessGroup> getPackageGroups(String packageId) {
        return streamGroups().filter(g -> packageId.equals(g.getPackageId())).collect(Collectors.toList());
    }

    /**
     * A process is enabled only if it and its group are both enabled. A group that is not found,
     * looked up without auto-creation, counts as enabled.
     */
    default boolean isProcessEnabled(Process p) {
        if (!p.isEnabled()) return false;
        ProcessGroup g = getGroup(p.getGroupId(), false);
        return g == null || g.isEnabled();
    }

    HasPropertyValues getPropertiesMgr();

    /**
     * Rewrites the whole property config: a null value removes the key. An IOException from saving
     * is rethrown unchecked through ExceptUtils.rethrow.
     */
    default void setEnv(String key, String value) {
        HasPropertyValues hasPropertyValues = getPropertiesMgr();
        Config info = hasPropertyValues.getProperties();
        if (value != null) {
            info.set(key, value);
        } else {
            info.remove(key);
        }
        try {
            hasPropertyValues.setProperties(info);
        } catch (IOException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    default String getEnv(String key) {
        return getPropertiesMgr().getProperties().getString(key);
    }

    void setPairingEnabled(boolean setEnabled);

    default boolean isPairingEnabled() {
        return getSettings().isPairingEnabled();
    }

    File getDir();

    void uninstallPackage(GitTransaction trx, String packageId);

    default boolean shouldTarget(CompositeInstance plugin, EnvInstance inst) {
        return TargetUtil.shouldTarget(plugin, inst, true);
    }

    /**
     * The shorter overloads pass null for the id and name.
     */
    default Host getHostByAddress(String ipv4Address, boolean autoCreate) throws SocketException {
        return getHostByAddress(ipv4Address, autoCreate, null, null);
    }
    default Host getHostByAddress(String ipv4Address, boolean autoCreate, String id) throws SocketException {
        return getHostByAddress(ipv4Address, autoCreate, id, null);
    }
    Host getHostByAddress(String ipv4Address, boolean autoCreate, String id, String name) throws SocketException;

    void updateFailover(FSFailoverInfo newInfo);
    void recordTakeover(FailoverRole role);
    FailoverInfo getFailoverInfo(boolean assertExisting);
    Config getFailoverConfig();
    void removeFailover();

    Schema getSchema();

    Schema getProcessExtraSchema(String type);

    Config getSettingsConfig();

    CfgEnvSettings getSettings();

    void setConfig(Config cfg);

    AuthManager getAuthManager();

    Path getProcessesDir();

    @JsonIgnore
    ExtensionManager getExtensionManager();

    default Collection<Extension> getExtensions() {
        return getExtensionManager().getExtensions();
    }

    /**
     * Enabled process ids go into an id-to-id map used as a set; Collectors.toMap throws
     * IllegalStateException if two processes share an id. Only instances whose process is enabled
     * and that have a template are kept. All returned instances share one MapInstanceResolver,
     * whose map is filled in peek as the stream runs, so each instance can resolve the others by
     * id.
     */
    default Collection<EnvInstance> getEnabledInstances() {
        Map<String, String> activeProcesses = this.getProcesses().stream()
                .filter(this::isProcessEnabled)
                .collect(Collectors.toMap(Process::getId, Process::getId));
        Map<String, EnvInstance> map = new HashMap<>();
        MapInstanceResolver resolver = new MapInstanceResolver(this, map);
        return streamModels()
                .filter(m -> activeProcesses.containsKey(m.getContainerId()))
                .filter(m -> EnvUtil.getTemplate(m, getServer()) != null)
                .map(this::toEnvInstance)
                .peek(mi -> { map.put(mi.getId(), mi); mi.setInstanceResolver(resolver); })
                .collect(Collectors.toList());
    }

    @Deprecated
    ProcessServer getServer();

    default Log log() {
        return Logging.get(Environment.class);
    }

    @JsonIgnore
    default Collection<Distribution> getSecondaryDistribs() {
        InstalledDistrib inst = getInstalledDistrib();
        if (inst == null) {
            return Collections.emptyList();
        }
        String primVer = inst.getVersion();
        Repository repo = getRepository();
        DistributionInfo info = repo.getDistribution(inst.getId());
        Stream<String> distVer = streamProcesses()
                .map(Process::getDistributionVersion)
                .filter(Objects::nonNull)
                .filter(ver -> !Compare.equals(ver, primVer))
                .filter(ver -> {
                    if (!info.hasVersion(ver)) {
                        log().error("Unknown distribution version: "+ver);
                        return false;
                    }
                    return true;
                });
        return distVer.map(info::getVersion).collect(Collectors.toList());
    }

    Stream<? extends ModuleInstance> streamModels();
    
    /**
     * Returns the first model whose key equals instKey, cast to CompositeInstance, or null.
     * instKey must be non-null because equals is called on it.
     */
    default CompositeInstance getModuleInstanceWithKey(String instKey) {
        return (CompositeInstance) streamModels()
                .filter(m -> instKey.equals(m.getKey()))
                .findFirst()
                .map(this::toEnvInstance)
                .orElse(null);
    }

    void subscribeSettings(Consumer<CfgEnvSettings> consumer);

    boolean autoFillCounters(VersionedModule cloneMod, EnvInstance inst);
    
    /**
     * Collects the union of the adapter's and the plugins' features and records each feature newly
     * added, keyed by type; a later feature of the same type replaces the map entry. An
     * incompatible plugin throws before the adapter is changed.
     */
    default void plug(GitTransaction trx, EnvInstance adapter, Collection<String> ids) {
        // calculate resulting bundle and check for compatibility problems
        Set<ModuleFeature> allFeatures = new HashSet<>(adapter.getFeatures());
        Map<String, ModuleFeature> injectedFeatures = new HashMap<>();
        for (String id : ids) {
            EnvInstance plugin = getModuleInstance(id);
            if (TargetUtil.isIncompatible(plugin, adapter)) {
                throw new IllegalStateException("Plugin "+plugin+" is not compatible with "+adapter);
            }
            if (!TargetUtil.canTarget(plugin, adapter)) {
                __log.warn("Plugging %s into %s but no compatible features found", plugin, adapter);
            }
            Collection<ModuleFeature> features = plugin.getFeatures();
            for (ModuleFeature f : features) {
                if (allFeatures.add(f)) {
                    injectedFeatures.put(f.getType(), f);
                }
            }
        }

        // Any installed plugin gets added if it has a plug-by-default target of an injected type
        // that is compatible with the injected features, and its counters are filled.
        if (!injectedFeatures.isEmpty()) {
            // examine installed plugins and inject those targeting the newly injected features
            getPlugins().forEach(p -> {
                for (ModuleTarget t : p.getTargets()) {
                    // skip targets for other feature types or plugs that explicitly deny this feature/plug type
                    if (!injectedFeatures.containsKey(t.getType()) || !TargetUtil.isCompatible(t, injectedFeatures.values()) || !t.isPlugByDefault()) {
                        continue;
                    }
                    adapter.addPluginId(p.getId());
                    autoFillCounters(p.getModule(), adapter);
                }
            });
        }

        // The requested ids are added after any auto-added plugins. The adapter directory is
        // staged so the caller's commit includes it, and counters are filled for each requested
        // plugin.
        adapter.addPluginIds(ids);
        trx.addDir(adapter.getDir());

        ids.forEach(pluginId -> autoFillCounters(getModuleInstance(pluginId).getModule(), adapter));
    }

    default void unplug(GitTransaction trx, EnvInstance adapter, Collection<String> ids) {
        // The feature set is built only from requested ids that are currently plugged and resolve
        // to an instance; other ids still go to removePluginIds.
        Set<String> allIds = adapter.getPluginIds();
        Set<String> injectedFeatures = new HashSet<>();

        // calculate resulting bundle
        Set<String> moduleFeatures = adapter.getModule().getFeatures()
                .stream()
                .map(ModuleFeature::getType)
                .collect(Collectors.toSet());
        // Only features the adapter module does not itself declare count as injected, so removing
        // a plugin never drops plugins that target the module's own features.
        for (String id : ids) {
            if (allIds.contains(id)) {
                EnvInstance plugin = getModuleInstance(id, false);
                if (plugin != null) {
                    for (String f : plugin.getFeatureStrings()) {
                        if (!moduleFeatures.contains(f)) {
                            injectedFeatures.add(f);
                        }
                    }
                }
            }
        }

        // and remove if unnecessary
        if (!injectedFeatures.isEmpty()) {
            // Every installed plugin with a target whose type is among the injected features is
            // removed from the adapter.
            getPlugins().forEach(p -> {
                for (ModuleTarget t : p.getTargets()) {
                    if (injectedFeatures.contains(t.getType())) {
                        adapter.removePluginId(p.getId());
                    }
                }
            });
        }

        // The requested ids are removed last, and the adapter directory is staged in the
        // transaction.
        adapter.removePluginIds(ids);
        trx.addDir(adapter.getDir());
    }

    PropertyCodec getPropertyCodec();

    EnvMacroManager getMacroManager();

    EnvInstanceResolver createInstanceResolver();
}
