/*
 * Envelope for a JSON request sent over the bus. The url selects the handler on the receiving
 * side. The request body is written with its class name in an "@class" property, so the reader can
 * rebuild the concrete type.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.impl.ClassNameIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;

public class JsonRequest<Req> {
    public String url;
    @JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, include=JsonTypeInfo.As.PROPERTY, property="@class")
    @JsonTypeIdResolver(JsonRequest.RequestClasses.class)
    public Req request;

    /**
     * Lets Jackson build the object through this constructor from the "url" and "request"
     * properties.
     */
    @JsonCreator public JsonRequest(@JsonProperty("url") String url, @JsonProperty("request") Req request) {
        this.url = url;
        this.request = request;
    }

    @Override
    public String toString() {
        return url;
    }

    /** The classes requests are sent as: the project's own, and the HashMap of the map requests. */
    public static class RequestClasses extends ClassNameIdResolver {
        public RequestClasses() {
            super(TypeFactory.unknownType(), TypeFactory.defaultInstance(), new PolymorphicTypeValidator.Base() {
                @Override
                public Validity validateSubClassName(MapperConfig<?> config, JavaType baseType, String subClassName) {
                    // A class name passes only if it starts with the project's package prefix or
                    // is exactly java.util.HashMap. Any other name, other Map types included, is
                    // denied, and Jackson fails the read instead of loading that class.
                    return subClassName.startsWith("com.dorsavia.") || subClassName.equals("java.util.HashMap") ? Validity.ALLOWED : Validity.DENIED;
                }
            });
        }
    }
}
