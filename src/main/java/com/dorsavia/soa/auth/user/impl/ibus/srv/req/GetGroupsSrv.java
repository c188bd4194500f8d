/*
 * Answers the "getGroups" bus request with every group from the user auth service. The base class
 * decodes the body as a String and writes the reply with the shared UAS JSON mapper.
 */
package com.dorsavia.soa.auth.user.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASFrontEnd;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;

import java.util.Collection;

public class GetGroupsSrv extends JsonServerPromise<UserAuthService, String, Collection<Group>> {
    public GetGroupsSrv(UASFrontEnd fe, UserAuthService service) {
        super(fe, service, "getGroups", String.class, UASJsonHelper.getMapper());
    }

    @Override
    protected Promise<Collection<Group>> handle(SessionContext sessionContext, String ignored) {
        // Neither the session nor the request string is read, so any caller gets the full group
        // list with no permission check.
        return service.getGroups();
    }
}
