/*
 * Static helpers that tie environment objects to their repository templates. The main path goes
 * from a module instance to its container process, then to that process's group, then to a package
 * version chosen by a version getter, and finally to the template instance with the same key. When
 * that version no longer exists, the group's reference is repaired and committed, so these lookups
 * can write to the environment. Port range lookup, key generation and stripping placement entries
 * from a process template config sit alongside.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.SchemaModifier;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.impl.PortRange;
import com.dorsavia.psrv.repo.impl.S;

import java.util.NoSuchElementException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

public class CSUtil {
    private static final Log log = Logging.get(CSUtil.class);

    /**
     * Returned when the host id is unknown, so getPortRange never returns null.
     */
    private static final PortRange DUMMY_PORT_RANGE = new PortRange("0-65536");

    public static PortRange getPortRange(Environment env, String hostId) {
        Host host = env.getHostById(hostId, false);
        if (host == null) {
            return DUMMY_PORT_RANGE;
        }
        // The host's own range wins. DEFAULT_PORT_RANGE is read from the environment's settings
        // config only when the host has none.
        String value = host.getPortRange();
        if (value == null) {
            value = S.EnvSettings.DEFAULT_PORT_RANGE.get(env.getSettingsConfig());
        }
        return new PortRange(value);
    }

    public static SchemaModifier getSchemaModifier(HasProcesses processes, Environment env, Repository repo, EnvInstance instance) {
        RepoInstance template = getTemplate(processes, env, repo, instance);
        return template == null ? null : template.getSchemaModifier();
    }

    public static RepoInstance getTemplate(HasProcesses processes, Environment env, Repository repo, ModuleInstance instance) {
        return getTemplate(processes, env, repo, instance, ProcessGroup::getVersion);
    }

    public static ModuleInstance getPreviousTemplate(HasProcesses processes, Environment env, Repository repo, ModuleInstance instance) {
        return getTemplate(processes, env, repo, instance, ProcessGroup::getPreviousVersion);
    }

    /**
     * Returns null when the instance has no key or the version getter yields no version. Otherwise
     * the container is found by the instance's container id, and the group by that container's
     * group id.
     */
    private static RepoInstance getTemplate(HasProcesses processes, Environment env, Repository repo,
                                                            ModuleInstance instance,
                                                            Function<ProcessGroup, String> versionGetter
    ) {
        String instanceKey = instance.getKey();
        if (instanceKey == null) {
            return null;
        }
        String processId = instance.getContainerId();
        Process container = processes.getProcess(processId);
        ProcessGroup group = env.getGroup(container.getGroupId());
        VersionedPackage vp = getVersionedPackage(env, repo, group, versionGetter);
        return vp == null ? null : vp.getInstanceByKey(instanceKey);
    }

    /**
     * Resolves the package version referenced by the process group.
     * <p>
     * If the group references a non-existing version, the reference is repaired
     * and committed.
     */
    private static VersionedPackage getVersionedPackage(Environment env, Repository repo, ProcessGroup group,
                                                        Function<ProcessGroup, String> versionGetter
    ) {
        RepoPackage pkg = repo.getPackage(group.getPackageId());
        String version = versionGetter.apply(group);
        VersionedPackage vp;
        try {
            // Checked inside the try, a null version returns null before pkg.getVersion is called.
            if (version == null) {
                return null;
            }
            vp = pkg.getVersion(version);
        } catch (NoSuchElementException e) {
            log.warn("Package %s is referenced with version %s in process group %s",
                group.getPackageId(), version, group.getId());
            vp = guessVersionedPackage(env, pkg);
            if (vp == null) {
                throw new IllegalStateException("Could not find any version of package " + pkg.getId());
            }
            // Edits go to the object returned by copy(). Because of the else-if, when both fields
            // hold the missing version only version is replaced. For example, with version 2.0
            // missing and previousVersion 1.0, version is set to the guessed one; with
            // previousVersion 1.0 missing, previousVersion is cleared, yet the guessed package is
            // still returned.
            group = group.copy();
            // Change the default version
            if (version.equals(group.getVersion())) {
                group.setVersion(vp.getVersion());
                log.warn("Changed reference to %s", vp.getVersion());
                // Get rid of previousVersion
            } else if (version.equals(group.getPreviousVersion())) {
                log.info("Deleting reference (previousVersion) to %s", version);
                group.setPreviousVersion(null);
            }
            // Saving and committing the group's directory makes the repaired reference persist, so
            // the next lookup finds it.
            group.save();
            env.gt().commitDir(group.getDir(), () -> {}, "Fix package version");
        }
        return vp;
    }

    /**
     * Tries to determine the VersionedPackage of the given package that is
     * considered to be the "most likely" right one.
     *
     * <p>If the installed distribution has a package rule with the given
     * package id, then the corresponding package version will be returned.
     * <p>Otherwise <em>the latest version is returned</em>.
     * This package is, of course, not necessarily the installed one.
     *
     * @param pkg a repo package
     * @return a VersionedPackage which is hopefully valid for the environment.
     *     Can be <em>null</em> if the package has no versions defined.
     *
     */
    private static VersionedPackage guessVersionedPackage(Environment env, RepoPackage pkg) {
        // Every case without a usable rule version ends in getLatestPackage: no installed
        // distribution, no distribution, no rule for the package, or a rule version that
        // getVersion(..., false) cannot find.
        InstalledDistrib dist = env.getInstalledDistrib();
        if (dist != null) {
            Distribution d = dist.getDistribution();
            if (d == null) {
                return pkg.getLatestPackage();
            }
            PackageRule rule = d.getPackageRule(pkg.getId());
            if (rule != null) {
                VersionedPackage version = pkg.getVersion(rule.getVersion(), false);
                if (version != null) {
                    return version;
                } else {
                    log.warn("Package %s-%s not found. Falling back to latest version", pkg.getId(), rule.getVersion());
                }
            }
        }
        return pkg.getLatestPackage();
    }

    /**
     * Uses the group's current version through the single-argument getVersion and does not catch
     * NoSuchElementException, so no repair happens on this path.
     */
    public static Process getTemplate(Environment env, Process ps) {
        ProcessGroup grp = env.getGroup(ps.getGroupId());
        RepoPackage pkg = env.getRepository().getPackage(grp.getPackageId());
        VersionedPackage vp = pkg.getVersion(grp.getVersion());
        return vp.getProcessByKey(ps.getKey());
    }

    public static String generateKey(String prefix) {
        // Mixes a random long with the current time, then writes its absolute value in base 36;
        // for example, a value of 1295 with prefix ps gives ps-zz.
        long ts = ThreadLocalRandom.current().nextLong() ^ System.currentTimeMillis();
        return prefix + "-" + Long.toString(Math.abs(ts), 36);
    }

    /**
     * Removes the PORT and HOST_ID entries, defined in repo.impl.S rather than the profiler's S,
     * from the given config in place.
     */
    public static void cleanProcessTemplate(Config cfg) {
        S.Process.PORT.remove(cfg);
        S.Process.HOST_ID.remove(cfg);
    }


}
