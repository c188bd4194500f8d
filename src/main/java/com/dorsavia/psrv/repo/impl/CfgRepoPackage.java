/*
 * Exposes a repository package's id, name, category and tags from its configuration tree, with
 * only the name writable.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.RepoPackage;

import java.util.Set;

public abstract class CfgRepoPackage implements RepoPackage {
    protected Config cfg;

    public CfgRepoPackage(final Config cfg) {
        this.cfg = cfg;
    }

    public String getId() {
        return S.RepoPackage.ID.get(this.cfg);
    }

    public String getName() {
        return S.RepoPackage.NAME.get(this.cfg);
    }

    @Override
    public String getCategory() {
        return S.RepoPackage.CATEGORY.get(this.cfg);
    }

    @Override
    public Set<String> getTags() {
        // Tags come back as a set, so duplicates in the stored list collapse.
        return S.RepoPackage.TAGS.getSet(this.cfg);
    }

    @Override
    public void setName(final String name) {
        S.RepoPackage.NAME.set(this.cfg, name);
    }

    @Override
    public String toXML() {
        return this.cfg.toXML("package");
    }

    @Override
    public Config asConfig() {
        return this.cfg;
    }
}
