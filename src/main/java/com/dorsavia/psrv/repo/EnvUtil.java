/*
 * Static helpers that work out which distribution applies to a module instance, lock its module or
 * adapter dependency against that distribution, and build its effective configuration. A version
 * set on the instance's container process overrides the environment's installed distribution.
 * getVersionedModule supplies the schema and adapter defaults used by getConfig and
 * getAdapterConfig. The patch methods read that effective config, apply a supplied config onto a
 * copy and store the result on the instance. Templates are looked up through CSUtil.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.depman.LockUtil;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.repo.impl.UnresolvedModule;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class EnvUtil {
    private static final Log log = Logging.get(EnvUtil.class);

    /**
     * Resolves the distribution for the process version, then lets LockUtil lock the dependency
     * for the package; the distribution may be null when the environment has none installed.
     */
    private static Dependency lock(FSRepository repo, Environment env, Dependency dep, String packageId, String processDistribVersion) {
        Distribution distribution = getDistribution(env, repo, processDistribVersion);
        return LockUtil.lockVersions(distribution, packageId, dep);
    }

    /**
     * Returns null when the environment has no installed distribution. A non-null version is
     * looked up under the installed distribution's id; if that version is not installed, an error
     * is logged and the environment's own distribution is returned instead.
     */
    public static Distribution getDistribution(Environment env, FSRepository repo, String version) {
        Distribution dis = env.getDistribution();
        if (dis == null) {
            return null;
        }
        if (version != null) { // process distrib version overrides env distrib version
            DistributionInfo info = repo.getDistribution(dis.getDistributionId());
            Distribution d = info.getVersion(version, false);
            if (d != null) {
                return d;
            }
            log.error("Distribution version required by process is not installed: "+version);
        }
        return dis;
    }

    /**
     * The adapter dependency comes from the instance's resolved module and is locked against the
     * distribution of the instance's process.
     */
    public static Dependency getAdapterDependency(ModuleInstance instance, ProcessServer srv, Environment env) {
        VersionedModule module = getVersionedModule(instance, srv, env);
        return lock(srv.getRepository(), env, module.getAdapter(), instance.getPackageId(), getProcessDistributionVersion(instance, env));
    }

    public static VersionedModule getAdapterModule(ModuleInstance instance, ProcessServer srv, Environment env) {
        Dependency adapter = getAdapterDependency(instance, srv, env);
        // A null adapter dependency yields null rather than a cache lookup.
        return adapter == null ? null : srv.getModuleCache().getModule(adapter, false);
    }
    
    /**
     * Null means the environment's distribution applies, either because the container process is
     * not found or because it sets no version.
     */
    private static String getProcessDistributionVersion(ModuleInstance instance, Environment env) {
        Process process = env.getProcess(instance.getContainerId(), false);
        if (process != null) {
            return process.getDistributionVersion();
        }
        return null;
    }

    /**
     * Unlike getDistribution, a process version is not checked here and there is no fallback: the
     * repository is asked for that version under the installed distribution's id.
     */
    public static Distribution getProcessDistribution(Process process, Environment env, Repository repo) {
        InstalledDistrib installed = env.getInstalledDistrib();
        if (installed == null) {
            return null;
        }
        String version = process.getDistributionVersion();
        if (version == null) {
            return installed.getDistribution();
        } else {
            return repo.getDistribution(installed.getId(), version);
        }
    }

    @NotNull
    public static VersionedModule getVersionedModule(ModuleInstance inst, ProcessServer srv, Environment env) {
        Dependency dep = lockDep(srv.getRepository() , env, inst, getProcessDistributionVersion(inst, env));
        if (dep != null) {
            // The resolver's scan runs before the repository lookup, so the lookup can see
            // anything the scan adds.
            srv.modResolver.scanIfNeeded(dep);
            return srv.getRepository().modules().getModule(dep);
        }
        // Falls back to an UnresolvedModule built from the instance's own dependency, so callers
        // always get a non-null module.
        log.warn("Could not lock dependency for %s", inst);
        return new UnresolvedModule(inst.getModuleDependency());
    }

    /**
     * Keys are Optional because Collectors.groupingBy rejects null keys; Optional.empty() collects
     * the instances whose process is missing or sets no distribution version.
     */
    public static Map<Optional<String>, List<ModuleInstance>> groupByProcessDistribution(Collection<ModuleInstance> instances, Environment env) {
        return instances.stream()
            .collect(Collectors.groupingBy(i -> moduleInstanceToDist(i, env), Collectors.toList()));
    }

    private static Optional<String> moduleInstanceToDist(ModuleInstance instance, Environment env) {
        String version = getProcessDistributionVersion(instance, env);
        return Optional.ofNullable(version);
    }


    /**
     * When the distribution has a rule for the instance's package, the dependency comes from the
     * package template with the same key, and a missing template returns null. Otherwise the
     * instance's own dependency is locked, even when no distribution is found.
     */
    private static Dependency lockDep(FSRepository repo, Environment env, ModuleInstance inst, String processDistribVersion) {
        Distribution dis = getDistribution(env, repo, processDistribVersion);
        Dependency mod = inst.getModuleDependency();
        if (dis != null && dis.getPackageRule(inst.getPackageId()) != null) {
            VersionedPackage vp = dis.getPackage(inst.getPackageId());
            RepoInstance template = vp.getInstanceByKey(inst.getKey());
            if (template == null) {
                log.debug("Template not found for %s in %s", inst, vp);
                return null;
            }
            mod = template.getModuleDependency();
        }
        return LockUtil.lockVersions(dis, inst.getPackageId(), mod);
    }

    public static RepoInstance getTemplate(ModuleInstance inst, Environment env, Repository repo) {
        return CSUtil.getTemplate(env, env, repo, inst);
    }

    /**
     * @deprecated use `EnvUtil#getTemplate(ModuleInstance, Environment, Repository)`
     */
    @Deprecated
    public static RepoInstance getTemplate(ModuleInstance inst, ProcessServer srv) {
        return CSUtil.getTemplate(srv.getEnvironment(), srv.getEnvironment(), srv.getRepository(), inst);
    }

    /**
     * A stored config is returned unchanged. Otherwise a new empty config carries the module's
     * schema, and it is not saved on the instance.
     */
    public static Config getConfig(EnvInstance inst, ProcessServer srv) {
        Config config = inst.getConfig();
        if (config == null) {
            config = Configs.create();
            config.setSchema(getVersionedModule(inst, srv, inst.getEnvironment()).getSchema());
        }
        return config;
    }

    /**
     * Order of precedence: the instance's own adapter config, then for clones the template's
     * adapter config, then an empty config. Module defaults then fill only names that are not set.
     * Example: config a=1 with defaults a=2, b=3 gives a=1, b=3.
     */
    public static Config getAdapterConfig(EnvInstance inst, ProcessServer srv) {
        Config config = inst.getAdapterConfig();
        if (config == null && inst.getType().isClone()) {
            config = getTemplate(inst, inst.getEnvironment(), srv.getRepository()).getAdapterConfig();
        }
        if (config == null) {
            config = Configs.create();
        }
        Config defaults = getVersionedModule(inst, srv, inst.getEnvironment()).getAdapterDefaults();
        if (defaults != null) {
            for (String name : defaults.propertyNames()) {
                if (!config.isSet(name)) {
                    config.set(name, defaults.getString(name));
                }
            }
        }
        return config;
    }

    public static String getConfigXml(EnvInstance inst, Repository repo) {
        String xml = inst.getConfigXml();
        // A clone without its own XML takes the template's XML.
        if (xml == null && inst.getType().isClone()) {
            return getTemplate(inst, inst.getEnvironment(), repo).getConfigXml();
        }
        return xml;
    }

    /** Apply config ONTO config object */
    public static void patchAdapterConfig(EnvInstance inst, Config config, ProcessServer srv) {
        if (config != null) {
            // Works on a clone of the effective adapter config, so the supplied values are layered
            // over the defaults before the result is stored.
            Config orig = EnvUtil.getAdapterConfig(inst, srv).clone();
            config.dumpInto(orig);
            inst.updateAdapterConfig(orig);
        }
    }

    /** Apply config ONTO config object */
    public static void patchConfig(EnvInstance inst, Config config, ProcessServer srv) {
        if (config != null) {
            // Same pattern for the main config; when none is stored, the base is an empty config
            // with the module schema.
            Config orig = EnvUtil.getConfig(inst, srv).clone();
            config.dumpInto(orig);
            inst.updateConfig(orig);
        }
    }
    
}
