/*
 * Answers "getUsers" with every user from the service, but only after checking that the session
 * user holds soa.admin or soa.user-admin. A request with no session user skips that check and is
 * answered directly.
 */
package com.dorsavia.soa.auth.user.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASFrontEnd;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;
import com.dorsavia.util.ExceptionUtils;

import java.util.Arrays;
import java.util.Collection;

public class GetUsersSrv extends JsonServerPromise<UserAuthService, String, Collection<User>> {
    private final PermAPI api;

    public GetUsersSrv(UASFrontEnd fe, UserAuthService service) {
        super(fe, service, "getUsers", String.class, UASJsonHelper.getMapper());
        // Permissions are looked up by login through the front end's PermAPI, not read from the
        // User object in the session.
        this.api = fe.api;
    }

    @Override
    protected Promise<Collection<User>> handle(SessionContext sessionContext, String request) {
        User current = sessionContext.getUser();
        // Holding either permission is enough. For example, a user with only soa.user-admin
        // passes, and the service is then called.
        if( current != null && Arrays.asList("soa.admin", "soa.user-admin").stream().noneMatch(api.getUser(current.getLogin())::hasPermission)) {
            throw ExceptionUtils.illegalArg("User %s does not have permission to access users.", current.getLogin());
        }
        return service.getUsers();
    }
}
