/*
 * Base for customers stored in a Config node. It reads id, description, distribution id and git
 * URL through the S.Customer keys it implements, and serializes the node as XML under a "customer"
 * root element.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.Customer;

public abstract class CfgCustomer implements Customer, S.Customer, Cloneable {

    protected Config cfg;

    public CfgCustomer(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    protected CfgCustomer clone() {
        try {
            return (CfgCustomer) super.clone();
        } catch (CloneNotSupportedException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    @Override
    public String getId() {
        return ID.get(cfg);
    }

    @Override
    public String getDescription() {
        return DESCRIPTION.get(cfg);
    }

    @Override
    public String getDistributionId() {
        return DISTRIBUTION_ID.get(cfg);
    }

    @Override
    public String getGitUrl() {
        return GIT_URL.getString(cfg);
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    @Override
    public String toXML() {
        return cfg.toXML("customer");
    }
}
