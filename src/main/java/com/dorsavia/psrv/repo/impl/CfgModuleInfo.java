/*
 * Base for module descriptors backed by a Config: org, name, category and deprecation flag come
 * from the config, while revisions, latest revision and persistence are left to subclasses. getOrg
 * picks a preferred org from the multi-valued ORGS property, and toString builds "org:name" from
 * that choice. updateCategory only edits the config; writing it out is up to the subclass's save.
 */
package com.dorsavia.psrv.repo.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.ModuleInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public abstract class CfgModuleInfo implements ModuleInfo {
    protected final Config cfg;

    public CfgModuleInfo(Config cfg) {
        this.cfg = cfg;
    }

    @Override public String getOrg() {
        // Stream.min keeps the first of equal elements, so this returns the first org without
        // "hmm2": ["a.hmm2", "b", "c"] gives "b"; when every org contains it the first one wins,
        // and an empty stream falls back to ORG.
        Optional<String> optOrg = Stream.of(S.ModuleInfo.ORGS.get(cfg))
                .min(Comparator.nullsLast(unfavorHmm2));
        return optOrg.orElse(S.ModuleInfo.ORG.get(cfg));
    }

    /**
     * Unfavor hmm2 modules
     */
    private static Comparator<String> unfavorHmm2 = Comparator.comparing(o -> {
        if (o.contains("hmm2")) return 1;
        return 0;
    });

    @Override
    public List<String> getOrgs() {
        // Unset ORGS yields an empty list instead of null.
        if (!S.ModuleInfo.ORGS.isSet(cfg)) return Collections.emptyList();
        return Arrays.asList(S.ModuleInfo.ORGS.get(cfg));
    }

    @Override
    public String getName() { return S.ModuleInfo.NAME.get(cfg); }

    @Override public String getCategory() {
        return S.ModuleInfo.CATEGORY.get(cfg);
    }

    @Override public boolean isDeprecated() {
        return S.ModuleInfo.IS_DEPRECATED.getBool(cfg);
    }

    @Override
    @JsonIgnore
    public abstract List<String> getRevisions();

    @Override public abstract String getLatestRev();

    @Override public void updateCategory(String category) {
        S.ModuleInfo.CATEGORY.set(cfg, category);
    }

    @Override public abstract void save();

    @Override public String toXML() {
        return cfg.toXML("module");
    }

    @Override public String toString() {
        return getOrg() + ":" + getName();
    }

}
