/*
 * Configuration builder that wires LDAP authentication into the application context.
 * reserveServices creates one LDAPAuthService from the config, which connects to LDAP while it is
 * built. It registers that service as the password checker and, when synchronization is enabled,
 * also as the synchronization service. When synchronization is enabled, build also registers the
 * LDAP user property schema with UserAuthService asynchronously; otherwise build returns an
 * already resolved promise.
 */
package com.dorsavia.soa.auth.ldap;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schemas;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.config.AbstractConfigBuilder;
import com.dorsavia.soa.config.OpaqueConfig;
import com.dorsavia.soa.rv.RendezvousAPI;

public class LDAPCredentialCheckerBuilder extends AbstractConfigBuilder {
    private static final Log log = Logging.get(LDAPCredentialCheckerBuilder.class);

    public LDAPCredentialCheckerBuilder(SOAContext ctx) {
        super(ctx);
    }

    @Override
    public Promise<?> build(OpaqueConfig config) {
        if (S.AUTHENTICATION_LDAP_SYNCHRONIZATION_ENABLED.get(config.getConfig())) {
            log.info("Register LDAPSynchronization user properties");
            // build returns this chained promise, so callers wait for both the UserAuthService
            // query and the property registration.
            return ctx.queryService(UserAuthService.class)
                    .thenCompose(uas -> uas.registerUserProperties(
                            Schemas.parseResource(
                                    "soa-auth-ldap/synchronization/user_props_schema.xml",
                                    getClass()).getProperties()));
        }
        return Promise.resolvedPromise("LDAP UASPasswordCheck registered");
    }

    @Override
    public void reserveServices(RendezvousAPI rv, OpaqueConfig opaqueConfig) throws Exception {
        Config config = opaqueConfig.getConfig();
        LDAPAuthService ldapAuthService = new LDAPAuthService(config);
        ctx.getAppContext().registerService(
                LDAPUASPasswordCheck.class,
                ldapAuthService);
        if (S.AUTHENTICATION_LDAP_SYNCHRONIZATION_ENABLED.get(config)) {
            log.info("Register LDAPSynchronization service");
            // Same instance as the password checker, so both services share one authenticator.
            ctx.getAppContext().registerService(
                    LDAPSynchronization.class,
                    ldapAuthService);
        }
    }
}
