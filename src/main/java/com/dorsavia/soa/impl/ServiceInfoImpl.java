/*
 * ServiceInfo that holds no data: object getters return null, isShared returns false, and
 * getFrontEndInfo returns a new empty array rather than null. Callers must cope with a null type,
 * name, key, process id, metadata, access restrictions and XML.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.soa.AccessRestriction;
import com.dorsavia.soa.FrontEndInfo;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.ServiceInfo;

import java.util.Collection;
import java.util.Map;

public class ServiceInfoImpl implements ServiceInfo {
    @Override
    public String getProcessId() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public FrontEndInfo[] getFrontEndInfo() {
        return new FrontEndInfo[0];
    }

    @Override
    public Map<String, String> getServiceMetaData() {
        return null;
    }

    @Override
    public boolean isShared() {
        return false;
    }

    @Override
    public Service<?> getImpl() {
        return null;
    }

    @Override
    public Collection<AccessRestriction> getAccessRestrictions() {
        return null;
    }

    @Override
    public String toXML() {
        return null;
    }
}
