/*
 * Presents service-pack metadata (customer, version, incremental flag, required version, delivery
 * state and environments) as fields of a configuration tree. Values are read through the
 * `S.ServicePackInfo` descriptors inherited from the interface. Operations that need a directory
 * or release notes throw `IllegalStateException`, and downloaded jars always come back empty.
 */
package com.dorsavia.psrv.repo.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.DistEnvInfo;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.util.relnote.DistReleaseNote;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class CfgServicePackInfo extends OnSaveTool<CfgServicePackInfo> implements ServicePackInfo, S.ServicePackInfo {
    protected Config cfg;

    /**
     * The arguments are handed to `Configs.create` to build the tree, so they go in as key/value
     * pairs in order.
     */
    public CfgServicePackInfo(final Object... pairs) {
        this(Configs.create(pairs));
    }

    public CfgServicePackInfo(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getCustomerId() {
        return CUSTOMER_ID.get(this.cfg);
    }

    @Override
    public String getDistributionId() {
        return "???";
    }

    @Override
    public String getVersion() {
        return VERSION.get(this.cfg);
    }

    @Override
    public boolean isIncremental() {
        return IS_INCREMENTAL.getBool(this.cfg);
    }

    @Override
    public String getRequiredVersion() {
        return REQUIRED_VERSION.get(this.cfg);
    }

    public String toXML() {
        return this.cfg.toXML("ServicePackInfo");
    }

    @Override
    public void updateAndSave(final Config config) {
        // Always throws, so a whole-tree update cannot be applied to this type.
        throw new IllegalStateException();
    }

    public Config asConfig() {
        return this.cfg;
    }

    @Override
    public void setDownloadedJars(Collection<Dependency> deps) {
        
    }
    @JsonIgnore
    @Override
    public Collection<Dependency> getDownloadedJars() {
        return Collections.emptyList();
    }

    public void save() {

    }

    /**
     * Writes the flag and then calls `save`, which does nothing here. A subclass that overrides
     * `save` therefore gets the change persisted immediately.
     */
    public void setDelivered(boolean delivered) {
        DELIVERED.set(this.cfg, delivered);
        this.save();
    }
    @Override
    public boolean isDelivered() {
        return DELIVERED.get(this.cfg);
    }

    @Override
    public List<DistEnvInfo> getEnvironments() {
        // Each `env` child node becomes a new `CfgDistEnvInfo` on every call.
        return this.cfg.getNodes("env").stream().map(CfgDistEnvInfo::new).collect(Collectors.toList());
    }

    @Override
    public File getDir() {
        throw new IllegalStateException("N/A");
    }
    @Override
    public void setReleaseNote(DistReleaseNote notes) {
        throw new IllegalStateException("N/A");
    }
    @Override
    public DistReleaseNote getReleaseNote() {
        throw new IllegalStateException("N/A");
    }

}
