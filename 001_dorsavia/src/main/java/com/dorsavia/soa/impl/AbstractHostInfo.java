package com.dorsavia.soa.impl;

import com.dorsavia.soa.HostInfo;

import java.util.Objects;

/**
 * Base of host infos: hosts are identified by id
 */
public abstract class AbstractHostInfo implements HostInfo {

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof HostInfo && Objects.equals(getId(), ((HostInfo) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }
}
