/*
 * Answers process configuration requests by building one Config per process from the environment's
 * module instances, and applies single-property updates to a module instance's stored
 * configuration. getConfig picks the main process, and getConfig0 then assembles optional process
 * info plus one "opaque" node per module instance and per external dependency. Every config placed
 * in an opaque node passes through mergeConfigs, which dumps the raw config through a
 * PsrvVariableResolver built with the current runDirRoot. updateProperty finds the target node
 * with path, sets the value on the result of clone(), and stores it through the environment's
 * gt().commitDir.
 */
package com.dorsavia.psrv.service;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.LauncherBuilder;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.EnvUtil;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.fs.DistribUtil;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.config.ProcessConfig;
import com.dorsavia.soa.config.UpdatePropertyRequest;
import com.dorsavia.soa.config.UpdatePropertyResult;
import com.dorsavia.soa.config.impl.AbstractConfigService;
import com.dorsavia.soa.config.impl.PC;
import com.dorsavia.soa.config.impl.ProcessConfigImpl;
import com.dorsavia.soa.config.impl.UpdatePropertyResultImpl;
import com.dorsavia.soa.impl.RemoteProcessInfo;
import com.dorsavia.util.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Builds process configurations from the module instances of the environment
 * and updates module instance properties on request.
 */
public class PsrvConfigService extends AbstractConfigService {
	private static final Log log = Logging.get(PsrvConfigService.class);

	private final Environment env;
	private final ProcessServer srv;
	/**
	 * Null until setRunDirRoot is called; the resolver then yields "." for runDir and the bare
	 * instance id for instanceDir.
	 */
	private String runDirRoot;

	public PsrvConfigService(SOAContext ctx, ProcessServer srv) {
		super(ctx);
		this.srv = srv;
		this.env = srv.getEnvironment();
		fireReady();
	}

	@Override
	public Promise<ProcessConfig> getConfig(String processId, Config variables) {
		com.dorsavia.psrv.repo.Process ps = env.getProcess(processId);
		// A container backup takes its enabled flag, type and module instances from its main
		// process, but its own id, name, port and distribution version are still used below.
		com.dorsavia.psrv.repo.Process main = ps.getType() == ProcessType.CONTAINER_BACKUP ? env.getProcess(ps.getMainId()) : ps;
		// The config is built inside the promise, and any exception thrown while building it is
		// logged through fail.
		return Promise.of(() -> getConfig0(main, ps, variables)).fail(t -> log.error(t, t));
	}

