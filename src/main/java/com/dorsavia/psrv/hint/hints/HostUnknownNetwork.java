/*
 * Environment warning for a host and the given address, storing the address with the host's name
 * and id; the id is the public prefix plus host id, one per host.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.Host;

public class HostUnknownNetwork extends Hint {
    public static final String HOST_UNKNOWN_NETWORK = "host-unknown-network-";

    public HostUnknownNetwork (Host host, String addr) {
        super(Type.HOST_UNKNOWN_NETWORK, Scope.ENVIRONMENT, HOST_UNKNOWN_NETWORK + host.getId(), Severity.WARNING);

        this.put("hostAddress", addr);
        this.put("hostName", host.getName());
        this.put("hostId", host.getId());
    }
}
