/*
 * Request body shared by every user and group operation. The operation string is fixed at
 * construction, by Jackson as well, and the fluent setters each assign one field and return this
 * for chaining. UASClient fills user for user operations and group for group operations. It sets
 * oldPassword only in updatePassword, and sets meta whenever the caller passes one.
 */
package com.dorsavia.soa.auth.user.impl.ibus;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.MetaInfo;
import com.dorsavia.soa.auth.user.UserInfo;

public class UserGroupRequest {

    public final String operation;
    public UserInfo user;
    public String oldPassword;
    public Group group;
    public MetaInfo meta;

    @JsonCreator
    public UserGroupRequest(@JsonProperty("operation") String operation) {
        this.operation = operation;
    }

    public UserGroupRequest oldPassword(String password) {
        oldPassword = password;
        return this;
    }

    public UserGroupRequest user(UserInfo user) {
        this.user = user;
        return this;
    }

    public UserGroupRequest group(Group group) {
        this.group = group;
        return this;
    }

    public UserGroupRequest meta(MetaInfo meta) {
        this.meta = meta;
        return this;
    }
}