	private ProcessConfig getConfig0(com.dorsavia.psrv.repo.Process main, com.dorsavia.psrv.repo.Process ps, Config variables) {
		if (!main.isEnabled()) {
			throw new IllegalArgumentException("Process " + main.getId() + " is disabled");
		}
		Config cfg = Configs.create();
		cfg.setCodec(env.getPropertyCodec());

		String hostId = srv.getProcessMapping().getHostFromProcess(ps.getId());
		Host host = null;
		// Process info is added only when the process has a mapped host, a positive port and a
		// non-GUI main type; otherwise host stays null and host.* variables resolve to a NO-HOST
		// marker.
		if (hostId != null && ps.getPort() > 0 && !main.getType().isGUI()) {
			host = env.getHostById(hostId, true);
			RemoteProcessInfo pi = new RemoteProcessInfo(ps.getId(), ps.getPort(), host);
			cfg.addNode("processInfo", pi.asConfig());
		} else {
		    if(log.isDebugEnabled()) {
                log.debug("Process is not a server (missing host or port)");
            }
		}

		PC.NAME.set(cfg, ps.getName());
		cfg.set("processId", ps.getId());

		// Super processes get their instances aggregated by LauncherBuilder; other processes use
		// the instances of the main process from the environment.
		Collection<EnvInstance> instances = main.getType() == ProcessType.SUPER_PROCESS ? LauncherBuilder.aggregateModuleInstances(main, srv) : srv.getEnvironment().getModuleInstances(main.getId(), true, false);
		String customDist = ps.getDistributionVersion();
		// A per-process distribution version narrows the instances to those present in that
		// version of the installed distribution.
		if (customDist != null) {
			String distId = env.getInstalledDistrib().getDistribution().getDistributionId();
			Distribution dis = srv.getRepository().getDistribution(distId, customDist);
			instances = DistribUtil.filterModuleInstances(instances, dis);
		}
		// Collectors.toMap throws IllegalStateException on duplicate instance ids, which fails the
		// whole request.
		Map<String, EnvInstance> moduleInstanceMap = instances.stream().collect(Collectors.toMap(ModuleInstance0::getId, inst -> inst));
		Collection<EnvInstance> moduleInstances = moduleInstanceMap.values();

		for (EnvInstance instance : moduleInstances) {
			Config opaque = Configs.create();
			PC.opaque.NAME.set(opaque, instance.getName());
			PC.opaque.INSTANCE_ID.set(opaque, instance.getId());
            VersionedModule vMod = EnvUtil.getVersionedModule(instance, srv, env);
            PC.opaque.BUILDER.set(opaque, vMod.getConfigBuilderClass());
            PC.opaque.MODULE_DEPENDENCY.set(opaque, getModuleDependency(vMod.asDependency()));
			PC.opaque.IS_HOT_BACKUP.set(opaque, vMod.isHotBackup());
            if (instance.isPlugin()) {
                // Targets are the instances whose plugin ids include this plugin; e.g. if A and B
                // both list plugin P, PLUGIN_TARGETS for P becomes "A,B".
                List<String> targetIds = moduleInstances.stream().filter(mod -> mod.getPluginIds().contains(instance.getId())).map(ModuleInstance0::getId).collect(Collectors.toList());
                PC.opaque.PLUGIN_TARGETS.set(opaque, StringUtils.join(",", targetIds));

                if (vMod.isConfigurableInTarget()) {
                    for (String targetId : targetIds) {
                        // Each target holding a config for this plugin's module name gets a
                        // targetConfig node that pairs the target id with that config, resolved in
                        // the context of the plugin instance.
                        Config pluginConfig = moduleInstanceMap.get(targetId).getPluginConfig(vMod.getName());
                        if (pluginConfig != null) {
                            Config targetConfig = Configs.create(PC.opaque.targetConfig.TARGET_ID, targetId);
                            targetConfig.addNode("config", mergeConfigs(instance, main, host, mi -> pluginConfig, variables));
                            opaque.addNode("targetConfig", targetConfig);
                        }
                    }
                }
            }
            // The instance's own config is resolved against the main process and the host found
            // above.
            opaque.addNode("config", mergeConfigs(instance, main, host, mi -> EnvUtil.getConfig(mi, srv), variables));

            Dependency adapterDependency = EnvUtil.getAdapterDependency(instance, srv, env);
            if (adapterDependency != null) { // only if the module has an adapter
                opaque.addNode("adapterConfig", mergeConfigs(instance, main, host, inst -> EnvUtil.getAdapterConfig(inst, srv), variables));
            }
			cfg.addNode("opaque", opaque);
		}

		// External dependencies get synthetic ids "__ext-dep-0", "__ext-dep-1", ... in list order
		// and an empty config, so only their builder and dependency are set.
		List<VersionedModule> externalDeps = this.env.getExtensionManager().getExternalDeps(moduleInstances);
		for (int i = 0; i < externalDeps.size(); i++) {
		    Config opaque = Configs.create();
            PC.opaque.INSTANCE_ID.set(opaque, "__ext-dep-" + i);
            VersionedModule vMod = externalDeps.get(i);
            PC.opaque.BUILDER.set(opaque, vMod.getConfigBuilderClass());
            PC.opaque.MODULE_DEPENDENCY.set(opaque, getModuleDependency(vMod.asDependency()));
            opaque.addNode("config", Configs.create());
            cfg.addNode("opaque", opaque);
        }

		if (log.isDebugEnabled()) {
			log.debug("Replying with config: " + cfg);
		}
		return new ProcessConfigImpl(cfg);
	}

