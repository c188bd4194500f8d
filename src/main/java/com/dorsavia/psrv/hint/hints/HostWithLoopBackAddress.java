/*
 * Environment warning for a host and the given address, storing both with the host's name; its id
 * prefix is "agent-loop-back-", keyed by host id.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.Host;

public class HostWithLoopBackAddress extends Hint {
    public HostWithLoopBackAddress (Host host, String addr) {
        super(Type.HOST_LOOP_BACK, Scope.ENVIRONMENT, "agent-loop-back-" + host.getId(), Severity.WARNING);

        this.put("hostAddress", addr);
        this.put("hostName", host.getName());
        this.put("hostId", host.getId());
    }
}
