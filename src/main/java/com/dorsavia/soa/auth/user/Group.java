package com.dorsavia.soa.auth.user;

import java.util.Collection;

/**
 * A named set of permissions that users join
 */
public interface Group {

    String getName();

    String getLabel();

    boolean isTechnical();

    Collection<Permission> getPermissions();

    /**
     * Test if one of the group's permissions has the specified name
     */
    default boolean hasPermission(String permission) {
        return getPermissions().stream().anyMatch(p -> permission.equals(p.getName()));
    }
}
