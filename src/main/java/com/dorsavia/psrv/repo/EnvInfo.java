package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.failover.FailoverRole;
import com.dorsavia.psrv.repo.fs.DistInfo;

import java.io.File;
import java.time.Instant;

/**
 * Properties holding default values are left out of the JSON, so readers must treat a missing
 * field as its default.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public interface EnvInfo {
    int MODEL_VERSION = 3;

    /**
     * Environment ID.
     *
     * @return an alphanumeric ID which is unique for the environment, the ID is also the folder name
     */
    String getId();

    /**
     * Environment name.
     *
     * @return a free to choose name
     */
    String getName();

    /**
     * The name the user entered while creating the environment.
     *
     * @return free text
     */
    String getOrigName();

    /**
     * Gets the settings of this environment.
     * <p>
     * These are mainly environment-wide settings for plugins, but also include information about the
     * distribution currently loaded into this environment.
     *
     * @return the settings or <code>null</code>, if not set
     */
    @JsonIgnore
    default Config getSettings() {
        // By default the settings include the loaded distribution's information. Pass false to get
        // the environment's own settings only.
        return getSettings(true);
    }

    Config getSettings(boolean withDistrib);

    String getCustomerId();

    void setCustomerId(String customerId);

    void setOrigName(String origName);

    /**
     * Creation time (milliseconds since 1970)
     *
     * @return timestamp
     */
    @JsonProperty("created")
    long getCreationTime();

    /**
     * Sets the creation time.
     *
     * @param creationTime the creation time in milliseconds since 1970
     */
    void setCreationTime(long creationTime);


    /**
     * A color for identifying the environment.
     *
     * @return an HTML color code
     */
    String getColor();

    /**
     * The minimum width of the environment to show in a list.
     */
    int getMinWidth();

    /**
     * Should the prapen maximize button be shown in the gui.
     * <p>
     * This should be false for most production systems.
     */
    boolean isMaximizeButton();

    /**
     * These counts are serialized as plain getters and are omitted from JSON when zero.
     */
    int getUserCount();
    int getHostCount();
    int getPackageCount();
    int getProcessCount();
    int getModuleCount();

    /**
     * Kept out of JSON. getDistInfo is the serialized distribution information.
     */
    @Deprecated
    @JsonIgnore
    String getDist();

    DistInfo getDistInfo();

    void update(Config m);

    void setOrigin(String origin);

    String getOrigin();

    int getModelVersion();

    File getFile();

    void setResetDistVersion(boolean resetDistVersion);

    /**
     * Not a bean getter name, so Jackson does not pick it up by default.
     */
    boolean resetDistVersion();

    void takeOver(FailoverRole activateRole);

    /**
     * The failover switch time and active role are never serialized.
     */
    @JsonIgnore
    Instant getLastSwitchTime();

    @JsonIgnore
    FailoverRole getActiveRole();
}
