/*
 * Derives configuration hints for the server's environment. Each compute call stores the target
 * hint list and then checks, in order, the key codec, the environment's JDK version, enabled
 * process groups and their enabled processes, enabled module instances with their plugins, and the
 * environment-level schemas of each package. Most checks go through addOrRemove with a condition,
 * so a hint raised in one run is withdrawn once the condition stops holding. Port conflicts,
 * warned properties and template changes use addHint only. The list and imsIds fields hold state
 * for one run, so the private checks are only meaningful while compute is running.
 */
package com.dorsavia.psrv.hint.manager;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.hint.hints.ContainerXmxMissingInEnv;
import com.dorsavia.psrv.hint.hints.DeprecatedLoggingHint;
import com.dorsavia.psrv.hint.hints.DeprecatedPackageHint;
import com.dorsavia.psrv.hint.hints.DifferentReleaseInProcessHint;
import com.dorsavia.psrv.hint.hints.DuplicateImsIdHint;
import com.dorsavia.psrv.hint.hints.InvalidJdk;
import com.dorsavia.psrv.hint.hints.InvalidKeysHint;
import com.dorsavia.psrv.hint.hints.PluginPropertyMissingInInstance;
import com.dorsavia.psrv.hint.hints.ProcessPortConflictHint;
import com.dorsavia.psrv.hint.hints.PropWithWarn;
import com.dorsavia.psrv.hint.hints.PropertyMissingInEnv;
import com.dorsavia.psrv.hint.hints.PropertyMissingInInstance;
import com.dorsavia.psrv.hint.hints.PropertyMissingInNodes;
import com.dorsavia.psrv.hint.hints.PropertyNotUpdatedHint;
import com.dorsavia.psrv.hint.hints.PropertyUpdatedInPackageHint;
import com.dorsavia.psrv.hint.hints.PropertyWithWarningHint;
import com.dorsavia.psrv.hint.hints.RedundantDistribVersionHint;
import com.dorsavia.psrv.hint.hints.UnknownDistribVersionInProcessHint;
import com.dorsavia.psrv.hint.hints.UnsupportedJdkHint;
import com.dorsavia.psrv.hint.hints.WrongCardinality;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.hint.tool.HintManager;
import com.dorsavia.psrv.repo.CSUtil;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.JVMSettingsManager;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.fs.FSEnvironment;
import com.dorsavia.psrv.repo.impl.InstallPropResolver;
import com.dorsavia.util.ArrayUtils;
import com.dorsavia.util.Empty;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.ListMap;
import com.dorsavia.util.Python;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EnvConfigAnalyzer implements HintManager {
  private static final Log log = Logging.get(EnvConfigAnalyzer.class);
  private final Environment env;
  private final ProcessServer srv;
  /**
   * Set at the start of each compute call; every check writes here, so no check may run before
   * compute has set it.
   */
  private HintListManager list;
  /**
   * Groups instances by resolved imsId during one analyzeModules pass; recreated by preImsIdCheck
   * and read by postImsIdCheck.
   */
  private ListMap<String, EnvInstance> imsIds;

  public EnvConfigAnalyzer(ProcessServer srv) {
    this.srv = srv;
    this.env = srv.getEnvironment();
  }

  @Override
  public void compute(HintListManager list) {
    this.list = list;
    analyzeKeys();
    Distribution dis = env.getDistribution();
    int[] warnJdk;
    int[] supportedJdk;
    // Without a distribution both JDK lists are empty, which makes every JDK hint condition false,
    // so those hints are removed rather than raised.
    if (dis == null) {
      warnJdk = Empty.INT_ARRAY;
      supportedJdk = Empty.INT_ARRAY;
    } else {
      warnJdk = dis.getWarnJdkVersions();
      supportedJdk = dis.getSupportedJdkVersions();
    }
    analyzeEnvJdkVersions(supportedJdk, warnJdk);
    // A fresh host-to-port map per run, so ports recorded in an earlier compute never count as
    // conflicts.
    analyzeProcesses(new HashMap<>(), supportedJdk, warnJdk);
    analyzeModules();
    analyzeEnvProperties();
  }

  private void analyzeEnvJdkVersions(int[] supportedJdk, int[] warnJdk) {
    int version = env.getSettings().getJdkVersion();
    InvalidJdk unsupported = new InvalidJdk(false, true, version, supportedJdk, warnJdk, null);
    // An empty supported list means no restriction; e.g. supported {17, 21}, warn {17}: version 11
    // raises the first hint and removes the second, while version 17 removes the first and raises
    // the second.
    list.addOrRemove(new UnsupportedJdkHint(unsupported), () -> supportedJdk.length > 0 && !ArrayUtils.contains(supportedJdk, version));
    InvalidJdk outdated = new InvalidJdk(true, true, version, supportedJdk, warnJdk, null);
    list.addOrRemove(new UnsupportedJdkHint(outdated), () -> warnJdk.length > 0 && ArrayUtils.contains(warnJdk, version));
  }

  private void analyzeKeys() {
    // Raised only while the environment uses the legacy property codec, compared by reference to
    // the constant.
    list.addOrRemove(new InvalidKeysHint(), () -> env.getPropertyCodec() == PropertyCodec.LEGACY_CODEC);
  }

  /**
   * Check instance properties
   */
  private void analyzeModules() {
    // Must run before any analyzeModule call, because visitImsIdInAdapterConfig adds into the map
    // this creates.
    preImsIdCheck();
    // Collectors.toMap throws IllegalStateException on a repeated key, so enabled instance ids
    // must be unique; the map also serves the plugin lookups in analyzeModule.
    Map<String, EnvInstance> instanceMap = env.getEnabledInstances().stream()
        .collect(Collectors.toMap(ModuleInstance0::getId, m -> m));
    instanceMap.forEach((id, mi) -> analyzeModule(mi, instanceMap));
    postImsIdCheck();
  }

  /**
   * Checks properties for all enabled processes
   *
   * @param hostProcessPort to keep track of which host has which process on which port
   */
  private void analyzeProcesses(Map<String, IntMap<String>> hostProcessPort, int[] supportedJdk, int[] warnJdk) {
    // Disabled groups are skipped together with their processes; the deprecation check runs once
    // per enabled group as it passes through peek, before the group is flattened into processes.
    env.getInstalledPackages().stream()
        .filter(ProcessGroup::isEnabled)
        .peek(this::analyzeDeprecatedPackages)
        .flatMap(grp -> env.getProcesses(grp).stream())
        .filter(Process::isEnabled)
        .forEach(process -> analyzeProcess(process, hostProcessPort, supportedJdk, warnJdk));
  }

  private void analyzeDeprecatedPackages(ProcessGroup grp) {
    String id = grp.getPackageId();
    VersionedPackage pkg = srv.getRepository().getPackage(id).getVersion(grp.getVersion());
    list.addOrRemove(new DeprecatedPackageHint(grp, pkg), pkg::isDeprecated);
  }

  private void analyzeProcess(Process process, Map<String, IntMap<String>> hostProcessPort, int[] supportedJdk, int[] warnJdk) {
    // Xmx and port checks apply only to host-bound process types; JDK, distribution and logger
    // checks apply to every enabled process.
    if (process.getType().isHostBound()) {
      checkProcessXmx(process);
      checkUniquePortPerHost(process, hostProcessPort);
    }
    checkProcessJdkVersion(process, supportedJdk, warnJdk);
    checkProcessDistribVersion(process);
    checkLoggers(process);
 }

  private void checkProcessJdkVersion(Process ps, int[] supportedJdk, int[] warnJdk) {
    // A version of zero or below makes both conditions false, so a process without its own JDK
    // version never carries these hints.
    int jdk = ps.getJdkVersion();
    InvalidJdk unsupported = new InvalidJdk(false, false,
        jdk, supportedJdk, warnJdk, ps.getId());
    list.addOrRemove(new UnsupportedJdkHint(unsupported),
        () -> jdk > 0 && supportedJdk.length > 0 && !ArrayUtils.contains(supportedJdk, jdk));
    InvalidJdk outdated = new InvalidJdk(true, false,
        jdk, supportedJdk, warnJdk, ps.getId());
    list.addOrRemove(new UnsupportedJdkHint(outdated),
        () -> jdk > 0 && warnJdk.length > 0 && ArrayUtils.contains(warnJdk, jdk));
  }

  private void checkUniquePortPerHost(Process process, Map<String, IntMap<String>> hostProcessPort) {
    String hostId = process.getHostId();
    // Processes without a host id take no part in the port check.
    if (hostId != null) {
      IntMap<String> processPort = hostProcessPort.computeIfAbsent(hostId, h -> new IntHashMap3<>());
      int port = process.getPort();
      // put returns the id already stored for that port on this host, so the later process gets
      // the hint; e.g. A then B on host h, port 8080: A's put returns null, B's returns A, giving
      // a hint for B naming A.
      final String otherId = processPort.put(port, process.getId());
      if (otherId != null) {
        list.addHint(new ProcessPortConflictHint(process, hostId, otherId, port));
      }
    }
  }

  private void checkLoggers(Process process) {
    // With no log levels set, the check is skipped and any earlier hint is left as it was.
    if (!process.getLogLevels().isEmpty()) {
      boolean containsLogProps = process.getFiles().contains("logging.properties");
      boolean hasSysProps = process.getJvmArgs().stream().anyMatch(arg -> arg.contains("-Dlogger."));
      list.addOrRemove(new DeprecatedLoggingHint(process, containsLogProps, hasSysProps), () -> containsLogProps || hasSysProps);
    }
  }

  private void checkProcessDistribVersion(Process process) {
    String version = process.getDistributionVersion();
    Distribution dis = env.getDistribution();
    String release = (process.getDistributionVersion() == null) ? null : Release.extractRelease(process.getDistributionVersion());
    String disRelease = (dis == null) ? null : dis.getRelease();
    // Three independent hints: the version equals the distribution's own version, the releases of
    // both are known and differ, or the repository has no such version for this distribution id.
    list.addOrRemove(new RedundantDistribVersionHint(process, version), () -> dis != null && version != null && version.equals(dis.getVersion()));
    list.addOrRemove(new DifferentReleaseInProcessHint(process, release, disRelease),
        () -> disRelease != null && release != null && !release.equals(disRelease));
    list.addOrRemove(new UnknownDistribVersionInProcessHint(process, version),
        () -> version != null && dis != null && !env.getRepository().hasDistribution(dis.getDistributionId(), version));
  }

  /**
   * If the environment sets no -Xmx, the process must get one from its own settings.
   */
  private void checkProcessXmx(Process process) {
    JVMSettingsManager mgr = srv.getRepository().getJvmSettingsManager();
    // Missing only when none of four sources gives a heap limit: the process Xmx, the environment
    // Xmx, the process JVM args, or the args of its JVM settings; setting ids the manager does not
    // know are filtered out before getSetting is called.
    boolean missingXmx = process.getXmx() == null &&
        srv.getEnvironment().getSettings().getXmx() == null &&
        process.getJvmArgs().stream().noneMatch(s -> s.contains("-Xmx")) &&
        process.getJvmSettings().stream().filter(mgr::hasSetting)
            .flatMap(id -> mgr.getSetting(id).getArgs().stream()).noneMatch(s -> s.contains("-Xmx"));
    ContainerXmxMissingInEnv hint = new ContainerXmxMissingInEnv(process);
    list.addOrRemove(hint, () -> missingXmx);
  }

  private void analyzeEnvProperties() {
    // Requires the environment to be an FSEnvironment, since the cast fails for any other type.
    Map<String, Schema> schemas = ((FSEnvironment) env).getEnvSchemaByPackage();
    schemas.forEach((packageId, schema) -> {
      // Packages with a null schema are skipped, leaving any earlier hint for them untouched.
      if (schema != null) {
        // Every package schema is checked against the same environment property set, giving one
        // hint per package.
        List<Property<?>> unset = getUnset(env.getPropertiesMgr().getProperties(), schema);
        PropertyMissingInEnv hint = new PropertyMissingInEnv(unset, packageId);
        list.addOrRemove(hint, () -> !unset.isEmpty());
      }
    });
  }

  private void analyzeModule(EnvInstance mi, Map<String, EnvInstance> instanceMap) {
    Config cfg = Python.or(mi.getConfig(), Configs.create());
    Schema schema = mi.getSchema();
    // Plugins that are configurable in their target skip these checks; they are checked below
    // through each host instance's plugin config instead.
    if (!mi.isPlugin() || !mi.isConfigurableInTarget()) {
      visitImsIdInAdapterConfig(mi);
      checkRequiredProperties(mi, cfg, schema);
      checkWarnProperties(mi.getId(), mi, cfg, schema, false, false, null);
      // The same warning check is repeated on the adapter config and schema, flagged as adapter;
      // it returns early when either is null.
      checkWarnProperties(mi.getId(), mi, mi.getAdapterConfig(), mi.getAdapterSchema(), true, false, null);
      checkNodes(mi, cfg, schema);
      checkIgnoredTemplateChanges(mi, cfg, schema);
    }
    // Plugins checks for non-plugin modules
    if (!mi.isPlugin()) {
      for (String pluginId : mi.getPluginIds()) {
        EnvInstance plugin = instanceMap.get(pluginId);
        if (plugin != null) {
          // Plugins not configurable in the target were already checked on their own above, so
          // they are skipped here.
          if (plugin.isConfigurableInTarget()) {
            String pluginName = plugin.getModuleDependency().getName();
            Config pc = mi.getPluginConfig(pluginName);
            // A missing plugin config is replaced with an empty one, so required plugin properties
            // show up as unset rather than going unchecked.
            if (pc == null) {
              pc = Configs.create();
            }
            checkRequiredPluginProperties(plugin, mi, pc, plugin.getSchema());
            checkWarnProperties(mi.getId(), plugin, pc, plugin.getSchema(), false, true, pluginName);
          }
        } else {
          // Plugin ids without a matching enabled instance are only logged and raise no hint.
          log.warn("Plugin %s not found for instance %s", pluginId, mi);
        }
      }
    }
  }

  private synchronized void preImsIdCheck() {
    imsIds = new ListMap<>();
  }

  private void visitImsIdInAdapterConfig(EnvInstance mi) {
    Config cfg = mi.getAdapterConfig();
    if (cfg != null) {
      String imsId = cfg.getString("imsId");
      if (imsId != null) {
        // Placeholders are resolved against the group's install properties before grouping, so two
        // instances that resolve to the same value count as duplicates.
        if (imsId.contains("${install")) {
          imsId = InstallPropResolver.evaluate(imsId, env.getGroup(mi).getInstallProps());
        }
        imsIds.add(imsId, mi);
      }
    }
  }

  private void postImsIdCheck() {
    Map<String, List<String>> dupes = new HashMap<>();
    for (String imsId : imsIds.keySet()) {
      List<EnvInstance> list = imsIds.getList(imsId);
      // Only ids shared by at least two instances are kept; e.g. imsId x on instances a and b
      // gives {x: [a, b]}.
      if (list.size() > 1) {
        dupes.put(imsId, list.stream().map(ModuleInstance0::getId).collect(Collectors.toList()));
      }
    }
    // this.list is needed because the loop variable named list shadows the field.
    this.list.addOrRemove(new DuplicateImsIdHint(dupes), () -> !dupes.isEmpty());
  }

  private void checkIgnoredTemplateChanges(EnvInstance mi, Config config, Schema schema) {
    ProcessGroup grp = env.getGroup(mi);
    String previous = grp.getPreviousVersion();
    // Runs only after a version change: a previous version is set and differs from the current
    // one, ignoring case.
    if (previous != null && !previous.equalsIgnoreCase(grp.getVersion())) {
      VersionedPackage pkg = srv.getRepository().getPackage(grp.getPackageId()).getVersion(grp.getVersion());
      ModuleInstance template = CSUtil.getTemplate(env, env, srv.getRepository(), mi);
      ModuleInstance old = CSUtil.getPreviousTemplate(env, env, srv.getRepository(), mi);
      if (template != null && old != null) {
        // The local config is passed only when the instance has its own; null makes every changed
        // property a plain update hint instead of being compared with the environment value.
        testPropertiesUpdatedInPkg(mi, mi.hasLocalConfig() ? config : null, grp, schema, template.getConfig(), old.getConfig(), pkg, false);
        Schema adapterSchema = mi.getAdapterSchema();
        if (adapterSchema != null) {
          testPropertiesUpdatedInPkg(mi, mi.hasLocalAdapterConfig() ? mi.getAdapterConfig() : null, grp, adapterSchema, template.getAdapterConfig(), old.getAdapterConfig(), pkg, true);
        }
      }
    }
  }

  private void testPropertiesUpdatedInPkg(ModuleInstance mi, Config config, ProcessGroup grp, Schema schema, Config template, Config old, VersionedPackage pkg, boolean inAdapter) {
    if (template == null) {
      return;
    }
    for (Property<?> pty : schema.getProperties()) {
      final String newValue = pty.getString(template);
      String oldValue;
      if (old != null) {
        oldValue = pty.getString(old);
      } else {
        // Without an old template the schema default stands in as the old value; a default of
        // "false" with no new value is treated as null, so e.g. an unset boolean with default
        // "false" yields no hint.
        oldValue = pty.getDefaultValue();
        if ("false".equals(oldValue) && newValue == null) {
          oldValue = null;
        }
      }
      // A property counts only if it differs between the old and new template; with a local config
      // it is reported only when the environment value also differs from the new one.
      if (!Objects.equals(newValue, oldValue)) {
        if (config != null) {
          String inEnv = pty.getString(config);
          if (!Objects.equals(newValue, inEnv)) {
            list.addHint(new PropertyNotUpdatedHint(pty, newValue, oldValue, inEnv, mi, grp, pkg, inAdapter));
          }
        } else {
          list.addHint(new PropertyUpdatedInPackageHint(pty, newValue, oldValue, mi, grp, pkg, inAdapter));
        }
      }
    }
  }

  private void checkNodes(ModuleInstance mi, Config cfg, Schema schema) {
    Stream.of(schema.getNodes())
        .forEach(def -> {
          // Each node definition in the schema is matched to the config's nodes of that name.
          List<Config> nodes = cfg.getNodes(def.getName());
          checkNodeCardinality(mi, def, nodes);
          checkNodeRequiredProperties(mi, nodes, def);
        });
  }

  private void checkNodeCardinality(ModuleInstance mi, Schema def, List<Config> nodes) {
    WrongCardinality hint = new WrongCardinality(mi.getId(), def, nodes.size());
    int mx = def.getMaxCardinality();
    int mn = def.getMinCardinality();
    // A bound of zero or below disables that side; e.g. min 1, max 3: 0 or 4 nodes raise the hint,
    // 2 nodes remove it.
    list.addOrRemove(hint, () -> (mx > 0 && nodes.size() > mx) || (mn > 0 && nodes.size() < mn));
  }

  private void checkNodeRequiredProperties(ModuleInstance mi, List<Config> nodes, Schema schema) {
    // Collected as a set, so a property missing in several nodes is reported once.
    Set<Property<?>> all = nodes.stream().flatMap(cfg -> getUnset(cfg, schema).stream()).collect(Collectors.toSet());
    list.addOrRemove(new PropertyMissingInNodes(mi.getId(), schema, all), () -> !all.isEmpty());
  }

  private void checkRequiredPluginProperties(ModuleInstance plugin, ModuleInstance target, Config cfg, Schema schema) {
    List<Property<?>> unset = getUnset(cfg, schema);
    PluginPropertyMissingInInstance hint = new PluginPropertyMissingInInstance(target.getId(), plugin.getId(), plugin.getModuleDependency().getName(), unset);
    list.addOrRemove(hint, () -> !unset.isEmpty());
  }

  private void checkRequiredProperties(ModuleInstance mi, Config cfg, Schema schema) {
    List<Property<?>> unset = getUnset(cfg, schema);
    PropertyMissingInInstance hint = new PropertyMissingInInstance(mi.getId(), unset);
    list.addOrRemove(hint, () -> !unset.isEmpty());
  }

  /**
   * For plugins, instanceId is the host instance's id while mi is the plugin; the hints are added
   * only and never removed here.
   */
  private void checkWarnProperties(String instanceId, ModuleInstance mi, Config cfg, Schema schema, boolean inAdapter, boolean inPlugin, String pluginName) {
    if (schema == null || cfg == null) {
      return;
    }
    schema.getProperties().stream()
        .filter(p -> p.getWarnMsg() != null && p.isSet(cfg))
        .forEach(p -> list.addHint(new PropertyWithWarningHint(new PropWithWarn(instanceId, p, inAdapter, inPlugin, pluginName))));
  }

  private List<Property<?>> getUnset(Config cfg, Schema schema) {
    // A property is unset when it is required, enabled in this config and not set in it.
    return schema.getProperties().stream()
        .filter(p -> p.isRequired() && cfg.isEnabled(p) && !p.isSet(cfg))
        .collect(Collectors.toList());
  }
}
