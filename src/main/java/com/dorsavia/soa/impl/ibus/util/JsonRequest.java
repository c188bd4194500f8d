package com.dorsavia.soa.impl.ibus.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

public class JsonRequest<Req> {
    public String url;
    @JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, include=JsonTypeInfo.As.PROPERTY, property="@class")
    public Req request;

    @JsonCreator public JsonRequest(@JsonProperty("url") String url, @JsonProperty("request") Req request) {
        this.url = url;
        this.request = request;
    }

    @Override
    public String toString() {
        return url;
    }
}
