/*
 * Bases permission spec identity on the name alone.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.soa.auth.user.PermissionSpec;

import java.util.Objects;

/**
 * Permission specs are identified by name
 */
public abstract class AbstractPermSpec implements PermissionSpec {

    @Override
    public boolean equals(Object o) {
        // Equal to any PermissionSpec with the same name, whatever its class, label or
        // transitivity; hashCode uses the same name, and a null name is accepted by both.
        return this == o || o instanceof PermissionSpec && Objects.equals(getName(), ((PermissionSpec) o).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getName());
    }

    @Override
    public String toString() {
        return "PermSpec{" + getName() + (isTransitive() ? " transitive" : "") + '}';
    }
}
