package com.dorsavia.soa.impl;

import com.dorsavia.soa.HostInfo;

import java.util.Objects;

/**
 * Base of host infos: equal when id, name, network and routes are (so a changed host is not taken for the old one); hashed by id
 */
public abstract class AbstractHostInfo implements HostInfo {

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HostInfo)) return false;
        HostInfo h = (HostInfo) o;
        return Objects.equals(getId(), h.getId()) && Objects.equals(getName(), h.getName())
                && Objects.equals(getNetwork(), h.getNetwork()) && Objects.equals(getRoutes(), h.getRoutes());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }
}
