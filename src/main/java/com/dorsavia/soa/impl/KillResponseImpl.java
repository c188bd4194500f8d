/*
 * Kill response carrying one rejected flag, which is false until set. setRejected returns this for
 * chaining, and toXML writes the flag under a KillResponse element.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.KillResponse;

public class KillResponseImpl implements KillResponse {
    private boolean rejected;

    @Override
    public boolean isRejected() {
        return rejected;
    }

    @Override
    public String toXML() {
        return Configs.create("rejected", rejected).toXML("KillResponse");
    }

    public KillResponse setRejected(boolean rejected) {
        this.rejected = rejected;
        return this;
    }
}
