/*
 * Request body naming the groups to subscribe to, set only by the constructor; subscribeAllGroups
 * passes null here.
 */
package com.dorsavia.soa.auth.user.impl.ibus;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SubscribeGroupsRequest {

    private String[] groups;

    @JsonCreator
    public SubscribeGroupsRequest(@JsonProperty("groups") String[] groups) {
        this.groups = groups;
    }

    public String[] getGroups() {
        return groups;
    }
}
