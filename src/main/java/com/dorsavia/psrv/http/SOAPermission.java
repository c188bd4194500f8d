/*
 * Presents one "permission" config node as a Permission, reading name, label, argument and the
 * transitive flag from it on each call through the permission schema properties.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.soa.auth.user.Permission;

public class SOAPermission implements Permission {
    private final Config cfg;

    public SOAPermission(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public long getId() {
        // Config-backed permissions carry no id, so every instance reports 0.
        return 0;
    }

    @Override
    public String getName() {
        return S.SOAPermission.NAME.get(cfg);
    }

    @Override
    public boolean isTransitive() {
        return S.SOAPermission.TRANSITIVE.getBool(cfg);
    }

    @Override
    public String getArgument() {
        return S.SOAPermission.ARGUMENT.get(cfg);
    }

    @Override
    public String getLabel() {
        return S.SOAPermission.LABEL.get(cfg);
    }
}
