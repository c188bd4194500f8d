/*
 * Wraps a previous-password config node as a PreviousPassword, reading hash, salt and timestamp
 * from that node and handing back the node itself from asConfig.
 */
package com.dorsavia.psrv.http.auth;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.impl.S;

/**
 * cfg based previous password
 */
public class CfgPreviousPassword implements PreviousPassword, S.User.previousPassword {
    protected Config cfg;

    public CfgPreviousPassword(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getHash() {
        return HASH.get(cfg);
    }

    @Override
    public String getSalt() {
        return SALT.get(cfg);
    }

    @Override
    public long getTimestamp() {
        return TIMESTAMP.getLng(cfg);
    }

    @Override
    public Config asConfig() {
        return cfg;
    }
}
