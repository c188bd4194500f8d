/*
 * Exposes a service access description held in a Config tree. Each call reads the child nodes
 * processInfo or parameters, or the long value token.
 */
package com.dorsavia.soa.impl.ibus;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.impl.RemoteProcessInfo;
import com.dorsavia.soa.impl.ServiceAccessInfo;

public class ServiceAccessInfoImpl implements ServiceAccessInfo {

    private final Config cfg;

    public ServiceAccessInfoImpl(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public ProcessInfo getProcessInfo() {
        // Builds a new RemoteProcessInfo on every call rather than caching one.
        return new RemoteProcessInfo(cfg.getNode("processInfo"));
    }

    @Override
    public Config getParameters() {
        return cfg.getNode("parameters");
    }

    @Override
    public long getToken() {
        return cfg.getLong("token");
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    @Override
    public String toString() {
        return cfg.toXML("ServiceAccessInfo");
    }
}
