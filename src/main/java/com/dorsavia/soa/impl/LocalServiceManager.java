/*
 * Service manager for a service instance hosted in this process. Type and name come from the
 * service and process info from the context. Status is held locally and starts at UNKNOWN.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.ServiceManager;
import com.dorsavia.soa.ServiceStatus;

public class LocalServiceManager<T extends Service<T>> extends AbstractServiceManager<T> implements ServiceManager<T> {
    private static final Log log = Logging.get(LocalServiceManager.class);
    private final T service;
    private ServiceStatus status = ServiceStatus.UNKNOWN;

    public LocalServiceManager(SOAContext ctx, T service) {
        super(ctx);
        this.service = service;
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
    public ServiceStatus getStatus() {
        return status;
    }

    @Override
    public ServiceInfo getServiceInfo() {
        log.warn("getServiceInfo() not implemented in %s", getClass().getName());
        return null;
    }

    @Override
    public T getService() {
        return service;
    }

    @Override
    public ProcessInfo getProcessInfo() {
        return ctx.getProcessInfo();
    }

    public void setStatus(ServiceStatus status) {
        // The status is stored before notifying, so listeners that read getStatus see the new
        // value; the second fireStatus argument is null here.
        this.status = status;
        fireStatus(status, null);
    }
}
