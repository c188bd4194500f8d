/*
 * Groups string constants for the BR API; each value is the literal key itself, such as
 * "overwrite", so changing a value changes the key everywhere it is used.
 */
package com.dorsavia.psrv.common;

/**
 * Константы BR API
 */
public interface BRApiConstants {
    String RESET_ADMIN_PASSWORD  = "resetAdminPassword";
    String RESET_DIST_VERSION     = "resetDistVersion";

    String IGNORE_HOSTS     = "ignoreHosts";
    String IGNORE_USERS     = "ignoreUsers";
    String IGNORE_FAILOVER     = "ignoreFailover";
    String OVERWRITE     = "overwrite";
}
