/*
 * Builds one Jackson ObjectMapper when the class loads and hands the same instance to every
 * getMapper caller, set up for this protocol's request and result types.
 */
package com.dorsavia.soa.auth.user.impl.ibus;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.impl.GroupImpl;
import com.dorsavia.soa.impl.UserImpl;

public class UASJsonHelper {

    private static final ObjectMapper INSTANCE = createMapper();

    public static ObjectMapper getMapper() {
        return INSTANCE;
    }

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Map the abstract types to their concrete implementations for deserialization
        SimpleModule cfgModule = new SimpleModule();
        // A JSON value bound to a Group or User type, such as UserGroupRequest.group, is read into
        // a GroupImpl or UserImpl.
        cfgModule.addAbstractTypeMapping(Group.class, GroupImpl.class);
        cfgModule.addAbstractTypeMapping(User.class, UserImpl.class);
        // Properties that the target class lacks are skipped instead of failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        // Null fields are dropped: a UserGroupRequest holding only operation and user is written
        // without oldPassword, group or meta.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.registerModule(cfgModule);
        return mapper;
    }
}
