/*
 * Describes an Ivy resolver and decides whether it may be used for a given release type.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.PsrvSysProps;

import java.io.File;

public interface IvyResolver {
    int getPosition();
    boolean isDisabledByDefault();
    boolean isDeprecated();
    String getName();
    String getDescription();
    String getXmlSource();
    String getId();
    String toXml();
    Config asConfig();
    @JsonIgnore File getFile();

    /**
     * A system property that allows local artifacts makes every resolver compatible. Otherwise
     * PREVIEW accepts all, DEV rejects names containing "local" in any case (e.g. "MyLocalRepo"),
     * and any other type accepts only resolvers not disabled by default.
     */
    default boolean isCompatible(ReleaseType releaseType) {
        if(PsrvSysProps.allowLocalArtifacts()) return true;
        switch (releaseType) {
            case PREVIEW:
                return true;
            case DEV:
                return !getName().toLowerCase().contains("local");
            default:
                return !isDisabledByDefault();
        }
    }
}