	private Config mergeConfigs(EnvInstance instance, com.dorsavia.psrv.repo.Process ps, Host host, Function<EnvInstance, Config> getConfig, Config variables) {
        Config res = Configs.create();
        // A null config from the supplier yields an empty result instead of null, so callers can
        // add the node unconditionally.
        Config cfg = getConfig.apply(instance);
        if (cfg != null) {
            PsrvVariableResolver resolver = new PsrvVariableResolver(env, instance, variables, ps, host, runDirRoot, cfg);
            cfg.dumpInto(res, resolver);
        }
        return res;
    }

	public void setRunDirRoot(String runDirRoot) {
		this.runDirRoot = runDirRoot;
	}

	/**
	 * E.g. org "a", name "b", revision "1.0" gives "a:b:1.0".
	 */
	private String getModuleDependency(Dependency dep) {
		return String.join(":", dep.getOrg(), dep.getName(), dep.getRevision());
	}

	@Override
	public Promise<UpdatePropertyResult> updateProperty(UpdatePropertyRequest req) {
		return Promise.of(() -> {
			log.info("Updating configuration of %s (property %s, path %s)", req.getInstanceId(), req.getPropertyName(), req.getPath());
			ModuleInstance mi = env.getModuleInstance(req.getInstanceId());

			// Changes go to the result of clone(); the instance config is replaced only through
			// updateConfig inside commitDir below.
			Config miConfig = mi.getConfig().clone();
			// A null path edits the top-level instance config.
			Config toModify = req.getPath() == null ? miConfig : path(miConfig, req.getPath());
			Schema schema = toModify.getSchema();
			// A property declared in the node's schema is set through its Property object; an
			// undeclared name is set as a raw key.
			Property<?> prop = schema == null ? null : schema.get(req.getPropertyName());
			if (prop != null) {
				prop.set(toModify, req.getPropertyValue());
			} else {
				toModify.set(req.getPropertyName(), req.getPropertyValue());
			}

			// The update runs through commitDir on the instance directory, with a message naming
			// the property and the instance.
			env.gt().commitDir(mi.getDir(), () -> {
				mi.updateConfig(miConfig);
			}, "Automatic update of property [%s] in %s", req.getPropertyName(), mi.getId());

			return new UpdatePropertyResultImpl(String.format("Successfully changed property %s in PSRV", req.getPropertyName()));
		});
	}

	/**
	 * Matches segments of the form "name[value]"; the first group is greedy, so "a[b][c]" gives
	 * name "a[b]" and value "c".
	 */
	private static final Pattern SELECT = Pattern.compile("(.+)\\[(.+)]");

	/**
	 * Empty segments from leading, trailing or doubled slashes are skipped; e.g. "/x/y[k1]"
	 * descends to node x, then to the y child whose key property equals "k1".
	 */
	public static Config path(Config config, String path) {
		String[] nodes = path.split("/");
		for (String node : nodes) {
			if (node.isEmpty()) continue;
			Matcher select = SELECT.matcher(node);
			if (select.matches()) {
				String nodeName = select.group(1);
				String keyPropertyValue = select.group(2);
				config = getNode(config, nodeName, keyPropertyValue);
			} else {
				config = config.getNode(node);
			}
		}
		return config;
	}

	private static Config getNode(Config config, String nodeName, String keyPropertyValue) {
		// Returns the first child whose key property, read from its string map, equals the
		// requested value; if none matches, it throws.
		List<Config> subConfigs = config.getNodes(nodeName);
		for (Config subConfig : subConfigs) {
			String kp = getKeyProperty(subConfig.getSchema());
			String kpv = subConfig.toStringMap().get(kp);
			if (keyPropertyValue.equals(kpv)) {
				return subConfig;
			}
		}
		throw new RuntimeException(String.format("Could not find %s[%s] in %s", nodeName, keyPropertyValue, config));
	}

	@NotNull
	private static String getKeyProperty(Schema schema) {
		String kp = schema.getKeyProperty();
		// A schema without a key property cannot select a child node, so the lookup fails here.
		if (kp == null || kp.isEmpty()) {
			throw new RuntimeException("Missing keyProperty in schema " + schema);
		}
		return kp;
	}
}
