/*
 * Adapts LDAPAuthenticator to the password-check and group-synchronization interfaces, so one
 * instance serves both.
 */
package com.dorsavia.soa.auth.ldap;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Set;

public class LDAPAuthService implements LDAPUASPasswordCheck, LDAPSynchronization {

    private final LDAPAuthenticator ldapAuthenticator;

    /**
     * The authenticator probes the LDAP server while it is built, so a bad configuration fails
     * here with an exception.
     */
    public LDAPAuthService(Config config) throws Exception {
        ldapAuthenticator = new LDAPAuthenticator(config);
    }

    /**
     * The bind runs on the calling thread, and the promise is already resolved when it is
     * returned.
     */
    @Override
    public Promise<Boolean> checkPassword(String login, String password) {
        return Promise.resolvedPromise(ldapAuthenticator.checkCredentials(login, password));
    }

    @Override
    public Set<String> getGroups(String login) throws LDAPException {
        return ldapAuthenticator.getGroups(login);
    }
}
