/*
 * Dependency backed by a Config node, with each coordinate read from or written to it through the
 * S0.Dependency property descriptors, so the config holds all the state. Jackson serializes it as
 * the Dependency interface and skips the raw config. Identity differs by method: equals compares
 * org, name, revision and path, hashCode uses the name only, and compareTo orders by revision
 * alone. Two dependencies can therefore compare as 0 without being equal.
 */
package com.dorsavia.psrv.api.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.util.StringUtils;

import java.util.Objects;

@JsonSerialize(
        as = Dependency.class
)
public class CfgDependency implements Dependency {

    @JsonIgnore
    private final Config cfg;

    public CfgDependency(final Config cfg) {
        this.cfg = cfg;
    }

    public CfgDependency(final String org, final String name, final String rev, final String conf) {
        this(Configs.create(S0.Dependency.ORG, org, S0.Dependency.NAME, name, S0.Dependency.REV, rev,
                S0.Dependency.CONF, conf));
    }

    public CfgDependency(final String org, final String name, final String rev) {
        this(Configs.create(S0.Dependency.ORG, org, S0.Dependency.NAME, name, S0.Dependency.REV, rev));
    }

    public CfgDependency(final Dependency template, final String rev) {
        // The template's config is cloned so that setting the revision here leaves the template
        // unchanged; a null rev keeps the template's revision.
        this(template.asConfig().clone());
        if (rev != null) {
            this.setRev(rev);
        }
    }

    @Override
    public String getOrg() {
        return S0.Dependency.ORG.get(cfg);
    }

    @Override
    public String getName() {
        return S0.Dependency.NAME.get(cfg);
    }

    @Override
    public String getRevision() {
        return S0.Dependency.REV.get(cfg);
    }

    @Override
    public String getConf() {
        return S0.Dependency.CONF.get(cfg);
    }

    @Override
    public String toShortHandString() {
        // Joins the four coordinates with colons: for example org "core-org", name "engine", rev
        // "1.2" and conf "runtime" give "core-org:engine:1.2:runtime".
        return StringUtils.join(":", new String[]{this.getOrg(), this.getName(), this.getRevision(), this.getConf()});
    }

    @Override
    public String getPath() {
        return S0.Dependency.PATH.get(cfg);
    }

    public void setPath(final String path) {
        S0.Dependency.PATH.set(cfg, path);
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    @Override
    public void validate() {
        // Checks the config against a schema built from S0.Dependency, unlike isValid, which only
        // tests that org, name and revision are set.
        new SchemaImpl(S0.Dependency.class).validate(cfg);
    }

    @Override
    public boolean isValid() {
        // Conf and path are not required, and a coordinate made only of spaces counts as unset.
        return isSet(this.getOrg(), this.getName(), this.getRevision());
    }

    public void setEnclosingModule(final String name) {
        S0.Dependency.ENCLOSING_MODULE.set(cfg, name);
    }

    @Override
    public String getEnclosingModule() {
        return S0.Dependency.ENCLOSING_MODULE.get(cfg);
    }

    @Override
    public int compareTo(final Dependency dep) {
        // Compares revisions through the shared RevisionComparator and ignores org and name.
        return RevisionComparator.INSTANCE.compare(this.getRevision(), dep.getRevision());
    }

    public void setRev(final String rev) {
        S0.Dependency.REV.set(cfg, rev);
    }

    private static boolean isSet(final String... strings) {
        for (final String s : strings) {
            if (s == null || s.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        if (! (obj instanceof Dependency)) {
            return false;
        }
        final Dependency dep = (Dependency) obj;
        return Objects.equals(this.getOrg(), dep.getOrg())
                && Objects.equals(this.getName(), dep.getName())
                && Objects.equals(this.getRevision(), dep.getRevision())
                && Objects.equals(this.getPath(), dep.getPath());
    }

    @Override
    public int hashCode() {
        // Uses only the name, which equals always compares, so equal dependencies share a hash
        // code.
        return Objects.hashCode(this.getName());
    }

    @Override
    public String toString() {
        return toShortHandString();
    }
}
