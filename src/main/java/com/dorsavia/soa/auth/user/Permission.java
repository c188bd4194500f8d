package com.dorsavia.soa.auth.user;

/**
 * A permission granted to a group. A transitive permission applies to its argument only.
 */
public interface Permission {

    long getId();

    String getName();

    boolean isTransitive();

    String getArgument();

    String getLabel();

    default boolean isGrantedTo(UserPerms user) {
        return isTransitive() ? user.hasPermissionOn(getName(), getArgument()) : user.hasPermission(getName());
    }

    default String getErrorForLogin(String login) {
        return "User " + login + " does not have permission " + getName() + (isTransitive() ? " on " + getArgument() : "");
    }
}
