package com.dorsavia.soa.auth.user.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASFrontEnd;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;

import java.util.Collection;

public class GetUsersSrv extends JsonServerPromise<UserAuthService, String, Collection<User>> {
    public GetUsersSrv(UASFrontEnd fe, UserAuthService service) {
        super(fe, service, "getUsers", String.class, UASJsonHelper.getMapper());
    }

    @Override
    protected Promise<Collection<User>> handle(SessionContext sessionContext, String request) {
        return service.getUsers();
    }
}
