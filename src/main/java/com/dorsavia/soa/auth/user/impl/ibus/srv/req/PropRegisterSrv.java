package com.dorsavia.soa.auth.user.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.ibus.PropRequest;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASFrontEnd;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;

public class PropRegisterSrv extends JsonServerPromise<UserAuthService, PropRequest, String> {
    public PropRegisterSrv(UASFrontEnd fe, UserAuthService service) {
        super(fe, service, "PropRegister", PropRequest.class, UASJsonHelper.getMapper());
    }
    
    @Override
    protected Promise<String> handle(SessionContext sessionContext, PropRequest request) {
        return service.registerUserProperties(request.properties).thenApply(x -> "");
    }
}
