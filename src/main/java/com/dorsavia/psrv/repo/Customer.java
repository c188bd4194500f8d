/*
 * Describes a customer with its distribution, environment manager, Config and directory. It is
 * Copyable, so copy() throws unless an implementer overrides it.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;

public interface Customer extends Copyable<Customer> {
    String getId();

    String getDescription();

    String getDistributionId();

    CustomerDistrib getDistribution();

    String getGitUrl();

    void ensureDistribExists();

    EnvManager getEnvManager();

    Config asConfig();

    String toXML();

    String getEnvRevision(String envId);

    @JsonIgnore
    File getDir();
}
