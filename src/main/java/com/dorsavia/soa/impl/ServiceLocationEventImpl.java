/*
 * Wraps a ServiceInfo together with an alive flag, so subscribers can read a located service's
 * type, instance name, process, metadata and frontends. Every getter except isAlive and getContext
 * delegates to the wrapped info.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.soa.FrontEndInfo;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.ServiceLocationEvent;

import java.util.Map;

public class ServiceLocationEventImpl implements ServiceLocationEvent
{
    private final SOAContextImpl ctx;
    private ServiceInfo info;
    /**
     * ServiceLocationCache creates these with alive set to true.
     */
    private boolean alive;

    public ServiceLocationEventImpl(SOAContextImpl ctx, ServiceInfo info, boolean alive)
    {
        this.ctx = ctx;
        this.info = info;
        this.alive = alive;
    }

    public Map<String, String> getServiceMetaData()
    {
        return info.getServiceMetaData();
    }

    public String getProcessId()
    {
        return info.getProcessId();
    }

    public boolean isAlive()
    {
        return alive;
    }

    public String getServiceType()
    {
        return info.getType();
    }

    public String getInstanceName()
    {
        return info.getName();
    }

    public FrontEndInfo[] getFrontEndInfo()
    {
        return info.getFrontEndInfo();
    }

    public String toXML()
    {
        return info.toXML();
    }

    @Override
    public SOAContext getContext()
    {
        return ctx;
    }

    @Override
    public String toString()
    {
        Map<String, String> meta = getServiceMetaData();

        // For simple type Foo, instance main and empty metadata this gives "+Foo::main". A dead
        // entry starts with "-" instead, and non-empty metadata is appended using the map's own
        // toString.
        return String.format("%s%s::%s%s", alive ? '+' : '-', info.getSimpleType(), getInstanceName(),
            meta.isEmpty() ? "" : meta);
    }
}
