/*
 * Describes a service hosted in this process for publication. Type, name, metadata and front ends
 * are read from the live service object, and the process id from the context, on each call. Only
 * the key and the access restrictions are captured once, at construction. toXML assembles the
 * published ServiceInfo document, and dispose passes disposal on to the wrapped service.
 */
package com.dorsavia.soa.impl;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.AccessRestriction;
import com.dorsavia.soa.FrontEndInfo;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.SPService;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;

import java.util.Collection;
import java.util.Map;

/**
 * JSON output uses the ServiceInfo view, while reading it back builds a ServiceInfoImpl, never a
 * LocalServiceInfo.
 */
@JsonDeserialize(as = ServiceInfoImpl.class)
@JsonSerialize(as = ServiceInfo.class)
public class LocalServiceInfo<T extends Service> implements ServiceInfo, Disposeable {
    private final T service;
    private final boolean shared;
    private final Collection<AccessRestriction> access;
    final String key;
    private final SOAContext ctx;

    public LocalServiceInfo(SOAContext ctx, T service, boolean shared) {
        this.ctx = ctx;
        this.service = service;
        this.shared = shared;
        // Must come after the service is assigned, since getType and getName read the service; the
        // key is the interface name, a dash and the service name.
        this.key = getType() + "-" + getName();
        // The service must also implement SPService, otherwise construction fails with
        // ClassCastException.
        this.access = ((SPService) service).getAccessRestrictions();
    }

    @Override
    public String getProcessId() {
        return ctx.getProcessId();
    }

    @Override
    public String toXML() {
        Config c = new ConfigImpl("ServiceInfo");
        //name, type, processId, meta, access, protocols
        c.set("type", getType());
        c.set("name", getName());
        c.set("processId", getProcessId());
        // Writes one protocol node per front end, then the metadata as one node, then one access
        // node per restriction.
        for (FrontEndInfo fe : getFrontEndInfo()) {
            c.addNode("protocol", fe.asConfig());
        }
        c.addNode("metaData", Configs.fromMap(getServiceMetaData()));
        for (AccessRestriction acc : access) {
            c.addNode("access", acc);
        }
        return c.toXML("ServiceInfo");
    }

    @Override
    public String getType() {
        return service.getInterface().getName();
    }

    @Override
    public String getName() {
        return service.getName();
    }

    @Override
    public Map<String, String> getServiceMetaData() {
        return service.getServiceMetaData();
    }

    @Override
    public boolean isShared() {
        return shared;
    }

    @Override
    public T getImpl() {
        return service;
    }

    @Override
    public FrontEndInfo[] getFrontEndInfo() {
        return ((SPService) service).getFrontEnds();
    }

    public Class<T> getInterface() {
        return service.getInterface();
    }

    @Override
    public Collection<AccessRestriction> getAccessRestrictions() {
        return access;
    }

    @Override
    public void dispose() {
        Dispose.dispose(service);
    }

    @Override
    public String toString() {
        return "LocalServiceInfo{" +
                "key='" + key + '\'' +
                '}';
    }
}
