/*
 * Static migration steps for process server settings, the tools repository and environments.
 * fixDisabledIvyResolvers turns disabled resolver names into ids. migrateToolsRepo copies the
 * archives under home/tools to the configured tools home. migrate(opt, env) first normalizes every
 * process's scheduling type, then applies the model-version steps in ascending order and stamps
 * env.xml with EnvInfo.MODEL_VERSION. Environment changes are committed through the environment's
 * gt() with a message describing them.
 */
package com.dorsavia.psrv.migration;

import com.dorsavia.fmk2.util.cfg.AbstractProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.repo.EnvInfo;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.SchedulingType;
import com.dorsavia.psrv.repo.fs.FSEnvInfo;
import com.dorsavia.psrv.repo.fs.FSEnvInstance;
import com.dorsavia.psrv.repo.fs.FSEnvironment;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.util.zip.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class Migration {

    private static final Log log = Logging.get(Migration.class);

    /**
     * Runs only while DISABLED_RESOLVER_IDS is unset. The name list is fetched before
     * DISABLED_RESOLVERS is removed. Each name found in the resolver map is disabled by its id,
     * and names with no matching resolver are not carried over.
     */
    public static void fixDisabledIvyResolvers(ProcessServer srv) {
        //fix disabled resolvers
        Config cfg = srv.opt.getConfig();
        if (!Settings.DISABLED_RESOLVER_IDS.isSet(cfg)) {
            Map<String, IvyResolver> map = srv.getRepository().getIvyResolvers().getIvyResolverMapByName();
            Collection<String> disabledNames = srv.opt.getDisabledResolverNames();
            Settings.DISABLED_RESOLVERS.remove(cfg);
            for (String name: disabledNames) {
                IvyResolver r = map.get(name);
                if (r != null) {
                    srv.opt.disableResolver(r.getId());
                }
            }
        }
    }

    public static void migrateToolsRepo(CSOptions opt) {
        Path toolsHome = opt.getToolsHome();
        Path oldToolsHome = opt.getHome().toPath().resolve("tools");
        // Runs only when the configured tools home differs from home/tools and that old directory
        // exists. Only its archives subtree is copied, overwriting same-named files, and then the
        // whole old directory is deleted.
        if (!toolsHome.equals(oldToolsHome) && Files.exists(oldToolsHome)) {
            log.info("Migrate tools repo from %s to %s", oldToolsHome, toolsHome);
            try {
                Path sourceDir = oldToolsHome.resolve("archives");
                Path targetDir = toolsHome.resolve("archives");
                Files.createDirectories(targetDir);
                // A missing archives directory makes walk throw an IOException, which is logged
                // and leaves the old directory in place.
                try (Stream<Path> walk = Files.walk(sourceDir)) {
                    walk.forEach(source -> {
                                try {
                                    Path target = targetDir.resolve(sourceDir.relativize(source));
                                    if (Files.isDirectory(source)) {
                                        Files.createDirectories(target);
                                    } else {
                                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                                    }
                                } catch (IOException e) {
                                    // The unchecked wrapper is needed inside the lambda. It is not
                                    // caught by the IOException handler below, so it leaves this
                                    // method and the deletion is skipped.
                                    throw new RuntimeException("Failed to copy " + source, e);
                                }
                            }
                    );
                }
                FileUtil.deleteRecursively(oldToolsHome.toFile(), null, true);
            } catch (IOException e) {
                log.error("Failed to migrate tools repository", e);
            }
        }
    }

    /**
     * Migrates environment settings scope from process server to environment.
     */
    private static void moveSettingsToEnv(CSOptions opt, FSEnvironment environment, Property<?> ... properties) {
        Config srv = opt.getConfig();
        Config env = environment.getSettingsConfig();
        boolean found = false;
        for (Property<?> pty: properties) {
            // A property moves only when it is set on the server and unset on the environment; if
            // both hold a value, the server copy is kept as is.
            if (pty.isSet(srv) && !pty.isSet(env)) {
                String value = pty.getString(srv);
                log.warn("Migrate PSRV setting %s=%s to environment %s", pty, value, environment.getName());
                pty.set(env, value);
                srv.remove(pty);
                found = true;
            }
        }
        // The server options are saved and settings.xml committed only when at least one property
        // moved.
        if (found) {
            opt.save();
            environment.setConfig(env);
            environment.gt().commitDir(new File(environment.getDir(), "settings.xml"), () -> {}, "Migrated settings from PSRV to env");
        }
    }

    public static boolean fixSchedulingType(com.dorsavia.psrv.repo.Process process) {
        return fixSchedulingType(process.asConfig(), process.getType());
    }

    /**
     * Returns true only when the scheduling type itself changed. Processes without a scheduling
     * type, plugins and GUI processes are left alone. An enabled task with no start time is forced
     * to OFF and returns at once, skipping migrate() and the AUTO cleanup. Otherwise the type's
     * own migrate() chooses any replacement.
     */
    public static boolean fixSchedulingType(Config cfg, ProcessType processType) {
        String processId = S.Process.ID.get(cfg);
        boolean isTask = processType.isTask();
        if (S.Process.SCHEDULING_TYPE.isSet(cfg)) {
            if (processType.isPlugin() || processType.isGUI()) {
                return false;
            } else {
                SchedulingType schedulingType = S.Process.SCHEDULING_TYPE.get(cfg);
                if (isTask && !S.Process.START_TIME.isSet(cfg) && schedulingType.isEnabled()) {
                    //cleanup wrong state of tasks
                    SchedulingType migrated = SchedulingType.OFF;
                    log.warn("Migrated task %s with no startTime. Changed schedulingType from %s to %s", processId,
                            schedulingType, migrated);
                    S.Process.SCHEDULING_TYPE.set(cfg, migrated);
                    return true;
                }
                Optional<SchedulingType> migrate = schedulingType.migrate();
                migrate.ifPresent(newType -> {
                    log.warn("Migrated process %s schedulingType from %s to %s", processId, schedulingType, newType);
                    S.Process.SCHEDULING_TYPE.set(cfg, newType);
                });
                // The test uses the type read before migrate(), so a process that was AUTO loses
                // its start, stop, time zone and opening days whatever it was migrated to.
                if (schedulingType == SchedulingType.AUTO) {
                    //clear the process-level environment settings
                    for (AbstractProperty<?> property : Arrays.asList(
                        S.Process.START_TIME,
                        S.Process.STOP_TIME,
                        S.Process.TIME_ZONE,
                        S.Process.OPENING_DAYS
                    )) {
                        if (property.isSet(cfg)) {
                            Object previousValue = property.getString(cfg);
                            log.warn("Force environment settings for process %s: Previous value %s=%s now cleared",
                                    processId, property.getName(), previousValue);
                            property.remove(cfg);
                        }
                    }
                }
                // Removing the time properties does not by itself make the result true.
                return migrate.isPresent();
            }
        }
        return false;
    }

    /**
     * Fixes the scheduling type of all processes of the environment and commits each changed process.
     */
    private static void fixSchedulingType(FSEnvironment env) {
        // Each process is copied before the check, and only copies reported as changed are saved,
        // with one commit per process.
        for (com.dorsavia.psrv.repo.Process orig: env.getProcesses()) {
            com.dorsavia.psrv.repo.Process process = orig.copy();
            
            if (fixSchedulingType(process)) {
                process.save();
                env.gt().commitDir(new File(process.getDir(), "process.xml"), () -> {}, "Migrated schedulingType for process [%s]", process.getId());
            }
        }
    }

    /**
     * Migrates the environment model to the latest model version.
     */
    public static void migrate(CSOptions opt, FSEnvironment env) {
        // The scheduling fix runs on every call, before and regardless of the model version.
        fixSchedulingType(env);
        EnvInfo info = env.getInfo();
        int version = info.getModelVersion();
        // A newer environment is refused rather than downgraded.
        if (version > EnvInfo.MODEL_VERSION) {
            throw new IllegalStateException(String.format("Expecting model version %d but found %d. Please upgrade your PSRV to " +
                            "a more recent version. Alternatively, you could revert your environment to a previous by running " +
                            "'git reset --hard xxx' (with xxx corresponding to the commit ID before migration to new model) in %s",
                    EnvInfo.MODEL_VERSION, version, env.getDir()));
        } else if (version < EnvInfo.MODEL_VERSION) {
            log.info("Migrating environment from model version %d to %d",
                    version, EnvInfo.MODEL_VERSION);
            // Steps are cumulative and ordered: an environment at version 0 runs the version 1, 2
            // and 3 steps in turn, while one at version 2 runs only the third.
            if (version < 1) {
                // move plugin relationship to target instances
                invertPluginRelationShip(env);
            }
            if (version < 2) {
                //update extensions model
                env.gt().commitDir(env.file("ext"), () -> env.getExtensionManager().checkForMigration(),
                        "Updating extensions file system");
            }
            if (version < 3) {
                moveSettingsToEnv(opt, env, S.EnvSettings.KEEP_LOGS_FOR);
            }
            // The version is stamped last; if a step throws, this line is not reached and env.xml
            // keeps the old version.
            env.gt().commitDir(new File(env.getDir(), "env.xml"), () -> {
                ((FSEnvInfo)info).setModelVersion(EnvInfo.MODEL_VERSION);
            }, "Updating environment model version to latest");
        }
    }

    /**
     * Build inverted plugin relationship to instances based on the relationships
     * from plugin to instances.
     */
    private static void invertPluginRelationShip(FSEnvironment env) {
        // All relationships are added in one commit. Each target instance of a model gets that
        // model's id added, and target ids for which getRawInstance gives null are skipped.
        env.gt().commit(() -> {
            env.streamModels().forEach(plugin -> {
                plugin.getTargetInstances().forEach(id -> {
                    FSEnvInstance target = env.getRawInstance(id, false);
                    if (target != null) {
                        target.addPluginIds(Collections.singleton(plugin.getId()));
                    }
                });
            });
        }, "Migrating environment to new format: plugin information is now stored in target module");
    }
}
