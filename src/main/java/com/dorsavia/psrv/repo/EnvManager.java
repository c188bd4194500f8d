package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.evt.FireListEventsTrait;
import com.dorsavia.psrv.util.vcs.GitTool;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Environments are addressed by name in every method here.
 */
public interface EnvManager extends FireListEventsTrait {
    List<String> getEnvNames();

    String getActiveEnv();

    default Environment createEnv(String name) throws Exception {
        // A new environment is not activated unless requested.
        return createEnv(name, false);
    }

    Environment createEnv(String name, boolean activate) throws Exception;

    /**
     * Creates a new environment from an existing one by copying its content.
     *
     * @param newName      Name of the new env
     * @param source       Source environment
     * @param withSettings Copy settings or not
     * @param withDists    Copy distributions or not
     */
    Environment copyEnv(String newName, Environment source, boolean withSettings, boolean withDists) throws Exception;

    void deleteEnv(String name) throws Exception;

    Environment getEnv(String name);

    Environment updateEnv(String origin, Environment env, boolean rename) throws Exception;

    void updateEnvInfo(String name, Config cfg) throws Exception;

    boolean hasEnv(String name);

    /**
     * The map is always serialized, even when empty.
     */
    @JsonInclude
    Map<String, EnvInfo> getMap();

    /**
     * Returns the version control storage of the active environment.
     *
     * @return Git tool of the active environment or <code>null</code> if no environment is active
     */
    GitTool gt();

    @JsonIgnore
    File getDir();
}
