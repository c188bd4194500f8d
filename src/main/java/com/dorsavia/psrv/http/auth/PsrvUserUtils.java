/*
 * Static helpers that classify a user: admin status by exact login match, and whether the user
 * authenticates through LDAP.
 */
package com.dorsavia.psrv.http.auth;

import com.dorsavia.psrv.common.Authentication;

public class PsrvUserUtils {

    public static final String ADMIN = "admin";

    /**
     * A null user is never admin.
     */
    public static boolean isAdmin(PsrvUser psrvUser) {
        return psrvUser != null && isAdmin(psrvUser.getLogin());
    }

    /**
     * The comparison is case-sensitive, so "Admin" is not admin, and a null login gives false.
     */
    public static boolean isAdmin(String login) {
        return ADMIN.equals(login);
    }

    /**
     * Expects a non-null user.
     */
    public static boolean useLdapAuthentication(PsrvUser psrvUser){
        return psrvUser.getAuthentication() == Authentication.LDAP;
    }
}
