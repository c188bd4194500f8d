/*
 * Request body for registering or removing permission specs: the operation string comes in through
 * the constructor, which Jackson also uses, and perms fills the array fluently.
 */
package com.dorsavia.soa.auth.user.impl.ibus;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.soa.auth.user.PermissionSpec;
import com.dorsavia.soa.auth.user.impl.PermSpecImpl;

public class PermRequest {

    public String operation;

    /**
     * PermissionSpec is not instantiated when reading; each array element is read as a
     * PermSpecImpl.
     */
    @JsonDeserialize(contentAs = PermSpecImpl.class)
    public PermissionSpec[] permissions;

    @JsonCreator
    public PermRequest(@JsonProperty("operation") String operation) {
        this.operation = operation;
    }

    public PermRequest perms(PermissionSpec[] perms) {
        permissions = perms;
        return this;
    }
}
