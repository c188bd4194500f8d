/*
 * Implements the environment operations that concrete environments share: installing, previewing,
 * upgrading and uninstalling packages, duplicating processes and module instances, adding and
 * removing JVM settings on processes, allocating ports, and notifying settings listeners. Storage
 * is reached through methods left to subclasses, such as streamModels and genInstanceId, and
 * through other Environment methods. This class works out IDs, names, install-property
 * substitutions and counter values. An install runs group first, then processes, then module
 * instances. prepareInstallPackage validates the request and fills defaults, the preInstall*
 * helpers compute identifiers, directories are registered on the GitTransaction, and listeners are
 * told through fireUpdate.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.fmk2.util.evt.FireListEventsImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.DuplicateInstance;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.depman.LockUtil;
import com.dorsavia.psrv.migration.Migration;
import com.dorsavia.psrv.repo.CSUtil;
import com.dorsavia.psrv.repo.Copyable;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.EnvUtil;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Extension;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.InstanceType;
import com.dorsavia.psrv.repo.JVMSetting;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.WorkCalendar;
import com.dorsavia.psrv.repo.cache.RichProcess;
import com.dorsavia.psrv.repo.fs.EnvInstanceResolver;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.soa.HostInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractEnvironment implements Environment {
	/**
	 * Server backing the process streams, environment cache, options and module resolver used
	 * below; it can be replaced later through setProcessServer.
	 */
	protected ProcessServer srv;

	/**
	 * Vector gives synchronized add and iteration; subscribeSettings does not remove duplicates,
	 * so a listener added twice is called twice.
	 */
	private final Vector<Consumer<CfgEnvSettings>> settingsListeners
													= new Vector<>();
	/**
	 * One generator per host that has its own PORT_RANGE, plus one shared generator under the key
	 * "__env__" for all other hosts; access is guarded by synchronizing on this map.
	 */
	private final Map<String,PortGenerator>	portGenerators = new HashMap<>();
	public AbstractEnvironment(ProcessServer srv) {
		this.srv = srv;
	}
	/* IMPL */
	private static final Log log = Logging.get(AbstractEnvironment.class);

	/**
	 * getNextAvailablePort calls generatePort up to MAX_ATTEMPTS_ALLOCATE_PORT + 1 times, because
	 * the counter is compared only after each call.
	 */
	private static final int MAX_ATTEMPTS_ALLOCATE_PORT = 4;
	/**
	 * Supplies the current list for each supported element type; a type that matches no branch
	 * reaches the throw and fails with its class name.
	 */
	private final FireListEventsImpl events = new FireListEventsImpl(this, type->{
		if (type==ModuleInstance.class) return getModuleInstances();
		if (type==Process.class) return getProcesses();
		if (type==Host.class) return getHosts();
		if (type==ProcessGroup.class) return getGroups();
		if (type==InstalledDistrib.class)  return getInstalledDistribs();
		if (type==Distribution.class)  return getSecondaryDistribs();
		if (type==Extension.class) return getExtensions();
		if (type==WorkCalendar.class) return getCalendarMgr().getCalendars();
		else throw new RuntimeException(type.getName());
	});

	@Override
	public FireListEvents events() { return events; }

	/**
	 * With no real host, the proposal is returned unchanged, even zero or negative. Otherwise the
	 * proposal is kept only if it is positive, unused on that host and inside the host's port
	 * range. For example, proposing 8080 while another process on the host already has 8080 falls
	 * through to getNextAvailablePort.
	 */
	public int getAvailablePort (String processId, String realHostId, int proposedPort) {
		if (realHostId == null) return proposedPort;
		else {
			if (proposedPort > 0 && isPortAvailable(realHostId, proposedPort)
					&& CSUtil.getPortRange(this, realHostId).isInRange(proposedPort)
			) return proposedPort;
			else return getNextAvailablePort(processId, realHostId);
		}
	}

	/**
	 * Scans every process the server knows for one on the same real host with the same port; the
	 * port counts as available only when no such process is found.
	 */
	public boolean isPortAvailable(String realHostId, int proposedPort) {
			return srv
					.streamProcesses()
					.filter(p -> realHostId.equals(p.getRealHostId()))
					.filter(p -> proposedPort == p.getProcess().getPort())
					.findFirst()
					.orElse(null)
					== null;
	}

	/**
	 * Loops while the generator returns a non-positive port. On the fifth call the loop logs an
	 * error and stops, whatever that call returned, and the last generated value is returned and
	 * logged as allocated.
	 */
	@Override public int getNextAvailablePort(String processId, String realHostId) {
		int attempts = 0;
		int port;

		do {
			attempts++;
			port = generatePort(realHostId);
			if (attempts > MAX_ATTEMPTS_ALLOCATE_PORT) {
				log.error("Could not find an available port for process %s on host %s after %d attempts",
						processId, realHostId, MAX_ATTEMPTS_ALLOCATE_PORT);
				break;
			}
		} while (port <= 0);

		log.info("Allocated port %d for process %s on host %s",
					port, processId, realHostId);

		return port;
	}

	private int generatePort(String hostId) {
		// resolve real host
		if (srv != null) {
			// Aliases are resolved first, so the generator choice and the port range apply to the
			// real host.
			hostId = srv.envCache.getHosts().resolveAlias(hostId);
		}

		Host host = getHostById(hostId, true);
		PortGenerator generator = getPortGenerator(host);
		PortRange range = CSUtil.getPortRange(this, hostId);

		// A shared generator must avoid ports on every host that has no PORT_RANGE of its own,
		// because those hosts all draw from the environment range. A host-specific generator only
		// needs to look at its own host.
		Set<String> hosts = generator.isEnv()
				? srv
					.envCache
					.streamHosts()
					.filter(h -> !S.Host.PORT_RANGE.isSet(h.get().asConfig()))
					.map(h -> h.get().getId())
					.collect(Collectors.toSet())
				: Collections.singleton(hostId);
		// Only host-bound processes on the selected hosts are passed in, as the set of processes
		// whose ports the generator sees.
		List<Process> group = srv
				.envCache
				.streamProcesses()
				.filter(p -> p.getType().isHostBound())
				.filter(p -> hosts.contains(p.getRealHostId()))
				.map(RichProcess::getProcess)
				.collect(Collectors.toList());

		return generator.generatePort(group, range);
	}

	private PortGenerator getPortGenerator(Host host) {
		String id = S.Host.PORT_RANGE.isSet(host.asConfig()) ? host.getId() : "__env__";
		PortGenerator generator;
		synchronized (portGenerators) {
			// computeIfAbsent inside the lock makes sure concurrent callers for the same key get
			// the same generator; the flag marks the shared "__env__" one.
			generator = portGenerators.computeIfAbsent(id,_id -> new PortGenerator(id, id.equals("__env__")));
		}
		return generator;
	}

	/* PROCESS-MODULES */
	@Override
	public abstract Stream<? extends ModuleInstance> streamModels();

	/**
	 * Models are indexed by ID first, so plugins can be found even when they live in another
	 * container; Collectors.toMap throws if two models share an ID. Results are keyed by ID, so a
	 * plugin that is both in the container and referenced by an instance appears once. The
	 * returned list is a fresh copy whose order follows the HashMap.
	 */
	@Override public Collection<EnvInstance> getModuleInstances(String containerId, boolean includeImplied, boolean includeDisabled) {
		Map<String,EnvInstance> instances = new HashMap<>();
		Map<String,? extends ModuleInstance> allModels = streamModels()
			.filter(i->includeDisabled||isInstanceEnabled(i))
			.collect(Collectors.toMap(ModuleInstance0::getId, i->i));
		allModels.values().stream()
			.filter(c->containerId.equals(c.getContainerId()))
			.map(this::toEnvInstance)
			.forEach(i->{
				instances.put(i.getId(), i);
				if (includeImplied) { // destructure all plugins as if they where standalone
					for(String id: i.getPluginIds()) {
						// A plugin missing here was either removed by the enabled filter or does
						// not exist; both cases are only logged at debug level.
						ModuleInstance pluginInstance = allModels.get(id);
						if(pluginInstance!=null) {
							EnvInstance plugin = toEnvInstance(pluginInstance);
							// !!!!! these instances are NOT complete !!!!!
							instances.put(id, plugin);
						} else {
							// the plugin may have been filtered out as disabled
							if(log.isDebugEnabled()) log.debug("Plugin %s not found, maybe disabled", id);
						}
					}
				}
			});
		return new ArrayList<>(instances.values());
	}
	/**
	 * An instance counts as enabled exactly when its container process is enabled; the instance's
	 * own settings are not consulted.
	 */
	private boolean isInstanceEnabled(ModuleInstance i) {
		return isProcessEnabled(getProcess(i.getContainerId()));
	}

	/**
	 * A generated ID is written back into req, so the caller sees the chosen ID.
	 * preInstallInstance runs after ID and NAME are set, so a template name or ID prefix replaces
	 * those values. Local config and adapter config are copied first; the minimal substitution
	 * then merges only the resolved install-property values over a clone of them. An update event
	 * is fired only when at least one of these steps changed something.
	 */
	@Override public EnvInstance duplicateInstance(GitTransaction trx, EnvInstance instance, Process container, DuplicateInstance req, EnvInstanceResolver resolver, Config installProps) {
		if (!instance.getType().isClone()) throw new IllegalArgumentException("Available only on clones");
		if (req.id == null) req.id = genInstanceId(instance.getModuleDependency().asConfig());

		Config c = instance.asConfig().clone();
		S.ModuleInstance.ID.set(c, req.id);
		S.ModuleInstance.NAME.set(c, (req.name != null) ? req.name : req.id);
		S.ModuleInstance.DUPLICATED.set(c, true);
		S.ModuleInstance.CONTAINER_ID.set(c, container.getId());
		S.ModuleInstance.DUPLICATE_ID.set(c, instance.getId());

		if (installProps == null)
			installProps = getGroup(container.getGroupId()).getInstallProps();
		RepoInstance template = EnvUtil.getTemplate(instance, this, getRepository());
		preInstallInstance(c, template, installProps);
		EnvInstance clone = createInstance(trx, c, instance.getModule(), template, false, !req.noPlug, resolver);
		// now copy also config overrides, if any
		boolean updated = false;
		if (instance.hasLocalConfig()) {
			updated = true;
			clone.updateConfig(instance.getConfig());
		}
		if (instance.hasLocalAdapterConfig()) {
			updated = true;
			clone.updateAdapterConfig(instance.getAdapterConfig());
		}
		// Uses the non-short-circuit |= so substitution runs even when updated is already true.
		updated |= substituteInstallProps(template, installProps, true,
			adapterConfig->{
				// Starts from the source's local adapter config, or an empty one, so the copied
				// overrides survive and only install-property values are written over them.
				Config cfg = instance.hasLocalAdapterConfig()
					? instance.getAdapterConfig().clone()
					: Configs.create();
				adapterConfig.dumpInto(cfg);
				clone.updateAdapterConfig(cfg);
			},
			newConfig->{
				Config cfg = instance.hasLocalConfig()
					? instance.getConfig().clone()
					: Configs.create();
				newConfig.dumpInto(cfg);
				clone.updateConfig(cfg);
			}
		);

		// copy any plugin configs
		for (String name : instance.getPluginConfigNames()) {
			updated = true;
			clone.setPluginConfigXml(name, instance.getPluginConfigXml(name));
		}

		// auto fill counters
		updated |= autoFillCounters(instance.getModule(), clone);
		// Counters are also filled for each plugin's module, stored on the clone itself.
		for (String pluginId: clone.getPluginIds()) {
			updated |= autoFillCounters(getModuleInstance(pluginId).getModule(), clone);
		}

		// file manager import
		updated |= clone.getFileManager().importFrom(instance);

		if (updated) {
			fireUpdate(ModuleInstance.class, clone);
		}
		return clone;
	}

	/* PRIVATE */
	protected abstract String genInstanceId(Config config);

	/* JVM SETTING */
	@Override public void removeJvmSetting(GitTransaction trx, JVMSetting setting) {
		// Each matching process is copied before it is changed, its directory is registered with
		// the transaction, and one update per process is fired.
		streamProcesses()
			.filter(p->p.getJvmSettings().contains(setting.getId()))
			.map(Copyable::copy)
			.forEach(p->{
				trx.addDir(p.getDir());
				p.removeJvmSetting(setting.getId());
				fireUpdate(Process.class, p);
			});
	}
	@Override public void applyJvmSetting(GitTransaction trx, JVMSetting setting) {
		// Plugin processes and processes that already carry the setting are skipped, so repeating
		// the call adds nothing twice.
		streamProcesses()
			.filter(p->!p.getType().isPlugin())
			.filter(p->!p.getJvmSettings().contains(setting.getId()))
			.map(Copyable::copy)
			.forEach(p->{
				trx.addDir(p.getDir());
				p.addJvmSetting(setting.getId());
				fireUpdate(Process.class, p);
			});
	}
	public void unplugJvmSetting(GitTransaction trx, JVMSetting setting) {
		// Unlike removeJvmSetting, the streamed processes are changed in place, with no copy.
		streamProcesses()
			.filter(p->p.getJvmSettings().contains(setting.getId()))
			.forEach(p->{
				trx.addDir(p.getDir());
				p.removeJvmSetting(setting.getId());
				fireUpdate(Process.class, p);
			});
	}

	/* PACKAGE */
	/* high-level install package */
	@Override public ProcessGroup installPackage (GitTransaction trx, RepoPackage pkg, String version, String hostId, Config installProps, EnvInstanceResolver resolver) {
		// Resolves the version string through the package, then installs with no preset group ID,
		// enabled.
		return installPackage(trx, pkg.getVersion(version), hostId, null, installProps, false, resolver);
	}

	/**
	 * Runs the same ID and name derivation as installPackage but not strict: no distribution rule
	 * or instance limit is checked, and nothing is created. The result only lists the group,
	 * process and module IDs and the resolved install properties that an install would use.
	 */
	@Override public InstallPreview previewInstallPackage(VersionedPackage vp, Config installProps) {
		if (installProps == null) installProps = Configs.create();
		Distribution dis = getDistribution();
		PreInstallPackage result = prepareInstallPackage(vp, null, installProps, dis, false);
		// target process group
		Config cfg = Configs.create(S.ProcessGroup.ID, result.groupId);
		preInstallProcessGroup(cfg, vp, result.installProps);
		InstallPreview res = new InstallPreview(vp);
		res.addGroup(S.ProcessGroup.ID.get(cfg));
		// processes
		for (Process ps : vp.getProcesses()) {
			// packageGroups is non-empty once the package has been installed at least once, so
			// only the first install creates plugin containers.
			if (ps.getType() == ProcessType.PLUGIN_CONTAINER && !result.packageGroups.isEmpty()) {
				// skip processes of type plugin container to avoid double installation
				// only plugin containers does not have children (modules and other processes)
				continue;
			}
			previewInstallProcess(dis, vp, result.installProps, ps, res);
		}
		return res;
	}

	@Override public ProcessGroup installPackage (GitTransaction trx, VersionedPackage vp, String hostId, String groupId, Config installProps, boolean disabled, EnvInstanceResolver resolver) {
		Distribution dis = getDistribution();
		// Strict mode enforces the distribution rule and the maximum instance count before
		// anything is created.
		PreInstallPackage result = prepareInstallPackage(vp, groupId, installProps, dis, true);

		// target process group
		Config cfg = Configs.create(
				S.ProcessGroup.ID, result.groupId,
				S.ProcessGroup.ENABLED, !disabled,
				S.ProcessGroup.PACKAGE_ID, vp.getPackageId(),
				S.ProcessGroup.VERSION, vp.getVersion(),
				S.ProcessGroup.DESCRIPTION, vp.getDescription());
		// The group ID is computed before createGroup, and the group directory is registered with
		// the transaction before processes are installed into it.
		preInstallProcessGroup(cfg, vp, result.installProps);
		ProcessGroup g = createGroup(cfg);
		trx.addDir(g.getDir());
		// The resolved install properties, including the schema defaults, are stored on the group;
		// updatePackageVersion and duplicateProcess reuse them later.
		g.setInstallProps(result.installProps);

		if (vp.isDeprecated()) {
			log.warn("Installing deprecated package %s", vp);
		} else {
			log.info("Installing package %s (version %s, groupId %s)",
					g.getPackageId(), vp.getVersion(), g.getId());
		}
		if (srv.opt.getSetup().isAllowIvyResolution()) {
			srv.modResolver.ensureProperlyResolved(ActivityManager.DUMMY, vp, getDistribution());
		}
		// clone processes
		for (Process ps : vp.getProcesses()) {
			if (ps.getType() == ProcessType.PLUGIN_CONTAINER && !result.packageGroups.isEmpty()) {
				// skip processes of type plugin container to avoid double installation
				// only plugin containers does not have children (modules and other processes)
				continue;
			}
			installProcess(trx, vp, hostId, g, result.installProps, ps, resolver);
		}
		return g;
	}

	/**
	 * In strict mode, a present distribution must contain a rule for the package; without a
	 * distribution, installs are allowed only if the server option permits it. Schema defaults are
	 * written into installProps, which is the caller's object when one was passed.
	 */
	private PreInstallPackage prepareInstallPackage(VersionedPackage vp, String groupId, Config installProps, Distribution dis, boolean strict) {
		if (strict && dis != null) {
			PackageRule rule = dis.getPackageRule(vp.getPackageId());
			if (rule == null) throw new IllegalArgumentException("Cannot install "+vp.getPackageId()+", not part of the distribution");
		} else if (strict && !srv.opt.allowPackageInstallWithoutDist())
			throw new IllegalStateException("Cannot install packages without installing a distribution first");

		if (installProps == null) installProps = Configs.create();
		Schema installSchema = vp.getInstallSchema();
		if (installSchema != null) {
			installSchema.fillDefaults(installProps);
		}

		Collection<ProcessGroup> packageGroups = getPackageGroups(vp.getPackageId());
		// Counts existing groups of the package; with getMaxInstances() of 1 and one group already
		// present, 1 >= 1 and the install is refused.
		if (strict && packageGroups.size() >= vp.getMaxInstances()) throw new IllegalStateException("Package cannot be installed more than "+vp.getMaxInstances()+" times");

		// A singleton package installed for the first time without an explicit group ID uses its
		// package ID as the group ID.
		if (groupId == null && (vp.getMaxInstances() <= 1) && packageGroups.isEmpty()) {
			// if a group ID is not provided and package is singleton
			// the package ID is used as group ID
			groupId = vp.getPackageId();
		}
		return new PreInstallPackage(groupId, installProps, packageGroups);
	}

	/**
	 * Carries the outcome of prepareInstallPackage: the chosen group ID (possibly null), the
	 * install properties with defaults filled in, and the groups already installed for the
	 * package.
	 */
	private static class PreInstallPackage {
		public final String groupId;
		public final Config installProps;
		public final Collection<ProcessGroup> packageGroups;

		public PreInstallPackage(String groupId, Config installProps, Collection<ProcessGroup> packageGroups) {
			this.groupId = groupId;
			this.installProps = installProps;
			this.packageGroups = packageGroups;
		}
	}

	/* PROCESS */
	@Override public Process duplicateProcess (GitTransaction trx, Process ps, String newId, boolean disabled, EnvInstanceResolver resolver, Config installProps) {
		if (!ps.isCloneable()) throw new IllegalArgumentException("Process not cloneable: "+ps.getId());
		Config cfg = ps.asConfig().clone();
		ProcessGroup group = getGroup(ps.getGroupId());
		if (installProps == null) {
			installProps = group.getInstallProps();
		}
		preInstallProcess(cfg, ps, installProps, newId);
		// Read back from cfg because preInstallProcess may have derived or numbered the ID.
		newId = S.Process.ID.get(cfg); // prepared ID
		S.Process.PORT.remove(cfg);
		S.Process.DUPLICATED.set(cfg, true);
		S.Process.ENABLED.set(cfg, !disabled);
		// set unique name, if currently used
		String newName = S.Process.NAME.get(cfg);
		if (streamProcesses().anyMatch(p->newName.equals(p.getName())))
			S.Process.NAME.set(cfg, newId);
		// create clown process
		Process newProcess = createProcess(cfg);
		// target process interfaces
		ps.copyDeps(newProcess);
		newProcess.setLogLevels(ps.getLogLevels().getLevels());
		// copy files
		newProcess.getFileManager().importFrom(ps);
		fireUpdate(Process.class, newProcess);
		// clone instances
		for (EnvInstance i: getModuleInstances(ps.getId(), false, true)) /*includeDisabled*/ {
			duplicateInstance(trx, i, newProcess, new DuplicateInstance(), resolver, installProps);
		}
		return newProcess;
	}

	/**
	 * Mirrors installProcess without creating anything: the template ID is cleared so
	 * preInstallProcess generates a fresh one, and each module instance of the process is added to
	 * the preview.
	 */
	private void previewInstallProcess(Distribution dis, VersionedPackage vp, Config installProps, Process ps, InstallPreview res) {
		Config cfg = ps.asConfig().clone();
		// unset process ID, so allow the clone to replace it
		cfg.set(S.Process.ID, null);
		preInstallProcess(cfg, ps, installProps, null);
		res.addProcess(ps.getType(), S.Process.ID.get(cfg), S.Process.NAME.get(cfg), S.Process.KEY.get(cfg));
		for(RepoInstance i: vp.getModuleInstances(dis, ps.getId())) {
			previewInstallInstance(cfg, i, installProps, res);
		}
	}
	private void installProcess(GitTransaction trx, VersionedPackage pkg, String hostId, ProcessGroup group, Config installProps, Process ps,
								EnvInstanceResolver resolver) {
		Config cfg = ps.asConfig().clone();
		// The template config is cleaned and its ID cleared before the new identifiers are
		// derived, so the clone does not keep the template's process ID.
		CSUtil.cleanProcessTemplate(cfg);
		// unset process ID, so allow the clone to replace it
		cfg.set(S.Process.ID, null);
		preInstallProcess(cfg, ps, installProps, null);
		// The new process gets the clone variant of the template type, the target group and the
		// host.
		Configs.fill(cfg, S.Process.TYPE, ProcessType.clone(ps.getType()), S.Process.GROUP_ID, group.getId(),
				S.Process.HOST_ID, hostId);

		// TODO Fix scheduling type, remove later
		Migration.fixSchedulingType(cfg, ps.getType());

		// create clown process
		Process newProcess = createProcess(cfg);
		// Registered with the transaction before instances are installed into the process.
		trx.addDir(newProcess.getDir());
		// target process interfaces
		ps.copyDeps(newProcess);
		fireUpdate(Process.class, newProcess);

		// Module instances are chosen with the distribution that applies to the new process, and
		// installed one at a time into it.
		Distribution processDist = EnvUtil.getProcessDistribution(newProcess, this, srv.getRepository());
		for(RepoInstance i: pkg.getModuleInstances(processDist, ps.getId())) {
			installInstance(trx, newProcess, i, installProps, resolver);
		}
	}

	/**
	 * Clone-type processes take their name and ID prefix from their template. Install-property
	 * placeholders are resolved, and a name ending in "#" is numbered against existing process
	 * names. Without a prefix, the name with non-word characters other than "-" removed is used.
	 * For example, "Feed #" with "Feed 1" existing becomes "Feed 2", prefix "Feed2", and the ID
	 * becomes "FEED2" or "FEED2-1" if that is taken.
	 */
	private void preInstallProcess(Config cfg, Process ps, @Nullable Config installProps, String newId) {
		if (ps.getType().isClone()) {
			// use the name and the ID prefix that are part
			// of the template
			ps = CSUtil.getTemplate(this, ps);
		}
		String processIdPrefix = ps.getIdPrefix();
		String name = ps.getName();

		if (installProps != null) {
			InstallPropResolver resolver = new InstallPropResolver(installProps);
			if (processIdPrefix != null) processIdPrefix = resolver.evaluate(processIdPrefix);
			name = resolver.evaluate(name);
		}
		// Modifier pattern
		if ((name != null) && (name.endsWith("#"))) {
			name = nextProcess(name, Process::getName, UnaryOperator.identity());
		}

		if (processIdPrefix == null && name != null) processIdPrefix = name.replaceAll("[^\\w_\\-]", "");
		// An explicit new ID overrides both the derived name and the prefix.
		if (newId != null) name = processIdPrefix = newId;
		Configs.fill(cfg, S.Process.ID, genProcessId(processIdPrefix), S.Process.NAME, name);
	}

	/**
	 * Whitespace is turned into underscores first. A trailing "#" is numbered against existing
	 * process IDs in upper case, so "feed_#" gives "FEED_1" when that is free. Otherwise the
	 * prefix is upper-cased and "-1", "-2", and so on are appended until hasProcessId says the ID
	 * is unused; the loop ends only when it finds one.
	 */
	private String genProcessId(String idPrefix) {
		if (idPrefix == null) return null;
		idPrefix = idPrefix.replaceAll("\\s+","_");

		// not ideal, but should work most of the times
		if (idPrefix.endsWith("#")) {
			return nextProcess(idPrefix, Process::getId, String::toUpperCase);
		} else {
			idPrefix = idPrefix.toUpperCase();
			for (int i = 0; ; i++) {
				String id = idPrefix;
				if (i > 0) id += "-" + i;
				if (!hasProcessId(id)) return id;
			}
		}
	}

	/**
	 * Collects the chosen attribute of every process and numbers the pattern against that set.
	 */
	private String nextProcess(String pattern, Function<Process, String> processGetter, UnaryOperator<String> postProcess) {
		Set<String> existing = streamProcesses().map(processGetter)
				.collect(Collectors.toSet());
		return nextIdentifier(pattern, existing, postProcess);
	}
	/**
	 * Same as nextProcess, but checks candidates against module instances.
	 */
	private String nextModule(String pattern, Function<ModuleInstance, String> moduleGetter, UnaryOperator<String> postProcess) {
		Set<String> existing = streamModels().map(moduleGetter)
				.collect(Collectors.toSet());
		return nextIdentifier(pattern, existing, postProcess);
	}
	/**
	 * Every "#" is replaced by the counter, starting at 1, and postProcess is applied before the
	 * check. With pattern "x-#", lower-casing, and existing {"x-1", "x-2"}, the result is "x-3".
	 * The loop has no upper bound.
	 */
	private String nextIdentifier(String pattern, Set<String> existing, UnaryOperator<String> postProcess) {
		if (!pattern.contains("#")) throw new IllegalStateException("Illegal pattern does not contain #: "+pattern);
		int counter = 1;
		while (true) {
			String id = postProcess.apply(pattern.replace("#", String.valueOf(counter)));
			if(log.isDebugEnabled()) log.debug("Testing generated name with " + id);
			if (!existing.contains(id)) {
				return id;
			}
			counter++;
		}
	}

	/**
	 * Resolves install properties inside the package's group ID prefix, then turns the prefix into
	 * a unique group ID.
	 */
	private void preInstallProcessGroup(Config cfg, VersionedPackage vp, Config installProps) {
		String idPrefix = vp.getGroupIdPrefix();
		if (installProps != null) {
			InstallPropResolver resolver = new InstallPropResolver(installProps);
			if (idPrefix != null) idPrefix = resolver.evaluate(idPrefix);
		}
		Configs.fill(cfg, S.ProcessGroup.ID, genGroupId(idPrefix));
	}

	/**
	 * Upper-cases the prefix and appends "-1", "-2", and so on until getGroup finds no group with
	 * that ID; a null prefix yields null.
	 */
	private String genGroupId(String idPrefix) {
		if (idPrefix == null) return null;
		for (int i = 0; ; i++) {
			String id = idPrefix.toUpperCase();
			if (i > 0) id += "-" + i;
			if (getGroup(id, false)==null) return id;
		}
	}

	/* INSTANCE */
	private void previewInstallInstance(Config process, RepoInstance i, Config installProps, InstallPreview res) {
		Config c = i.asConfig().clone();
		S.ModuleInstance.TYPE.set(c, InstanceType.CLONE);
		S.ModuleInstance.ID.set(c, null);
		S.ModuleInstance.KEY.set(c, i.getKey());
		S.ModuleInstance.CONTAINER_ID.set(c, S.Process.ID.get(process));
        preInstallInstance(c, i, installProps);
        String id = S.ModuleInstance.ID.get(c);
        if (id == null || hasModuleInstance(id))
            id = genInstanceId(i.getModuleDependency().asConfig());

		InstallPreview.IPItem item = res.addModule(i, id, S.ModuleInstance.NAME.get(c), S.ModuleInstance.KEY.get(c));
        // Uses full, not minimal, substitution; addPreviewProps then keeps only the properties
        // whose source value contains an install placeholder.
        substituteInstallProps(i, installProps, false,
				ac->addPreviewProps(ac, i.getAdapterConfig(), "adapter.", item),
				cf->addPreviewProps(cf, i.getConfig(), "", item));
	}
	/**
	 * Adapter properties are listed under the "adapter." prefix, main config properties with no
	 * prefix. A null source adds nothing, and a missing value reads as an empty string.
	 */
	private static void addPreviewProps(Config dst, Config src, String prefix, InstallPreview.IPItem item) {
		if (src != null) {
			for (String pty : src.propertyNames()) {
				if (src.getString(pty, "").contains("${install.")) {
					item.addProperty(prefix+pty, dst.getString(pty));
				}
			}
		}
	}

	/**
	 * The module version is locked against the distribution for the destination's package before
	 * the module is looked up. After creation the directory is registered with the transaction.
	 * Install properties are substituted and counters are filled for the module and every plugin,
	 * and one update event is fired if any of that changed the instance.
	 */
	public void installInstance(GitTransaction trx, Process dest, RepoInstance src, @NotNull Config installProps, EnvInstanceResolver resolver) {
		Config c = src.asConfig().clone();
		S.ModuleInstance.TYPE.set(c, InstanceType.CLONE);
		S.ModuleInstance.ID.set(c, null);
		S.ModuleInstance.KEY.set(c, src.getKey());
		S.ModuleInstance.CONTAINER_ID.set(c, dest.getId());
        preInstallInstance(c, src, installProps);

        Dependency mod = LockUtil.lockVersion(getDistribution(), dest.getPackageId(), src.getModuleDependency());
        VersionedModule module = getRepository().modules().getModule(mod);

		EnvInstance envInstance = createInstance(trx, c, module, src, true, true, resolver);
		trx.addDir(envInstance.getDir());
		boolean fireNeeded = substituteInstallProps(src, installProps, false, envInstance::updateAdapterConfig, envInstance::updateConfig);
		fireNeeded |= autoFillCounters(module, envInstance);

		// go through plugin instances to fill up counters
		for (String pluginId : envInstance.getPluginIds()) {
			fireNeeded |= autoFillCounters(getModuleInstance(pluginId).getModule(), envInstance);
		}

		if (fireNeeded) {
			fireUpdate(ModuleInstance.class, envInstance);
		}
	}
	/* minimal - only fills config values that have "${install*" instruction, others do not matter */
	private static boolean substituteInstallProps(RepoInstance src, @NotNull Config installProps, boolean minimal, Consumer<Config> setAdapterConfig, Consumer<Config> setConfig) {
		String adt = src.getAdapterConfigXml();
		boolean fireNeeded = false;
		InstallPropResolver resolver = new InstallPropResolver(installProps);
		if (adt != null && adt.contains("${")) {
			fireNeeded = true;
			Config ad = Configs.create();
			if (minimal) copyPropsContainingInstallProps(src.getAdapterConfig(), ad, resolver);
			else src.getAdapterConfig().dumpInto(ad, resolver);
			setAdapterConfig.accept(ad);
		}
		String conf = src.getConfigXml();
		if (conf != null && conf.contains("${install.")) {
			fireNeeded = true;
			// it is supported to leave free params in the instance options
			Config cf = Configs.create();
			if (minimal) copyPropsContainingInstallProps(src.getConfig(), cf, resolver);
			else src.getConfig().dumpInto(cf, resolver);
			setConfig.accept(cf);
		}
		return fireNeeded;
	}

	/**
	 * Used for both adapter and main configs despite its parameter name; each matching value is
	 * resolved before it is set in the destination.
	 */
	private static void copyPropsContainingInstallProps(Config adapterConfig, Config ad, InstallPropResolver resolver) {
		for(String pty: adapterConfig.propertyNames()) {
			String value = adapterConfig.getString(pty);
			if (value.contains("${install")) ad.set(pty, resolver.evaluate(value));
		}
	}

	/**
	 * Each schema property with a counter gets the next value, which is written even if a value is
	 * already set. Modules configurable in the target store it in the plugin config named after
	 * the module; other modules store it in the instance's own config. Returns true if at least
	 * one counter property exists.
	 */
	@Override public boolean autoFillCounters(VersionedModule module, EnvInstance envInstance) {
		AtomicBoolean res = new AtomicBoolean();
		// fill config counters
		module.getSchema().getProperties().stream()
				.filter(p -> p.getCounter()!=null)
				.forEach(p -> {
					if(module.isConfigurableInTarget()) { // config will be stored as a plugin config
						String pluginName = module.getName();
						Config pluginConfig = envInstance.writablePluginConfig(pluginName);
						p.set(pluginConfig, String.valueOf(incrementCounterPlugin(envInstance.getId(), p, pluginName)));
						envInstance.setPluginConfig(pluginName, pluginConfig);
					} else {
						Config cfg = envInstance.writableConfig();
						// TODO: Handle direct plugins to instance and parent / child instances in the process
						p.set(cfg, String.valueOf(incrementCounter(envInstance.getId(), p)));
						envInstance.updateConfig(cfg);
					}
					res.set(true);
		});
		return res.get();
	}

	/**
	 * Other instances' values are read, but this instance's own is ignored, so re-filling does not
	 * count itself. With values 3 and 5 elsewhere the result is 6; with none it is 1, because max
	 * starts at 0.
	 */
	private int incrementCounter(String instanceId, Property<?> pty, Predicate<EnvInstance> isConcerned, Function<EnvInstance, Config> configFunction) {
		AtomicInteger max = new AtomicInteger();
		streamModels()
				.filter(m->!instanceId.equals(m.getId()))
				.map(this::toEnvInstance)
				.filter(isConcerned)
				.forEach(m->{
					Config config = configFunction.apply(m);
					if(config != null && config.isSet(pty)) {
						int value = config.getInt(pty.getName());
						if(value>max.get()) max.set(value);
					}
				});
		return max.get()+1;
	}

	/**
	 * Only instances that carry the named plugin count, and the value is read from their config
	 * for that plugin.
	 */
	private int incrementCounterPlugin(String instanceId, Property<?> pty, String pluginName) {
		Predicate<EnvInstance> isConcerned = m -> m.getPluginIds().contains(pluginName);
		Function<EnvInstance, Config> configFunction = m -> m.getPluginConfig(pluginName);
		return incrementCounter(instanceId, pty, isConcerned, configFunction);
	}


	/**
	 * Only instances whose module has a publish schema and whose schema defines a property of the
	 * same name with the same counter take part.
	 */
	private int incrementCounter(String instanceId, Property<?> pty) {
		Predicate<EnvInstance> isSchemaAvailable = m->m.getModule().getPublishSchema()!=null;
		Predicate<EnvInstance> isConfigPresent = m->{
			Property<?> other = m.getSchema().get(pty.getName(), false);
			return(other!=null && Objects.equals(pty.getCounter(), other.getCounter()));
		};

		return incrementCounter(instanceId, pty, isSchemaAvailable.and(isConfigPresent), ModuleInstance0::getConfig);
	}

	/**
	 * The name and ID prefix are resolved against the install properties. A trailing "#" is
	 * numbered against existing module names, or against existing IDs in lower case; an ID prefix
	 * without "#" is just lower-cased, so "Feed-#" gives "feed-1" when that is free. If either
	 * value is null in the source, cfg keeps its current entry.
	 */
	private void preInstallInstance(Config cfg, RepoInstance src, @NotNull Config installProps) {
		InstallPropResolver resolver = new InstallPropResolver(installProps);
		String name = src.getName();
		if(name!=null) {
			name = resolver.evaluate(name);
			if (name.endsWith("#")) {
				name = nextModule(name, ModuleInstance0::getName, UnaryOperator.identity());
			}
			S.ModuleInstance.NAME.set(cfg, name);
		}
		String idPrefix = src.getIdPrefix();
		if(idPrefix!=null) {
			idPrefix = resolver.evaluate(idPrefix);
			idPrefix = idPrefix.endsWith("#")
					? nextModule(idPrefix, ModuleInstance0::getId, String::toLowerCase)
					: idPrefix.toLowerCase();
			S.ModuleInstance.ID.set(cfg, idPrefix);
		}
	}

	/* UPDATE */
	public void updatePackageVersion(GitTransaction trx, ProcessGroup grp, VersionedPackage pkg, EnvInstanceResolver resolver)
			throws Exception {
		// Works on a copy of the group. The previous version is cleared when the version does not
		// change and otherwise keeps the old one, so re-applying the same version leaves no trace
		// of an upgrade.
		grp = grp.copy();
		if (pkg.getVersion().equals(grp.getVersion())) grp.setPreviousVersion(null);
		else grp.setPreviousVersion(grp.getVersion());
		grp.setVersion(pkg.getVersion());
		grp.save();
		trx.addDir(grp.getDir());

		// New processes are placed on the host of the first process in the group that has one, or
		// on no host when none has.
		String hostId = findAnyUsedHost(grp); // aka place the new processes onto this host

		// first,  update/clone processes
		for (Process p : pkg.getProcesses()) {
			Process clone = findProcessWithKey(grp, p.getKey());

			if (clone==null) {
				// A missing plugin container is not installed when a plugin container with the
				// same key already exists anywhere in the environment.
				if (p.getType() == ProcessType.PLUGIN_CONTAINER &&
						streamProcesses()
								.filter(process -> process.getType() == ProcessType.PLUGIN_CONTAINER)
								.anyMatch(process -> Objects.equals(process.getKey(), p.getKey()))) {
					// double installation. It is a plugin container
					continue;
				}
				installProcess(trx, pkg, hostId, grp, grp.getInstallProps(), p, resolver);
			} else if (clone.isCloneable()!=p.isCloneable()) {
				// only cloneable flag can be updated
				clone = clone.copy();
				S.Process.CLONEABLE.set(clone.asConfig(), p.isCloneable());
				clone.save();
			}
		}

		// delete removed processes
		for (Process ps : getProcesses(grp)) {
			// A process with no key, or with a key the new package version no longer defines, is
			// deleted.
			if (ps.getKey()==null || pkg.getProcessByKey(ps.getKey())==null) {
				log.warn("Deleting orphaned process %s", ps);
				deleteProcess(trx, ps, true);
			}
		}

		// update or clone all instances
		Config installProps = grp.getInstallProps();
		for (RepoInstance i: pkg.getModuleInstances()) {
			String key = i.getKey();
			List<? extends ModuleInstance> instances = streamModuleInstances(grp, true)
					.filter(mi -> key.equals(mi.getKey()))
					.collect(Collectors.toList());
			// Instances are matched by key; a new key is installed into the group process whose
			// key matches the template container, and existing matches only get their module and
			// adapter versions updated.
			if (instances.isEmpty()) {
				final Process dest = findDestinationProcess(pkg, grp, i);
				// if process was deleted we can not install the instance
				if (dest != null)
					installInstance(trx, dest, i, installProps, resolver);
			} else {
				for (ModuleInstance mi: instances) {
					mi = mi.copy();
					mi.setModuleVersion(i.getModuleDependency().getRevision());
					mi.setAdapterVersion(i.getAdapterVersion());
					mi.save();

					// Only instance.xml is registered, because only the version fields are saved
					// here.
					trx.addDir(new File(mi.getDir(), "instance.xml"));
					EnvInstance envInstance = toEnvInstance(mi);
					envInstance.setInstanceResolver(resolver);
					fireUpdate(ModuleInstance.class, envInstance);
				}
			}
		}

		// delete removed instances
		streamModuleInstances(grp,true).forEach(instance -> {
			if (pkg.getInstanceByKey(instance.getKey())==null) {
				log.warn("Deleting orphaned instance %s", instance);
				deleteInstance(trx, toEnvInstance(instance));
			}
		});
		fireUpdate(ProcessGroup.class, grp);
	}

	/**
	 * Maps the template container ID to its key, then to the group process with that key. Returns
	 * null when the package has no such container or the group has no process with that key.
	 */
	private Process findDestinationProcess(VersionedPackage pkg, ProcessGroup group, ModuleInstance instance) {
		Process container = pkg.getProcess(instance.getContainerId(), false);
		if (container!=null) {
			return findProcessWithKey(group, container.getKey());
		} else {
			log.error("Could not find container for instance %s", instance);
			return null;
		}
	}

	/**
	 * Objects.equals lets a null key match a process whose key is also null; the first match in
	 * iteration order wins.
	 */
	private Process findProcessWithKey(ProcessGroup grp, String key) {
		for (Process p: getProcesses(grp)) {
			if (Objects.equals(p.getKey(), key))
				return p;
		}
		return null;
	}

	private String findAnyUsedHost(ProcessGroup grp) {
		for (Process p: getProcesses(grp)) {
			if (p.getHostId()!=null)
				return p.getHostId();
		}
		return null;
	}

	/* MISC */
	@Override public Collection<Config> getHostsAsConfig() {
		return getHosts().stream().map(HostInfo::toConfig).collect(Collectors.toList());
	}
	/**
	 * Merges the process schemas of every enabled instance in the process, implied plugins
	 * included. Each documentation block is prefixed by two newlines, and documentation is set
	 * only when at least one block exists.
	 */
	@Override public Schema getProcessExtraSchema(String processId) {
		SchemaImpl res = new SchemaImpl();
		StringBuilder doc = new StringBuilder();
		for (EnvInstance instance: getModuleInstances(processId, true, false)) {
			Schema schema = instance.getProcessSchema();
			if (schema != null) {
				res.importSchema(schema);
				String d = schema.getDocumentation();
				if (d != null) doc.append("\n\n").append(d);
			}
		}

		if (doc.length()> 0) res.setDocumentation(doc.toString());
		return res;
	}

	/**
	 * A new settings wrapper is built from the current settings config on each call.
	 */
	@Override public CfgEnvSettings getSettings() { return new CfgEnvSettings(getSettingsConfig()); }

	@Override public ProcessServer getServer() {
		return srv;
	}
	@Override
	public void uninstallPackage(GitTransaction trx, String packageId) {
		// Deletes every group installed from the package, one group at a time, within the same
		// transaction.
		for (ProcessGroup group : getPackageGroups(packageId)) {
			deleteGroup(trx, group.getId(), null);
		}
	}

	@Override public void subscribeSettings(Consumer<CfgEnvSettings> listener) {
		settingsListeners.add(listener);
	}

	/**
	 * Each listener's exception is logged and caught, so the remaining listeners are still
	 * notified.
	 */
	public void fireSettingsUpdate(CfgEnvSettings config) {
		for (Consumer<CfgEnvSettings> listener: settingsListeners)
			try { listener.accept(config); } catch(Exception e) { log.error(e, e); }
	}

	public void setProcessServer(ProcessServer srv) {
		this.srv = srv;
	}
}
