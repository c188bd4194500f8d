/*
 * Presents a configuration node as a ServiceInfo. Type, name, metadata, process id and front ends
 * are read from the node on every call. Access restrictions are parsed once, at construction, from
 * the "access" children. create supplies a parser only when the context's link is a server, so on
 * a client getAccessRestrictions returns null. The implementation object is unset until setImpl is
 * called.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.AccessRestriction;
import com.dorsavia.soa.AccessRestrictionFactory;
import com.dorsavia.soa.FrontEndInfo;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.ServiceInfo;

import java.util.Collection;
import java.util.Map;

/** ServiceInfo backed by a configuration node */
public class RemoteServiceInfo implements ServiceInfo {
    private final Config cfg;
    private Collection<AccessRestriction> access;
    private Service<?> service;

    public RemoteServiceInfo(Config cfg, AccessRestrictionFactory parser) {
        this.cfg = cfg;
        // A node without "processId" is refused before any restriction parsing happens.
        if(getProcessId() == null) throw new RuntimeException("No processId in config");
        if (parser != null) access = parser.parseRestrictions(cfg.streamNodes("access"));
    }

    @Override
    public String getType() {
        return cfg.getString("type");
    }

    @Override
    public String getName() {
        return cfg.getString("name");
    }

    @Override
    public Map<String, String> getServiceMetaData() {
        return cfg.getNode("metaData").toStringMap();
    }

    @Override
    public boolean isShared() {
        // Always reported as not shared.
        return false;
    }

    @Override
    public String getProcessId() {
        return cfg.getString("processId");
    }


    @Override
    public String toXML() {
        return cfg.toXML("ServiceInfo");
    }

    @Override
    public FrontEndInfo[] getFrontEndInfo() {
        // Builds one FrontEndInfoImpl per "protocol" child.
        return cfg.streamNodes("protocol").map(FrontEndInfoImpl::new).toArray(FrontEndInfo[]::new);
    }

    @Override
    public String toString() {
        return String.format("RemoteServiceInfo[%s-%s impl=%s]", getType(), getName(), getImpl());
    }

    @Override
    public Service<?> getImpl() {
        return service;
    }

    public void setImpl(final Service<?> service) {
        this.service = service;
    }

    @Override
    public Collection<AccessRestriction> getAccessRestrictions() {
        return access;
    }

    public static RemoteServiceInfo create(Config c, SOAContextImpl ctx) {
        // Requires a non-null link on the context.
        return new RemoteServiceInfo(c, ctx.getLink().isServer() ? AccessRestrictionFactory.get(ctx) : null);
    }

}
