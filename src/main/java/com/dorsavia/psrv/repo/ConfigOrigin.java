package com.dorsavia.psrv.repo;

/**
 * The origin of a configuration.
 */
public enum ConfigOrigin {
    /**
     * NONE marks a configuration without any of the other four origins.
     */
    MODULE, PACKAGE,
    ENVIRONMENT, CONTAINER, NONE
}
