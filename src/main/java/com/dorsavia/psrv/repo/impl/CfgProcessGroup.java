/*
 * Wraps a process group's configuration tree so that typed accessors read and write fields through
 * the `S.ProcessGroup` property descriptors. The id is fixed at construction, while the
 * configuration can be replaced wholesale by `update`, which then persists through the subclass's
 * `save`. Individual setters only change the in-memory tree; persisting those changes is left to
 * the caller.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.psrv.repo.ProcessGroup;

public abstract class CfgProcessGroup extends OnSaveTool<CfgProcessGroup> implements ProcessGroup, S.ProcessGroup {
    protected Config cfg;
    private final String id;

    public CfgProcessGroup(final String id, final Config cfg) {
        // The passed tree is held, not copied, so later edits through this object are visible to
        // whoever else holds it.
        this.cfg = cfg;
        this.id = id;
        // A tree without a schema gets the process-group schema, so descriptor lookups have a
        // schema to work against.
        if (cfg.getSchema() == null) {
            cfg.setSchema(S.ProcessGroup._SCHEMA);
        }
    }

    public Config asConfig() {
        return this.cfg;
    }

    /**
     * Builds a fresh tree with the schema and copies the given one into it rather than keeping it,
     * so the caller's tree is never aliased. Only after that does it save.
     */
    public void update(final Config cfg) {
        this.cfg = new ConfigImpl();
        this.cfg.setSchema(S.ProcessGroup._SCHEMA);
        cfg.dumpInto(this.cfg);
        this.save();
    }

    public String toXML() {
        return this.cfg.toXML("group");
    }

    @Override
    public boolean isEnabled() {
        return S.ProcessGroup.ENABLED.get(this.cfg);
    }

    @Override
    public String getPackageId() {
        return S.ProcessGroup.PACKAGE_ID.get(this.cfg);
    }

    @Override
    public String getVersion() {
        return S.ProcessGroup.VERSION.get(this.cfg);
    }

    @Override
    public String getPreviousVersion() {
        return S.ProcessGroup.PREVIOUS_VERSION.get(this.cfg);
    }

    @Override
    public String getDescription() {
        return S.ProcessGroup.DESCRIPTION.get(this.cfg);
    }

    @Override
    public void setVersion(final String version) {
        S.ProcessGroup.VERSION.set(this.cfg, version);
    }

    @Override
    public void setPreviousVersion(final String version) {
        S.ProcessGroup.PREVIOUS_VERSION.set(this.cfg, version);
    }

    @Override
    public void setDescription(final String description) {
        S.ProcessGroup.DESCRIPTION.set(this.cfg, description);
    }

    @Override
    public void setPackageId(final String id) {
        S.ProcessGroup.PACKAGE_ID.set(this.cfg, id);
    }

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Persistence is left to subclasses; `update` depends on it.
     */
    @Override
    public abstract void save();
}
