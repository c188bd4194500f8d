/*
 * Read-only pairing of a name with a revision string.
 */
package com.dorsavia.psrv.repo;

public interface DistEnvInfo {
    String getName();
    String getRevision();
}
