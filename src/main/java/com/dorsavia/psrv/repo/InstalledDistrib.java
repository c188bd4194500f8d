/*
 * An installed distribution: its identity, its directory and its config/XML forms.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.fs.DistInfo;

import java.io.File;

public interface InstalledDistrib {

    String getId();
    String getVersion();
    String toXML();
    boolean isOfficial();
    String getNonOfficialId();

    Distribution getDistribution();
    @JsonIgnore File getDir();
    Config asConfig();
    /**
     * Returns null when there is no Distribution; otherwise it combines this install's id and
     * version with the distribution's release.
     */
    default DistInfo asDistInfo() {
        Distribution dist=getDistribution();
        return dist==null?null:new DistInfoImpl(getId(), dist.getRelease(), getVersion());
    }
}
