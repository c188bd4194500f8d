package com.dorsavia.soa.resfind.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.soa.resfind.ResourceInfo;

import java.util.HashMap;
import java.util.Map;

public class ResourceInfoImpl implements ResourceInfo {
    private final String serviceType;
    private final String serviceId;
    private final String resourceType;
    private final String resourceId;
    private final Map<String, String> metaData;

    @JsonCreator
    public ResourceInfoImpl(@JsonProperty("serviceType") String serviceType,
                            @JsonProperty("serviceId") String serviceId,
                            @JsonProperty("resourceType") String resourceType,
                            @JsonProperty("resourceId") String resourceId,
                            @JsonProperty("metaData") Map<String, String> metaData) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.metaData = metaData != null ? metaData : new HashMap<>();
    }

    @Override
    public String getServiceType() {
        return serviceType;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public String getResourceType() {
        return resourceType;
    }

    @Override
    public String getResourceId() {
        return resourceId;
    }

    @Override
    public Map<String, String> getMetaData() {
        return metaData;
    }

    @Override
    public String toString() {
        return getKey() + metaData;
    }
}
