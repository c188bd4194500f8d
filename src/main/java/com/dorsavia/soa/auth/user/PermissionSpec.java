package com.dorsavia.soa.auth.user;

/**
 * Declares a permission that groups can be given
 */
public interface PermissionSpec {

    String getName();

    String getLabel();

    boolean isTransitive();

    String getEntityType();
}
