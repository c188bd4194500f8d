/*
 * Reacts to user and settings changes by running a progress-reported consistency check through the
 * ActivityNotifier. After a settings change with the LDAP-enabled setting on, it builds an LDAP
 * authenticator from the config and counts the users it can reach. When that setting is off, after
 * either kind of change, it scans every user from the AuthManager for any still set to LDAP. Each
 * outcome is reported to the activity as success or reject, and to the log.
 */
package com.dorsavia.psrv.http.auth;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.notif.ActivityNotifier;
import com.dorsavia.soa.auth.ldap.LDAPAuthenticator;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Checks configuration of authentication.
 * (1) On user modification, verify that no user is using LDAP authentication if LDAP is disabled,
 * (2) on settings update, validate the LDAP configuration if LDAP is enabled, otherwise verify that no user is using LDAP authentication
 */
public class AuthConfigChecker {
    private static final Log log = Logging.get(AuthConfigChecker.class);

    private final AuthManager authManager;
    private final ActivityNotifier notifier;

    public AuthConfigChecker(AuthManager authManager, ActivityNotifier notifier) {
        this.authManager = authManager;
        this.notifier = notifier;
    }

    /**
     * A user change is checked only while LDAP is disabled; with LDAP enabled there is nothing to
     * verify here.
     */
    public void onUsersUpdated(Config config) {
        if (!S.EnvSettings.AUTHENTICATION_LDAP_ENABLED.getBool(config)) {
            verifyNoLdapUsers();
        }
    }

    public void onSettingsUpdated(Config config) {
        if (S.EnvSettings.AUTHENTICATION_LDAP_ENABLED.getBool(config)) {
            verifyLdapConfig(config);
        } else {
            verifyNoLdapUsers();
        }
    }


    /**
     * Any exception from building the authenticator or counting users is caught and reported
     * through act.reject with its message, so a bad LDAP setting never propagates to the settings
     * update.
     */
    private void verifyLdapConfig(Config config){
        ActivityManager act = notifier.start("Checking LDAP configuration");
        act.step(1, 3, "Validating LDAP configuration");
        try {
            LDAPAuthenticator ldapAuthenticator = PsrvLdapAuthenticator.buildLdapAuthenticator(config);
            act.step(2, 3, "Searching for users");
            int availableUsers = ldapAuthenticator.countUsers();
            act.setStepCount(0); //remove steps
            // The success text carries the count, for example 42 reachable users gives "42 users
            // available on LDAP server".
            act.success(availableUsers + " users available on LDAP server", false);
            log.info("LDAP config validation succeed");
        } catch (Exception e) {
            String message = e.getMessage();
            act.reject(message, e);
            log.warn("LDAP config validation failed: " + message, e);
        }
    }

    private void verifyNoLdapUsers() {
        ActivityManager act = notifier.start("Checking authentication configuration consistency");
        act.step(1, 2, "Searching for user with authentication set to LDAP ");
        // Logins are gathered into a set, so each appears once; for logins a and b the reject
        // message reads "a,b authentication = LDAP but LDAP is disabled", in whatever order the
        // set yields.
        Set<String> ldapUsers = authManager.getUsers().stream()
                .filter(PsrvUserUtils::useLdapAuthentication)
                .map(PsrvUser::getLogin)
                .collect(Collectors.toSet());

        if (ldapUsers.isEmpty()) {
            act.setStepCount(0); //remove steps
            act.success("Authentication configuration is consistent", false);
            log.info("Authentication configuration is consistent");
        } else {
            String message = String.join(",", ldapUsers) + " authentication = LDAP but LDAP is disabled";
            // The exception is never thrown; it only carries the message into the activity
            // rejection and the log.
            RuntimeException e = new RuntimeException(message);
            act.reject(e);
            log.warn("Authentication configuration is inconsistent: " + message, e);
        }
    }
}
