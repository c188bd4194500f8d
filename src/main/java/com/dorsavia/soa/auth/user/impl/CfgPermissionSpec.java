/*
 * Presents a permission spec whose name, label, transitive flag and entity type are read straight
 * from a Config on each call, using the keys "name", "label", "transitive" and "entityType".
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.fmk2.util.cfg.Config;

public class CfgPermissionSpec extends AbstractPermSpec {

    private final Config cfg;

    public CfgPermissionSpec(Config cfg) {this.cfg = cfg;}

    @Override
    public String getName() {
        return cfg.getString("name");
    }

    @Override
    public String getLabel() {
        return cfg.getString("label");
    }

    @Override
    public boolean isTransitive() {
        return cfg.getBoolean("transitive");
    }

    @Override
    public String getEntityType() {
        return cfg.getString("entityType");
    }

}
