/*
 * Builds everything needed to start a managed Java process. createLauncher turns a process
 * definition into a JavaLauncher with a launcher class, cs.* system properties for reaching the
 * server, and JVM args from the process, named settings and environment. Its class path is taken
 * either from this JVM (shared mode) or from resolved runtime dependencies, with agents and
 * exported properties added. createCommand then flattens a built launcher into a string-keyed
 * command map, and the other add* helpers put failover, environment, extra conf, extra lib and
 * logging entries into the same map. All members are static and share no state beyond the logger.
 */
package com.dorsavia.psrv.agent;

import com.dorsavia.SysPI;
import com.dorsavia.agent.Run;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.launchutils.CheckSumUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.depman.DepManager;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.JVMSettingsManager;
import com.dorsavia.psrv.repo.LogLevels;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.CfgEnvSettings;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.sched.CronManager;
import com.dorsavia.psrv.util.JavaLauncher;
import com.dorsavia.psrv.util.LoggingUtil;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.soa.CS;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.Launcher;
import com.dorsavia.util.PropertiesUtils;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class LauncherBuilder {
	private static final Log log = Logging.get(LauncherBuilder.class);
	
	/**
	 * The info properties are copied first, so the fixed keys set below overwrite any entry of the
	 * same name. Checksums are added only when the class path is not shared, and a missing info
	 * counts as not shared.
	 */
	public static Map<String, Object> createCommand(JavaLauncher launcher, ProcessServer srv,
			Properties info) {
		Map<String, Object> cmd = new HashMap<>();
		if (info != null) {
			// Properties is a Hashtable of Object keys and values, so the raw cast lets putAll
			// copy it into this map.
			cmd.putAll((Map) info);
		}

		cmd.put("file.pathSeparator", File.pathSeparator);
		cmd.put("file.separator", File.separator);
		cmd.put("serverJarPath", srv.opt.getPsrvJarCache().getAbsolutePath());
		cmd.put("classpath", srv.ivy.relativeClassPath(launcher.getClassPath()));
		cmd.put("mainClass", Objects.requireNonNull(launcher.getMainClass(), "Main class not set"));
		Collection<String> jvmArgs = launcher.getJVMArgs();
		cmd.put("jvmArgs", checkJvmArgs(jvmArgs, srv));
		cmd.put("args", String.join(" ", launcher.getArgs()));
		if (info == null || !Run.SHARE_CLASS_PATH.getBoolean(info)) {
			// The third argument is the skip flag: when jar checksums are disabled, each jar still
			// gets a key but its value is "skipped".
			addCheckSums(cmd, launcher.getClassPath(), !srv.opt.isJarChecksumEnabled());
		}

		return cmd;
	}

	/**
	 * With failover info, port names the main node, and the backup.* entries name the backup node,
	 * whose address is resolved for the given network. Without it only the agent port is set. In
	 * both cases host stays the literal "$host" placeholder.
	 */
	public static void addFailoverInfo(Map<String, Object> cmd, ProcessServer srv, String network) {
		FailoverInfo failoverInfo = srv.getFailoverManager().getFailoverInfo();
		if (failoverInfo != null) {
			cmd.put("port", String.valueOf(failoverInfo.getMain().getPort()));
			cmd.put("host", "$host");
			cmd.put("backup.port", String.valueOf(failoverInfo.getBackup().getPort()));
			cmd.put("backup.http.port",
					failoverInfo.getBackup().getMeta(S.FailoverInfo.BACKUP_HTTP_PORT.getName()));
			HostInfo backupHost = failoverInfo.getBackup().getHostInfo();
			cmd.put("backup.host", backupHost.getAddressFromNetwork(network));
		} else {
			cmd.put("port", String.valueOf(srv.opt.getAgentPort()));
			cmd.put("host", "$host");
		}

	}

	/**
	 * Each JVM argument is passed through relativeClassPath on its own, and the results are joined
	 * with single spaces into one string.
	 */
	private static String checkJvmArgs(Collection<String> args, ProcessServer srv) {
		return args.stream().map(srv.ivy::relativeClassPath).collect(Collectors.joining(" "));
	}

	/**
	 * Each environment property is stored under a "psrv." prefix, e.g. process.name becomes
	 * psrv.process.name.
	 */
	public static void addProcessEnvInfo(Map<String, Object> cmd, Process ps, Environment env) {
		Properties props = createProcessEnvInfo(ps, env);
		props.forEach((key, value) -> {
			cmd.put("psrv." + key, value);
		});
	}

	/**
	 * Distribution id and version are null when the environment has no installed distribution.
	 */
	public static Properties createProcessEnvInfo(Process ps, Environment env) {
		InstalledDistrib dist = env.getInstalledDistrib();
		return PropertiesUtils.create(new Object[] {"process.name", ps.getName(), "environment.name", env.getName(),
				"distribution.id", dist != null ? dist.getId() : null, "distribution.version",
				dist != null ? dist.getVersion() : null, "customer.id", env.getInfo().getCustomerId()});
	}

	/**
	 * Only entries ending in .jar (any case) that exist on disk get a key. The key uses the file
	 * name after the last separator, so two same-named jars in different folders share one key and
	 * the later one wins. A failed SHA-1 is logged and that jar gets no entry.
	 */
	private static void addCheckSums(Map<String, Object> cmd, String classPath, boolean skip) {
		String[] jars = classPath.split(File.pathSeparator);

		for (int i = 0; i < jars.length; ++i) {
			String jar = jars[i];
			if (jar.toLowerCase().endsWith(".jar")) {
				File file = new File(jar);
				if (file.exists()) {
					int pos = jar.lastIndexOf(File.separator);
					String key = "sha1." + jar.substring(pos + 1);

					try {
						cmd.put(key, skip ? "skipped" : CheckSumUtil.computeSHA1(file));
					} catch (Exception e) {
						log.error(e, e);
					}
				}
			}
		}

	}

	@Deprecated
	public static JavaLauncher createLauncher(Process ps, ProcessServer srv, ActivityManager act,
			boolean shareClassPath) {
		// Uses the process's JDK version for the server environment and the process's own host id,
		// with no system, host or failover info. shareClassPath travels inside info under
		// Run.SHARE_CLASS_PATH.
		return createLauncher(ps, ps.getJdkVersion(srv.getEnvironment()), null, srv, act, ps.getHostId(),
				null, null,
				PropertiesUtils.create(new Object[] {Run.SHARE_CLASS_PATH, shareClassPath}));
	}

	public static JavaLauncher createLauncher(Process ps, int jdkVersion, String system, ProcessServer srv,
			ActivityManager act, String hostId, Host host, FailoverInfo failoverInfo, Properties info) {
		ProcessType type = ps.getType();
		// A container backup takes its module instances and runtime dependencies from its main
		// process, looked up by main id. Every other type uses itself.
		Process main = type == ProcessType.CONTAINER_BACKUP ? srv.getEnvironment().getProcess(ps.getMainId()) : ps;
		JavaLauncher res = new JavaLauncher(getLauncherClass(ps, type));
		if (type.isGUI()) {
			addLoggingSysProps(ps, res);
		}

		// Containers pass only a port, and only when it is positive. Other types must be generic
		// or clone Java processes with a main class set, and they keep their own app args.
		if (type.isContainer()) {
			if (ps.getPort() > 0) {
				res.addSysProp("port", Integer.valueOf(ps.getPort()));
			}
		} else {
			if (type != ProcessType.JAVA_GENERIC && type != ProcessType.JAVA_CLONE) {
				throw new RuntimeException("Invalid process type: " + type);
			}

			if (ps.getMainClass() == null) {
				throw new IllegalArgumentException("Main class not set");
			}

			res.addAppArgs(ps.getArgs());
		}

		// When failoverInfo is given, host must be non-null because it is asked isAcceptor. An
		// acceptor then connects through the primary agent port and other hosts through the main
		// node port. Without failover the plain agent port is used.
		if (type.isContainer() || ps.provideSoaProps()) {
			res.addSysProp("cs." + CS.HOST, "${host}");
			res.addSysProp("cs." + CS.CONTAINER_PORT, Integer.valueOf(ps.getPort()));
			if (failoverInfo != null) {
				if (host.isAcceptor()) {
					res.addSysProp("cs." + CS.PORT, srv.opt.getPrimaryAgentPort());
				} else {
					res.addSysProp("cs." + CS.PORT, failoverInfo.getMain().getPort());
				}

				res.addSysProp("cs." + CS.BACKUP_HOST, "${backupHost}");
				res.addSysProp("cs." + CS.BACKUP_PORT, failoverInfo.getBackup().getPort());
			} else {
				res.addSysProp("cs." + CS.PORT, srv.opt.getAgentPort());
			}

			res.addSysProp("cs." + CS.PROCESS_ID, ps.getId());
			if (hostId != null) {
				res.addSysProp("cs." + CS.HOST_ID, hostId);
			}

			if (host != null) {
				res.addSysProp("cs." + CS.NETWORK, host.getNetwork());
				if (host.isAcceptor()) {
					res.addSysProp("cs." + CS.ACCEPTOR, true);
				}
			}

			Instant stop = getProcessDownTime(ps, srv);
			// Only non-task processes get a stop time; tasks get STOP_AFTER_BUILD instead.
			if (stop != null && !type.isTask()) {
				res.addSysProp("cs." + CS.STOP_TIME, stop);
			}

			if (type.isTask()) {
				res.addSysProp("cs." + CS.STOP_AFTER_BUILD, true);
			}

			if (srv.backupManager.isSuspended(ps)) {
				res.addSysProp("cs." + CS.SUSPENDED, true);
			}
		}

		// Order of JVM args: process heap sizes and args first, then named JVM settings, then the
		// environment heap sizes.
		res.addJVMArg("-Xmx", ps.getXmx());
		res.addJVMArg("-Xms", ps.getXms());
		ps.getJvmArgs().forEach(res::addJVMArg);
		// Each named setting adds its args for the given JDK version and system. An unknown id is
		// only logged as a warning and skipped.
		for (String id : ps.getJvmSettings()) {
			JVMSettingsManager mgr = srv.getRepository().getJvmSettingsManager();
			if (mgr.hasSetting(id)) {
				mgr.getSetting(id).getArgs(jdkVersion, system).forEach(res::addJVMArg);
			} else {
				log.warn("Setting with id [%s] not found. Not applying to process [%s]", new Object[] {id, ps.getId()});
			}
		}

		CfgEnvSettings envSettings = srv.getEnvironment().getSettings();
		res.addJVMArg("-Xmx", envSettings.getXmx());
		res.addJVMArg("-Xms", envSettings.getXms());
		DepManager depManager = srv.getDepManager();
		// A super process gathers the module instances of all its child processes; other types use
		// the instances of the main process.
		Collection<EnvInstance> instances = ps.getType() == ProcessType.SUPER_PROCESS
				? aggregateModuleInstances(ps, srv)
				: srv.getEnvironment().getModuleInstances(main.getId(), true, false);
		// Shared mode reuses this JVM's own class path and always enables self-monitoring. Agent
		// jars are found by file name in that class path instead of through resolved dependencies.
		if (info != null && Run.SHARE_CLASS_PATH.getBoolean(info)) {
			String classPath = System.getProperty("java.class.path");
			res.setClassPath(classPath);
			res.addSysProp("cs." + CS.SELF_MONITOR, true);
			Iterator it = instances.iterator();

			while (it.hasNext()) {
				EnvInstance instance = (EnvInstance) it.next();
				VersionedModule module = instance.getModule();
				if (module.isAgent()) {
					String dep = module.getJavaAgent();
					String path = findAgentInClassPath(dep);
					res.addJVMArgs(new String[] {"-javaagent:" + path});
				}

				checkExportSystemProperties(res, instance, module, instances);
			}
		} else {
			// The resolved runtime dependencies become both the launcher's deps and its class
			// path.
			Collection<Dependency> deps = depManager.getRuntimeDependencies(main, instances, act);
			res.setDeps(deps);
			res.setClassPath(depManager.toClassPath(deps));
			if (shouldEnableSelfMonitor(deps)) {
				res.addSysProp("cs." + CS.SELF_MONITOR, true);
				// Each indicator filter uses the environment value unless the process sets its
				// own.
				String included = envSettings.getIncludedIndicators();
				if (S.Process.INCLUDED_INDICATORS.isSet(ps.asConfig())) {
					included = ps.getIncludedIndicators();
				}

				String excluded = envSettings.getExcludedIndicators();
				if (S.Process.EXCLUDED_INDICATORS.isSet(ps.asConfig())) {
					excluded = ps.getExcludedIndicators();
				}

				res.addSysProp("cs." + CS.INCLUDED_INDICATORS, included);
				res.addSysProp("cs." + CS.EXCLUDED_INDICATORS, excluded);
			}

			if (type.isContainer()) {
				Iterator it = instances.iterator();

				EnvInstance instance;
				while (it.hasNext()) {
					instance = (EnvInstance) it.next();
					checkExportSystemProperties(res, instance, instance.getModule(), instances);
				}

				// For containers, each dependency that is a known agent module adds a -javaagent
				// pointing at the agent jar, found among the same deps by org:name.
				it = deps.iterator();

				while (it.hasNext()) {
					Dependency dep = (Dependency) it.next();
					if (srv.getRepository().modules().hasModule(dep)) {
						VersionedModule mod = srv.getRepository().modules().getModule(dep);
						if (mod.isAgent()) {
							Dependency agent = findAgent(mod.getJavaAgent(), deps);
							String path = depManager.toClassPath(Collections.singleton(agent));
							res.addJVMArgs(new String[] {"-javaagent:" + path});
						}
					}
				}
			}
		}

		return res;
	}

	/**
	 * Collects the module instances of every process whose super id equals this process's id. The
	 * super process's own instances are not included.
	 */
	public static Collection<EnvInstance> aggregateModuleInstances(Process ps, ProcessServer srv) {
		String mainId = ps.getId();
		return srv.getEnvironment().streamProcesses().filter((p) -> {
			return mainId.equals(p.getSuperId());
		}).flatMap((p) -> {
			return srv.getEnvironment().getModuleInstances(p.getId(), true, false).stream();
		}).collect(Collectors.toList());
	}

	/**
	 * Only the first dependency with org "com.dorsavia.fmk2-soa" is checked against "2.182.0". If
	 * there is none, the result is false.
	 */
	private static boolean shouldEnableSelfMonitor(Collection<Dependency> deps) {
		Iterator it = deps.iterator();

		Dependency dep;
		do {
			if (!it.hasNext()) {
				return false;
			}

			dep = (Dependency) it.next();
		} while (!"com.dorsavia.fmk2-soa".equals(dep.getOrg()));

		return RevisionComparator.INSTANCE.isNewer(dep.getRevision(), "2.182.0");
	}

	/**
	 * Applies only to modules that export system properties, turning each config property into
	 * -Dname=value. All properties are exported when the exported set is empty, otherwise only the
	 * listed names. A null config adds nothing.
	 */
	private static void checkExportSystemProperties(JavaLauncher res, EnvInstance instance, VersionedModule module,
			Collection<EnvInstance> instances) {
		if (module.isExportSystemProperties()) {
			Config cfg;
			if (module.isPlugin() && module.isConfigurableInTarget()) {
				cfg = findPluginConfig(instance, instances);
			} else {
				cfg = instance.getConfig(true);
			}

			if (cfg != null) {
				Set<String> exported = module.getExportedSystemProperties();
				Iterator it = cfg.propertyNames().iterator();

				while (it.hasNext()) {
					String name = (String) it.next();
					if (exported.isEmpty() || exported.contains(name)) {
						res.addJVMArg("-D" + name + "=" + cfg.getString(name));
					}
				}
			}

		}
	}

	/**
	 * Returns the config section, keyed by the plugin's module name, from the first instance that
	 * lists this plugin's id. When no instance lists it, falls back to the plugin instance's own
	 * config.
	 */
	private static Config findPluginConfig(EnvInstance plugin, Collection<EnvInstance> instances) {
		Iterator it = instances.iterator();

		EnvInstance instance;
		do {
			if (!it.hasNext()) {
				return plugin.getConfig(true);
			}

			instance = (EnvInstance) it.next();
		} while (!instance.getPluginIds().contains(plugin.getId()));

		return instance.getPluginConfig(plugin.getModuleDependency().getName(), true);
	}

	/**
	 * The GUI check comes first, so a GUI type always gets the GUI launcher class. Containers get
	 * Launcher, and all others use their own main class.
	 */
	public static String getLauncherClass(Process ps, ProcessType type) {
		if (type.isGUI()) {
			return "com.dorsavia.soa.launcher.GUILauncher";
		} else {
			return type.isContainer() ? Launcher.class.getName() : ps.getMainClass();
		}
	}

	/**
	 * A positive AUTO_STOP_AFTER gives now plus that many milliseconds, e.g. 3600000 gives one
	 * hour from now. Otherwise the cron manager's scheduled down time is used, or null when there
	 * is no cron manager.
	 */
	private static Instant getProcessDownTime(Process ps, ProcessServer srv) {
		long duration = Settings.AUTO_STOP_AFTER.getMillis(srv.opt.getConfig());
		if (duration > 0L) {
			return Instant.now().plus(duration, ChronoUnit.MILLIS);
		} else {
			Optional<CronManager> cronManager = srv.getCronManager();
			return cronManager.map((cm) -> {
				return cm.getProcessScheduledDownTime(ps.getId());
			}).orElse(null);
		}
	}

	private static String findAgentInClassPath(String orgName) {
		// Expects "org:name" and matches the name part as a substring of each class path entry's
		// file name, first match winning. For example, "org:agentx" matches "agentx-1.2.jar".
		// Input without a colon throws ArrayIndexOutOfBoundsException.
		String name = orgName.split(":")[1];
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);

		for (int i = 0; i < paths.length; ++i) {
			String path = paths[i];
			String basename = new File(path).getName();
			if (basename.contains(name)) {
				return path;
			}
		}

		throw new IllegalStateException("Agent " + orgName + " not found in classpath");
	}

	/**
	 * Requires an exact org:name match and returns the first matching dependency; throws
	 * IllegalStateException when none matches.
	 */
	private static Dependency findAgent(String agent, Collection<Dependency> deps) {
		Iterator it = deps.iterator();

		Dependency dep;
		do {
			if (!it.hasNext()) {
				throw new IllegalStateException("Agent " + agent + " not found");
			}

			dep = (Dependency) it.next();
		} while (!agent.equals(dep.getOrg() + ":" + dep.getName()));

		return dep;
	}

	/**
	 * Each level is normalized, and levels that normalize to null are skipped. If at least one
	 * logger level is set, logging.impl becomes async.
	 */
	public static void addLoggingSysProps(Process ps, JavaLauncher res) {
		LogLevels loggers = ps.getLogLevels();
		AtomicInteger count = new AtomicInteger();
		loggers.getLevels().forEach((name, level) -> {
			level = LoggingUtil.normalizeLevel(level);
			if (level != null) {
				count.incrementAndGet();
				res.addSysProp("logger." + name, level);
			}

		});
		if (count.get() > 0) {
			res.addSysProp("logging.impl", "async");
		}

	}

	/**
	 * Groups the extra conf dependencies by conf name, and extraConfs lists those names joined by
	 * commas. Each conf gets classpath.<conf> made of ${jarURL}/path entries joined by the path
	 * separator. Every path present in the jar cache also gets a SHA-1 keyed by file name.
	 */
	public static void addExtraConfs(Map<String, Object> cmd, ProcessServer srv, Process process) {
		Collection<Dependency> deps = srv.getDepManager().getExtraConfDependencies(process, ActivityManager.DUMMY);
		Map<String, List<Dependency>> depsByConf = deps.stream()
				.collect(Collectors.groupingBy(Dependency::getConf));
		cmd.put("extraConfs", String.join(",", depsByConf.keySet()));
		Iterator confIt = depsByConf.keySet().iterator();

		while (confIt.hasNext()) {
			String conf = (String) confIt.next();
			List<String> paths = depsByConf.get(conf).stream().map(Dependency::getPath)
					.collect(Collectors.toList());
			String cp = paths.stream().map((p) -> {
				return "${jarURL}/" + p;
			}).collect(Collectors.joining(File.pathSeparator));
			cmd.put("classpath." + conf, cp);
			Iterator pathIt = paths.iterator();

			while (pathIt.hasNext()) {
				String path = (String) pathIt.next();
				File file = new File(srv.opt.getPsrvJarCache(), path);
				if (file.exists()) {
					try {
						cmd.put("sha1." + file.getName(), CheckSumUtil.computeSHA1(file));
					} catch (Exception e) {
						log.error(e, e);
					}
				}
			}
		}

	}

	public static void addExtraLibs(Map<String, Object> cmd, ProcessServer srv, Process process) {
		// Extra libs go to processes that ask for them and to every GUI process. The map is
		// written inside the callback, so entries appear only once getInfo calls it.
		if (process.includeExtraLibs() || process.getType().isGUI()) {
			srv.extraLibMgr.getInfo((classpath, checksum) -> {
				cmd.put("classpath.extra", classpath);
				checksum.forEach((elem, sha) -> {
					cmd.put("sha1." + elem, sha);
				});
			});
		}
	}

	/**
	 * Each setting takes the process value when set, otherwise the environment default. A roll
	 * size of zero returns an empty map, whereas zero max files or compression off only omits that
	 * key. For example, a nonzero roll size with max files 5 and compression off yields two
	 * entries.
	 */
	public static Map<String, String> toLoggingProps(Process ps, Environment env) {
		Config envConfig = env.getSettings().asConfig();
		Config thisConfig = ps.asConfig();
		String rollSize = S.Process.LOGGING_ROLL_SIZE.isSet(thisConfig)
				? S.Process.LOGGING_ROLL_SIZE.getString(thisConfig)
				: S.EnvSettings.DEFAULT_ROLL_SIZE.getString(envConfig);
		HashMap<String, String> res = new HashMap();
		if (S.Process.LOGGING_ROLL_SIZE.toSize(rollSize) == 0L) {
			return res;
		} else {
			res.put(SysPI.LOGGING_ROLL_SIZE.name, rollSize);
			int maxFiles = S.Process.LOGGING_MAX_FILES.isSet(thisConfig)
					? S.Process.LOGGING_MAX_FILES.getInt(thisConfig)
					: S.EnvSettings.DEFAULT_MAX_FILES.getInt(envConfig);
			if (maxFiles != 0) {
				res.put(SysPI.LOGGING_MAX_FILES.name, String.valueOf(maxFiles));
			}

			boolean compress = S.Process.LOGGING_COMPRESS.isSet(thisConfig)
					? S.Process.LOGGING_COMPRESS.getBool(thisConfig)
					: S.EnvSettings.LOGGING_COMPRESS.getBool(envConfig);
			if (compress) {
				res.put(SysPI.LOGGING_COMPRESS_WHEN_ROLLING.name, "true");
			}

			return res;
		}
	}
}
