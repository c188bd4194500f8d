/*
 * Handles "permRegister" requests, which register or remove permission specs on the service. A
 * session user must hold soa.admin, and a request with no session user skips the check. The
 * PermRequest's operation string picks the service call. Once the service's promise completes, the
 * reply is always an empty string.
 */
package com.dorsavia.soa.auth.user.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.ibus.PermRequest;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASFrontEnd;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;
import com.dorsavia.util.ExceptionUtils;

public class PermRegisterSrv extends JsonServerPromise<UserAuthService, PermRequest, String> {
    private final PermAPI api;

    public PermRegisterSrv(UASFrontEnd fe, UserAuthService service) {
        super(fe, service, "permRegister", PermRequest.class, UASJsonHelper.getMapper());
        this.api = fe.api;
    }

    @Override
    protected Promise<String> handle(SessionContext sessionContext, PermRequest request) {
        User u = sessionContext.getUser();
        if( u != null ){
            if( !api.getUser(u.getLogin()).hasPermission("soa.admin")) {
                throw ExceptionUtils.illegalArg("User %s does not have permission to register permissions.", u.getLogin());
            }
        }
        switch (request.operation) {
            case "registerPermissionSpecs":
                // thenApply discards the service's result, so the caller learns only whether the
                // call finished or failed.
                return service.registerPermissionSpecs(request.permissions).thenApply(x -> "");
            case "removePermissionSpecs":
                return service.removePermissionSpecs(request.permissions).thenApply(x -> "");
            default:
                // Any other operation string throws from handle instead of reaching the service.
                throw new IllegalStateException();
        }
    }
}
