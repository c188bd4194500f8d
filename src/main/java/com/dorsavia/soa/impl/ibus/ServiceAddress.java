/*
 * Public-field record of a service's type, name and process id, filled by Jackson through the
 * empty constructor or copied from a ServiceInfo.
 */
package com.dorsavia.soa.impl.ibus;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.dorsavia.soa.ServiceInfo;

public class ServiceAddress {

    public String type;
    public String name;
    public String processId;

    @JsonCreator
    public ServiceAddress() {
    }

    public ServiceAddress(ServiceInfo info) {
        this.type = info.getType();
        this.name = info.getName();
        this.processId = info.getProcessId();
    }
}
