/*
 * Presents a configuration node as a Group. Each getter reads its value from the wrapped Config
 * through the group schema properties at call time, and permissions are rebuilt from the
 * "permission" child nodes.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.Permission;

import java.util.Collection;
import java.util.stream.Collectors;

public class SOAGroupInfo implements Group {
    private final Config cfg;

    public SOAGroupInfo(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getName() {
        return S.SOAGroup.NAME.get(cfg);
    }

    @Override
    public String getLabel() {
        return S.SOAGroup.LABEL.get(cfg);
    }

    @Override
    public boolean isTechnical() {
        return S.SOAGroup.TECHNICAL.getBool(cfg);
    }

    @Override
    public Collection<Permission> getPermissions() {
        // Builds a new list on every call, each entry an SOAPermission over one "permission" node,
        // so edits to the returned list never reach the config.
        return cfg.getNodes("permission").stream().map(SOAPermission::new).collect(Collectors.toList());
    }
}
