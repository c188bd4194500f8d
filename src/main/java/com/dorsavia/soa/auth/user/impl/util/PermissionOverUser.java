/*
 * Immutable answer to whether one master may act for a given user id: only the keys of slaves
 * matter, and an inactive record denies every id.
 */
package com.dorsavia.soa.auth.user.impl.util;

import com.dorsavia.util.IntMap;

public class PermissionOverUser {
    private final boolean active;
    private final IntMap<Object> slaves;

    public PermissionOverUser(boolean active, IntMap<Object> slaves) {
        this.active = active;
        this.slaves = slaves;
    }

    public boolean appliesTo(int user) {
        return active && slaves.containsKey(user);
    }

    @Override
    public String toString() {
        return new StringBuffer("").append(active ? "active" : "inactive").append(", slaves=").append(slaves).toString();
    }
}
