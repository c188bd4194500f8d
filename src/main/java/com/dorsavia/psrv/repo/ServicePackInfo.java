package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.util.relnote.DistReleaseNote;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface ServicePackInfo {

    String SERVICE_PACK_XML = "service-pack.xml";

    /**
     * Joins the three parts with hyphens, e.g. "c1-dist-2.0". Since parts may hold hyphens too,
     * the id cannot be split back reliably.
     */
    default String getId() {
        return getCustomerId() + "-" + getDistributionId() + "-" + getVersion();
    }

    String getCustomerId();

    String getDistributionId();

    String getVersion();

    /**
     * Written to JSON as "isIncremental" rather than Jackson's default "incremental".
     */
    @JsonProperty("isIncremental")
    boolean isIncremental();

    String getRequiredVersion();

    String toXML();

    void updateAndSave(Config config);

    Config asConfig();

    /* package jars */

    /**
     * @param downloadedJars downloaded jar {@link Dependency dependencies}
     */
    void setDownloadedJars(Collection<Dependency> downloadedJars);

    /**
     * Gets all package jars in the service-pack.
     *
     * @return all package jars
     */
    @JsonIgnore
    Collection<Dependency> getDownloadedJars();

    /* delivery */

    /**
     * @param delivered True when downloaded service-pack is saved to disk
     */
    void setDelivered(boolean delivered);

    /**
     * @return True when downloaded service-pack is saved to disk
     */
    boolean isDelivered();

    /**
     * Written to JSON under the name "env".
     */
    @JsonProperty("env")
    List<DistEnvInfo> getEnvironments();

    @JsonIgnore
    File getDir();

    void setReleaseNote(DistReleaseNote releaseNote);

    DistReleaseNote getReleaseNote();
}
