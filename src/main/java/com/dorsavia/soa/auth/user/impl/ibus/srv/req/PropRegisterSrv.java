/*
 * Handles "PropRegister" requests, which register user property definitions on the service. A
 * session user must hold soa.admin, and a request with no session user skips the check. There is
 * no operation switch here, so every accepted request performs the registration.
 */
package com.dorsavia.soa.auth.user.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.ibus.PropRequest;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASFrontEnd;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;
import com.dorsavia.util.ExceptionUtils;

public class PropRegisterSrv extends JsonServerPromise<UserAuthService, PropRequest, String> {
    private final PermAPI api;

    public PropRegisterSrv(UASFrontEnd fe, UserAuthService service) {
        super(fe, service, "PropRegister", PropRequest.class, UASJsonHelper.getMapper());
        this.api = fe.api;
    }
    
    @Override
    protected Promise<String> handle(SessionContext sessionContext, PropRequest request) {
        User u = sessionContext.getUser();
        if( u != null ){
            if( !api.getUser(u.getLogin()).hasPermission("soa.admin")) {
                throw ExceptionUtils.illegalArg("User %s does not have permission to register properties.", u.getLogin());
            }
        }
        // The service's result is replaced by an empty string, so the reply only signals
        // completion or failure.
        return service.registerUserProperties(request.properties).thenApply(x -> "");
    }
}
