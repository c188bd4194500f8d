/*
 * Lifecycle states of a release; Release.guessReleaseStatus yields only DEVELOPMENT, RC or
 * RELEASED.
 */
package com.dorsavia.psrv.repo;

public enum ReleaseStatus {
    DEVELOPMENT,
    RC,
    RELEASED,
    @Deprecated
    DELIVERED,
    END_OF_LIFE
}
