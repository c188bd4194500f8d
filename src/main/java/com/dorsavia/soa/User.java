/*
 * User account view used for authentication, with null-safe id and group-membership helpers.
 */
package com.dorsavia.soa;

import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Collection;
import java.util.Set;

public interface User {

    enum Authentication {
        NATIVE, LDAP
    }

    /**
     * Id that getId(User) returns for a null user.
     */
    static final int NULL_USER_ID = -99;

    int getId();

    /**
     * @return Login corresponding to {@link User}. <code>Null</code> is allowed as login for special {@link User}s,
     * like Anonymous etc.
     */
    String getLogin();

    Set<String> getGroupNames();

    boolean isTechnical();

    Config getProperties();

    boolean isInactive();

    boolean isBlocked();

    long getPasswordUpdateTimestamp();

    long getLastConnectionTimestamp();

    long getFailedLoginCount();

    Authentication getAuthentication();

    /**
     * True when any given group is among the user's groups. An empty collection gives false, and
     * getGroupNames must not return null.
     */
    default boolean isInOneGroup(Collection<String> groups) {
        Set<String> mine = getGroupNames();
        for (String grp : groups) {
            if (mine.contains(grp))
                return true;
        }
        return false;
    }

    /**
     * Null-safe id: a null user yields NULL_USER_ID (-99) instead of throwing.
     */
    static int getId(User u) {
        if (u == null)
            return NULL_USER_ID;
        return u.getId();
    }

}
