/*
 * Exposes password checking as the AuthAPI. Each call looks up the UserAuthService in the context
 * and chains its checkPassword onto that lookup.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.AbstractAPI;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.AuthAPI;
import com.dorsavia.soa.auth.user.UserAuthService;

public class AuthAPIImpl extends AbstractAPI<AuthAPI> implements AuthAPI {

    public AuthAPIImpl(SOAContext ctx) {
        super(ctx, AuthAPI.class);
    }

    @Override
    public Promise<User> checkPassword(String login, String password) {
        // If the service lookup fails, the returned promise fails too and checkPassword is never
        // called.
        return ctx.queryService(UserAuthService.class)
                .thenCompose(s -> s.checkPassword(login, password));
    }

}
