/*
 * Describes a distribution by id, version, release and name. The id and version are fixed at
 * construction, while release and name can be changed later through their setters.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.psrv.repo.fs.DistInfo;

public class DistInfoImpl implements DistInfo {
    private final String distributionId;
    private final String version;
    private String release;
    private String name;

    /**
     * Name is not a constructor argument, so getName returns null until setName is called.
     */
    public DistInfoImpl(String distributionId, String release, String version) {
        this.distributionId = distributionId;
        this.release = release;
        this.version = version;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDistributionId() {
        return distributionId;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    /**
     * Only the id and version are printed; for example, id "core" and version "2.1" give
     * "core:2.1".
     */
    @Override
    public String toString() {
        return distributionId + ":" + version;
    }
}
