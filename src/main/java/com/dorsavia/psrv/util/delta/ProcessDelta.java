/*
 * Compares two process definitions across files, extra properties, environment variables, log
 * levels and the main configuration. The main configuration is compared on copies that carry the
 * given schema with defaults filled in; buildMergedSchema can supply a schema whose scheduling and
 * logging defaults come from environment settings. The set of ignored properties depends on the
 * after process type. For clones and backups the name is set from the after id on both sides, so
 * renaming alone does not show as a difference, while the cloned flag itself counts as a change.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.AbstractProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.impl.CfgEnvSettings;
import com.dorsavia.psrv.repo.impl.S;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ProcessDelta {
    /**
     * Passed to the props delta as names to ignore for ordinary processes; only this set includes
     * SUPER_ID.
     */
    private final static Set<String> IGNORED_PROPS = Stream.of(new AbstractProperty[]{
            S.Process.ID,
            S.Process.TYPE,
            S.Process.GROUP_ID,
            S.Process.ARGS,
            S.Process.DUPLICATED,
            S.Process.ID_PREFIX,
            S.Process.SUPER_ID})
            .map(Property::getName)
            .collect(Collectors.toSet());
    /**
     * Plugin containers also ignore JVM settings, host, port and JDK choice.
     */
    private final static Set<String> IGNORED_PROPS_PLUGINS = Stream.of(new AbstractProperty[]{
            S.Process.ID,
            S.Process.TYPE,
            S.Process.GROUP_ID,
            S.Process.ARGS,
            S.Process.DUPLICATED,
            S.Process.ID_PREFIX,
            S.Process.JVM_ARGS,
            S.Process.JVM_SETTINGS,
            S.Process.HOST_ID,
            S.Process.PORT,
            S.Process.JDK_VERSION,
            S.Process.ALLOW_ANY_JDK})
            .map(Property::getName)
            .collect(Collectors.toSet());
    /**
     * Backups also ignore the backup switch and the main process id, but not SUPER_ID.
     */
    private final static Set<String> IGNORED_PROPS_BACKUP = Stream.of(new AbstractProperty[]{
            S.Process.ID,
            S.Process.TYPE,
            S.Process.GROUP_ID,
            S.Process.ARGS,
            S.Process.DUPLICATED,
            S.Process.ENABLE_BACKUP,
            S.Process.MAIN_ID,
            S.Process.ID_PREFIX})
            .map(Property::getName)
            .collect(Collectors.toSet());
    private final com.dorsavia.psrv.repo.Process before;
    private final String id;
    private final com.dorsavia.psrv.repo.Process after;
    private final String groupId;
    private final FilesDelta files;
    private final ConfigDelta extra;
    private final ConfigDelta envVars;
    private final ConfigDelta props;
    private final ConfigDelta loggers;
    private final boolean cloned;

    /**
     * Copies the process schema and, for each of seven scheduling and logging properties, adds a
     * property whose default is the matching environment setting read as a string.
     */
    public static Schema buildMergedSchema(CfgEnvSettings s) {
        SchemaImpl schema = (SchemaImpl) S.Process._SCHEMA.clone();

        merge(s, schema, S.Process.OPENING_DAYS, S.EnvSettings.DEFAULT_OPENING_DAYS);
        merge(s, schema, S.Process.START_TIME, S.EnvSettings.DEFAULT_START_TIME);
        merge(s, schema, S.Process.STOP_TIME, S.EnvSettings.DEFAULT_STOP_TIME);
        merge(s, schema, S.Process.TIME_ZONE, S.EnvSettings.DEFAULT_TIME_ZONE);
        merge(s, schema, S.Process.CALENDAR_ID, S.EnvSettings.DEFAULT_CALENDAR_ID);

        merge(s, schema, S.Process.LOGGING_MAX_FILES, S.EnvSettings.DEFAULT_MAX_FILES);
        merge(s, schema, S.Process.LOGGING_ROLL_SIZE, S.EnvSettings.DEFAULT_ROLL_SIZE);

        return schema;
    }

    private static void merge(CfgEnvSettings s, SchemaImpl schema, Property<?> processPty, Property<?> envProperty) {
        schema.addProperty(processPty.toBuilder().def(s.asConfig().getString(envProperty.getName())).get());
    }

    public ProcessDelta(com.dorsavia.psrv.repo.Process before, com.dorsavia.psrv.repo.Process after, Schema processSchema) {
        // Set first because def reads cloned, id and after, and all three must be assigned before
        // props is built.
        this.cloned = !after.getId().equals(before.getId()) && after.isDuplicated();

        this.before = before;
        this.after = after;
        this.id = after.getId();
        this.groupId = after.getGroupId();
        this.files = new FilesDelta(before.getFileManager(), after.getFileManager(), before.getType().isTemplate());
        this.extra = new ConfigDelta(before.getExtraProperties(), after.getExtraProperties());
        this.envVars = new ConfigDelta(Configs.fromMap(before.getEnvironmentVars()), Configs.fromMap(after.getEnvironmentVars()));
        this.loggers = new ConfigDelta(Configs.fromMap(before.getLogLevels().getLevels()), Configs.fromMap(after.getLogLevels().getLevels()));

        // add default values from env, also for backups and clones
        this.props = new ConfigDelta(
                def(before.asConfig(), processSchema),
                def(after.asConfig(), processSchema),
                getIgnoredProps(after), null, true);
    }

    private static Set<String> getIgnoredProps(com.dorsavia.psrv.repo.Process after) {
        switch (after.getType()) {
            case PLUGIN_CONTAINER:
                return IGNORED_PROPS_PLUGINS;
            case CONTAINER_BACKUP:
                return IGNORED_PROPS_BACKUP;
            default:
                return IGNORED_PROPS;
        }
    }

    private Config def(Config cfg, Schema schema) {
        // Schema and defaults are applied to cfg.clone(), so both sides are filled from the same
        // schema before comparison.
        Config c = cfg.clone();
        c.setSchema(schema);
        schema.fillDefaults(c);
        // Both sides get the after id as name, so a clone's renamed copy compares equal on name.
        if (cloned) {
            S.Process.NAME.set(c, id);
        }
        if (after.getType() == ProcessType.CONTAINER_BACKUP) {
            // A backup's name comes from its id on both sides; for example "P1-BACKUP" becomes "P1
            // (BACKUP)".
            S.Process.NAME.set(c, id.replace("-BACKUP", " (BACKUP)"));
        }
        return c;
    }

    public FilesDelta getFiles() {
        return files;
    }

    public ConfigDelta getExtraProperties() {
        return extra;
    }

    public ConfigDelta getEnvVars() {
        return envVars;
    }

    public String getId() {
        return id;
    }

    public boolean isChanged() {
        // Being a clone counts as a change even when every compared part is equal.
        return files.isChanged() || extra.isChanged() || props.isChanged() || envVars.isChanged() || loggers.isChanged() || cloned;
    }

    public ConfigDelta getProps() {
        return props;
    }

    public String getNameBefore() {
        return before.getName();
    }

    /**
     * For a clone this is the id of the original it was compared with, not the clone's own id.
     */
    public String getIdBefore() {
        return before.getId();
    }

    public String getNameAfter() {
        return after.getName();
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isCloned() {
        return cloned;
    }

    public ConfigDelta getLoggers() {
        return loggers;
    }
}
