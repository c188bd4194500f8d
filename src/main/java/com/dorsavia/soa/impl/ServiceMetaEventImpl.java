/*
 * Immutable record of a service status change, carrying the new status, the manager of the service
 * and an optional error. Type and name are read from the manager on each call rather than stored.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.soa.ServiceManager;
import com.dorsavia.soa.ServiceMetaEvent;
import com.dorsavia.soa.ServiceStatus;

public class ServiceMetaEventImpl implements ServiceMetaEvent
{
    private final ServiceStatus status;
    private final ServiceManager manager;
    private final Throwable error;

    public ServiceMetaEventImpl(ServiceStatus status, ServiceManager manager)
    {
        // Events built without a failure carry a null error.
        this(status, manager, null);
    }

    public ServiceMetaEventImpl(ServiceStatus status, ServiceManager manager, Throwable error)
    {
        this.status = status;
        this.manager = manager;
        this.error = error;
    }

    @Override
    public Throwable getError()
    {
        return error;
    }

    @Override
    public ServiceStatus getStatus()
    {
        return status;
    }

    @Override
    public String getServiceType()
    {
        return manager.getType();
    }

    @Override
    public String getServiceName()
    {
        return manager.getName();
    }

    @Override
    public ServiceManager getServiceManager()
    {
        return manager;
    }

    @Override
    public String toString()
    {
        // The error is left out of the text, so two events that differ only in their error print
        // the same.
        return "ServiceMetaEventImpl{" +
            "service=" + manager +
            ", status=" + status +
            '}';
    }
}
