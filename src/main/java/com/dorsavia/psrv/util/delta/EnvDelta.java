/*
 * Builds a full before/after comparison of two environments by constructing one sub-delta per
 * area: processes, packages, environment properties and settings, calendars, macros, hosts, users
 * and the installed distribution. The options object is shared with the package and user deltas.
 * It is mutated first through setEnv, so its before and after caches describe the same two
 * environments being compared. Two areas are optional and stay null when their option is off.
 * Getters marked JsonIgnore keep the raw environments and the process delta out of Jackson output.
 */
package com.dorsavia.psrv.util.delta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.util.notif.ActivityManager;

import java.util.Objects;

public class EnvDelta {
    private final ConfigDelta envProperties, envSettings;
    private final DistribDelta distrib;
    private final PackagesDelta packages;
    private final SuperDelta superDelta;
    private final MacrosDelta macros;
    private final CalendarsDelta calendars;
    private final HostsDelta hosts;
    private final UsersDelta users;
    
    private final Environment before, after;

    /**
     * Uses options read from an empty config and the DUMMY activity manager.
     */
    public EnvDelta(Repository repo, Environment before, Environment after) {
        this(repo, before, after, new GenOptions(Configs.create()));
    }

    public EnvDelta(Repository repo, Environment before, Environment after, GenOptions opt) {
        this(repo, before, after, opt, ActivityManager.DUMMY);
    }

    public EnvDelta(Repository repo, Environment before, Environment after, GenOptions opt,
            ActivityManager act) {
        this.before = Objects.requireNonNull(before);
        this.after = Objects.requireNonNull(after);
        // Must run before any sub-delta that is handed opt, since setEnv replaces its cached
        // before and after views; a null opt fails here with a NullPointerException.
        opt.setEnv(before, after);

        // The merged schema comes from the after settings only and is shared by the process and
        // package deltas.
        Schema processSchemaAfter = ProcessDelta.buildMergedSchema(after.getSettings());
        this.superDelta = new SuperDelta(before, after, processSchemaAfter);
        this.packages = new PackagesDelta(repo, before, after, opt, act, processSchemaAfter);

        // Null, not an empty delta, when includeEnvProperties is off, so callers of
        // getEnvProperties must check for null.
        this.envProperties =
                opt.includeEnvProperties ? new ConfigDelta(before.getPropertiesMgr().getProperties(),
                        after.getPropertiesMgr().getProperties()) : null;
        this.envSettings =
                new ConfigDelta(before.getSettingsConfig(), after.getSettingsConfig());
        this.calendars = new CalendarsDelta(before.getCalendarMgr(), after.getCalendarMgr());
        this.macros = new MacrosDelta(before.getMacroManager(), after.getMacroManager());
        // Likewise null when includeHostChanges is off.
        this.hosts = opt.includeHostChanges ? new HostsDelta(before, after) : null;
        this.users = new UsersDelta(before.getAuthManager(), after.getAuthManager(), opt);

        InstalledDistrib prev = before.getInstalledDistrib();
        InstalledDistrib next = after.getInstalledDistrib();

        this.distrib = new DistribDelta(prev, next);
    }

    @JsonIgnore
    public Environment getBefore() {
        return before;
    }

    @JsonIgnore
    public Environment getAfter() {
        return after;
    }

    public ConfigDelta getEnvProperties() {
        return envProperties;
    }

    public ConfigDelta getEnvSettings() {
        return envSettings;
    }

    public DistribDelta getDistribution() {
        return distrib;
    }

    public PackagesDelta getPackages() {
        return packages;
    }

    @JsonIgnore
    public SuperDelta getSuperProcesses() {
        return superDelta;
    }

    public HostsDelta getHosts() {
        return hosts;
    }

    public UsersDelta getUsers() {
        return users;
    }

    public CalendarsDelta getCalendars() {
        return calendars;
    }

    public MacrosDelta getMacros() {
        return macros;
    }
}
