/*
 * Defines a runnable process entry in an environment: identity, type, host, port, main class,
 * arguments, JVM settings, scheduling window, logging limits and environment variables, together
 * with its dependency lists. Jackson annotations set the JSON form, with custom serializers for
 * argument lists and renamed boolean flags. Default methods copy dependencies to another process.
 * When the process leaves its JDK version or calendar unset, they fall back on the environment's
 * settings.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.util.ArgDeserializer;
import com.dorsavia.psrv.util.ArgSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public interface Process extends HasFileManager, HasComputedDeps, Copyable<Process> {

    /**
     * Logger shared by the default methods; getCalendar uses it to report an unknown calendar id.
     */
    Log __log = Logging.get(Process.class);

    String getUrl();

    String getId();

    @JsonInclude
    boolean isEnabled();

    String getIdPrefix();

    String getName();

    String getKey();

    ProcessType getType();

    String getHostId();

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    int getPort();

    String getMainClass();

    @JsonSerialize(using = ArgSerializer.class)
    @JsonDeserialize(using = ArgDeserializer.class)
    List<String> getArgs();

    @JsonSerialize(using = ArgSerializer.class)
    @JsonDeserialize(using = ArgDeserializer.class)
    List<String> getJvmArgs();

    void setJvmArgs(String args);

    Collection<Dependency> getDependencies();

    void update(Config config);

    void setLogLevels(Map<String, String> levels);

    LogLevels getLogLevels();

    @JsonIgnore
    default void setDeps(Dependency... deps) {
        // Arrays.asList gives a fixed-size list backed by the given array, which is handed to the
        // List overload.
        setDeps(Arrays.asList(deps));
    }

    void setDeps(List<Dependency> deps);

    @Override
    void setComputedDeps(Collection<Dependency> deps);

    @Override
    Collection<Dependency> getComputedDeps();

    default void resetComputedDeps() {
        setComputedDeps(null);
    }

    boolean getCleanDir();

    @JsonProperty("provideSoaProps")
    boolean provideSoaProps();

    String toXML();

    @JsonIgnore
    String getDepsXML();

    String getGroupId();

    String getPackageId();

    void setGroupId(String id);

    void setHostId(String id);

    void setIdPrefix(String id);

    void setName(String id);

    void setPort(int p);

    void setEnabled(boolean enabled);

    void save();

    @JsonIgnore
    @Override
    FileManager getFileManager();

    SchedulingType getSchedulingType();

    void setSchedulingType(SchedulingType schedulingType);

    String getStartTime();

    String getStopTime();

    @JsonIgnore
    TimeZone getTimeZone();

    @JsonProperty("timeZone")
    String getTimeZoneStr();

    String getOpeningDays();

    String getCalendarId();

    public int getMaxRetries();

    void setType(ProcessType type);

    void setKey(String key);

    default void copyDeps(Process newProcess) {
        Collection<Dependency> deps = getDependencies();
        // Explicit dependencies are copied into a new ArrayList only when present and non-empty;
        // otherwise the target keeps whatever dependencies it already had.
        if (deps != null && !deps.isEmpty()) //some copyable process may not have deps
            newProcess.setDeps(new ArrayList<>(deps));
        // Computed dependencies are handed over exactly as returned, null included, and no new
        // list is built here.
        newProcess.setComputedDeps(getComputedDeps());
    }

    int getJdkVersion();

    @JsonSerialize(using = ArgSerializer.class)
    @JsonDeserialize(using = ArgDeserializer.class)
    Collection<String> getJvmSettings();

    /**
     * remove a jvm setting
     *
     * @param setting to be removed
     */
    void removeJvmSetting(String setting);

    /**
     * add special jvm setting
     *
     * @param setting to be added
     */
    void addJvmSetting(String setting);

    void setJvmSettings(JVMSetting... jvmSettings);

    String getXmx();

    void setXmx(String xmx);

    String getXms();

    void setXms(String xms);

    boolean isCloneable();

    boolean isDuplicated();

    Config asConfig();

    Config getExtraProperties();

    void setExtraProperties(Config extraProperties);

    @JsonProperty("includeExtraLibs")
    boolean includeExtraLibs();

    @JsonProperty("enableBackup")
    boolean enableBackup();

    @JsonProperty("bindToHost")
    boolean bindToHost();

    String getCustomRunDir();

    String getMainId();

    void setIncludeExtraLibs(boolean includeExtraLibs);

    void setDistributionVersion(String distributionVersion);

    String getDistributionVersion();

    @JsonIgnore
    File getDir();

    String getProcessDependencies();
    void setProcessDependencies(String arg);

    default int getJdkVersion(Environment env) {
        Integer jdkVersion = getJdkVersion();
        // A process value of zero or less counts as unset and falls back to the environment
        // default; for example, a process returning 0 in an environment set to 17 yields 17, while
        // a process returning 11 keeps 11.
        if (jdkVersion == null || jdkVersion <= 0) {
            jdkVersion = env.getSettings().getJdkVersion();
        }
        return jdkVersion;
    }

    default WorkCalendar getCalendar(Environment env) {
        String id = getCalendarId();
        // The process's own calendar id wins; the environment's default id is used only when it is
        // null.
        if (id == null)
            id = env.getSettings().getDefaultCalendarId();
        // With no id from either source there is no calendar, and null is returned.
        if (id != null) {
            WorkCalendar calendar = env.getCalendarMgr().getCalendar(id, false);
            // An id the calendar manager does not know is logged as an error and still yields
            // null, so callers must handle null in both cases.
            if (calendar == null) {
                __log.error("Unknown calendar: " + id);
            }
            return calendar;
        } else {
            return null;
        }
    }

    @JsonProperty("allowAnyJdk")
    @JsonInclude
    boolean allowAnyJdk();

    @JsonIgnore
    Map<String, String> getEnvironmentVars();

    @JsonProperty("environmentVar")
    List<Config> getEnvironmentVarsConfig();

    void addEnvironmentVar(String name, String value);

    void setEnvironmentVars(Map<String, String> enVars);

    public String getLoggingRollSize();

    public String getLoggingMaxFiles();

    public boolean isLoggingCompress();

    public String getCustomExec();

    public int getKeepLogsFor();

    public String getIncludedIndicators();

    public String getExcludedIndicators();

    @JsonIgnore
    File getFile();

    String getSuperId();

    Collection<String> getMergedIds();
}
