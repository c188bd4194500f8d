package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.soa.AccessRestriction;
import com.dorsavia.soa.auth.user.UserPerms;

import java.security.AccessControlException;

/**
 * A restriction evaluated against a user's cached permissions. Refusal is signalled only by
 * throwing, since checkAccess returns nothing.
 */
public interface SPAccessRestriction extends AccessRestriction {
    /**
     * Checks the access restriction against the specified user.
     *
     * @param user the user whose permissions are checked
     * @throws AccessControlException if the access is not granted
     */
    void checkAccess(UserPerms user) throws AccessControlException;
}
