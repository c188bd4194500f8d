/*
 * Names four built-in permissions and gives a factory per name that builds a non-transitive
 * PermImpl with a fixed label. Each factory call returns a new object; because PermImpl equality
 * ignores label and id, results of the same factory compare equal.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.soa.auth.user.Permission;

public interface SOAPerm {
    String VIEW_PERMISSIONS = "soa.view-permissions";
    String RESET_PWD = "soa.reset-pwd";
    String USER_ADMIN = "soa.user-admin";
    String ADMIN = "soa.admin";

    static Permission VIEW_PERMISSIONS() {
        return PermImpl.simple(VIEW_PERMISSIONS, "Read-only access to permission views");
    }

    static Permission RESET_PWD() {
        return PermImpl.simple(RESET_PWD, "Access to the reset password feature");
    }

    static Permission USER_ADMIN() {
        return PermImpl.simple(USER_ADMIN, "Administration of users");
    }

    static Permission ADMIN() {
        return PermImpl.simple(ADMIN, "Administration of users and groups");
    }
}
