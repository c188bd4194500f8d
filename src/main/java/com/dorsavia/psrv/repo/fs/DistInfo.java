package com.dorsavia.psrv.repo.fs;

/**
 * Information about a distribution.
 */
public interface DistInfo {

    String getName();

    /**
     * Identifier of the distribution, separate from its name.
     */
    String getDistributionId();

    String getVersion();

    String getRelease();
}
