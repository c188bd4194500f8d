/*
 * Authenticates users against LDAP using the LDAP entries of the environment settings. The
 * constructor keeps a string copy of just those settings for isSameConfig and builds the
 * underlying authenticator. If that build fails, the error is logged and every credential check
 * returns false. Password updates are always refused, and filtering logins against the directory
 * throws when no authenticator was built.
 */
package com.dorsavia.psrv.http.auth;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.soa.auth.ldap.LDAPAuthenticator;
import com.dorsavia.soa.auth.ldap.LDAPException;
import com.dorsavia.util.ExceptionUtils;

import java.util.Objects;
import java.util.stream.Stream;

import javax.naming.NamingException;

public class PsrvLdapAuthenticator implements Authenticator {
    private static final Log log = Logging.get(PsrvLdapAuthenticator.class);

    /**
     * Every setting that defines the LDAP connection; a change to any of them makes isSameConfig
     * false, which prompts FSAuthManager to rebuild.
     */
    private static final Property<?>[] ALL_LDAP_PROPS = new Property<?>[] {
            S.EnvSettings.AUTHENTICATION_LDAP_ENABLED,
            S.EnvSettings.AUTHENTICATION_LDAP_URL,
            S.EnvSettings.AUTHENTICATION_LDAP_DN_BASE,
            S.EnvSettings.AUTHENTICATION_LDAP_SEARCH_ATTRIBUTE,
            S.EnvSettings.AUTHENTICATION_LDAP_BIND_DN,
            S.EnvSettings.AUTHENTICATION_LDAP_BIND_PASSWORD,
            S.EnvSettings.AUTHENTICATION_LDAP_BIND_SECURITY_AUTHENTICATION,
            S.EnvSettings.AUTHENTICATION_LDAP_BIND_EXTERNAL_KEY_STORE,
            S.EnvSettings.AUTHENTICATION_LDAP_BIND_EXTERNAL_KEY_STORE_PASSWORD,
            S.EnvSettings.AUTHENTICATION_LDAP_BIND_TRUST_STORE,
            S.EnvSettings.AUTHENTICATION_LDAP_BIND_TRUST_STORE_PASSWORD,
            S.EnvSettings.AUTHENTICATION_LDAP_READ_TIMEOUT,
            S.EnvSettings.AUTHENTICATION_LDAP_CONNECT_TIMEOUT
    };

    /**
     * Stays null when building the underlying authenticator failed.
     */
    private LDAPAuthenticator ldapAuthenticator = null;
    private final Config ldapConfig;

    public PsrvLdapAuthenticator(Config config) {
        // The settings snapshot is taken before the build, so isSameConfig still works when the
        // build fails and a later settings change can trigger a retry.
        this.ldapConfig = restrictLdapConfig(config);
        try {
            ldapAuthenticator = buildLdapAuthenticator(config);
        } catch (LDAPException e) {
            log.error("Cannot initialize the LDAPAuthenticator: " + ExceptionUtils.getMessage(e), e);
        }
    }

    /**
     * Only non-null values are copied, as strings, so an unset property and an absent one compare
     * the same.
     */
    private static Config restrictLdapConfig(Config config) {
        Config conf = new ConfigImpl();
        Stream.of(ALL_LDAP_PROPS).forEach(prop -> {
            Object o = prop.getString(config);
            if (o != null) {
                conf.set(prop, o.toString());
            }
        });
        return conf;
    }


    /**
     * The bind security mode falls back to its property default when unset; both timeouts are
     * passed as strings.
     */
    public static LDAPAuthenticator buildLdapAuthenticator(Config config) throws LDAPException {
        return new LDAPAuthenticator(
                S.EnvSettings.AUTHENTICATION_LDAP_URL.get(config),
                S.EnvSettings.AUTHENTICATION_LDAP_DN_BASE.get(config),
                S.EnvSettings.AUTHENTICATION_LDAP_SEARCH_ATTRIBUTE.get(config),
                S.EnvSettings.AUTHENTICATION_LDAP_BIND_DN.get(config),
                S.EnvSettings.AUTHENTICATION_LDAP_BIND_PASSWORD.get(config),
                S.EnvSettings.AUTHENTICATION_LDAP_BIND_SECURITY_AUTHENTICATION.get(
                        config, S.EnvSettings.AUTHENTICATION_LDAP_BIND_SECURITY_AUTHENTICATION.getDefaultValue()
                ),
                S.EnvSettings.AUTHENTICATION_LDAP_BIND_EXTERNAL_KEY_STORE.get(config),
                S.EnvSettings.AUTHENTICATION_LDAP_BIND_EXTERNAL_KEY_STORE_PASSWORD.get(config),
                S.EnvSettings.AUTHENTICATION_LDAP_BIND_TRUST_STORE.get(config),
                S.EnvSettings.AUTHENTICATION_LDAP_BIND_TRUST_STORE_PASSWORD.get(config),
                S.EnvSettings.AUTHENTICATION_LDAP_READ_TIMEOUT.getString(config),
                S.EnvSettings.AUTHENTICATION_LDAP_CONNECT_TIMEOUT.getString(config)
        );
    }

    @Override
    public boolean checkCredentials(PsrvUser user, String pass) {
        // Checks by login and password only; a missing authenticator rejects every login.
        return ldapAuthenticator != null && ldapAuthenticator.checkCredentials(user.getLogin(), pass);
    }

    @Override
    public void validatePasswordBeforeUpdate(PsrvUser user, String pass) {
        throw new UnsupportedOperationException("Password update is not possible when authenticating through LDAP");
    }

    public String[] filterExistingLDAPUsers(Stream<String> logins) throws NamingException {
        if (ldapAuthenticator == null) {
            // Fails loudly instead of returning an empty result, so callers can tell an
            // uninitialised connection from no matches.
            throw new NamingException("The LDAPAuthenticator is not initialized");
        }
        return ldapAuthenticator.filterExistingLDAPUsers(logins);
    }

    public boolean isSameConfig(Config config) {
        // Only the listed LDAP settings are compared, so other environment changes do not cause a
        // rebuild.
        Config newConfig = restrictLdapConfig(config);
        return Objects.equals(ldapConfig, newConfig);
    }
}
