/*
 * Handles the "miscGroup" request, which carries one of several group operations in a
 * UserGroupRequest and dispatches on its operation string. A session user must hold soa.admin; a
 * request with no session user skips that check. The request's meta info is normalized against the
 * session user before dispatch. Each branch returns the service's promise for the resulting Group.
 */
package com.dorsavia.soa.auth.user.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.MetaInfo;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.UserGroupRequest;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASFrontEnd;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;
import com.dorsavia.util.ExceptionUtils;

public class GroupOperationSrv extends JsonServerPromise<UserAuthService, UserGroupRequest, Group> {
    private final PermAPI api;

    public GroupOperationSrv(UASFrontEnd fe, UserAuthService service) {
        super(fe, service, "miscGroup", UserGroupRequest.class, UASJsonHelper.getMapper());
        this.api = fe.api;
    }

    @Override
    protected Promise<Group> handle(SessionContext sessionContext, UserGroupRequest request) {
        User u = sessionContext.getUser();
        if( u != null ){
            // Only soa.admin is accepted here. Unlike in the user handlers, soa.user-admin alone
            // is not enough.
            if( !api.getUser(u.getLogin()).hasPermission("soa.admin")) {
                throw ExceptionUtils.illegalArg("User %s does not have permission to access groups.", u.getLogin());
            }
        }
        // This runs before the switch, so the service's calling user is set even for getGroup,
        // which takes no meta.
        MetaInfo meta = UserUtil.normalizeMetaInfo(service, request.meta, u);
        switch (request.operation) {
            case "getOrCreateGroup":
                return service.getOrCreateGroup(meta, request.group);
            case "updateGroup":
                return service.updateGroup(meta, request.group);
            case "getGroup":
                // getGroup, deleteGroup and the two permission operations use request.group only
                // for its name and, where needed, its permissions.
                return service.getGroup(request.group.getName());
            case "createGroup":
                return service.createGroup(meta, request.group);
            case "deleteGroup":
                return service.deleteGroup(meta, request.group.getName());
            case "groupAddPerms":
                // The permissions to add or remove travel inside request.group rather than in a
                // separate field of the request.
                return service.addPermissions(meta, request.group.getName(), request.group.getPermissions());
            case "groupRemovePerms":
                return service.removePermissions(meta, request.group.getName(), request.group.getPermissions());
            default:
                // An unlisted operation string throws from handle itself, so the service is never
                // reached.
                throw new IllegalStateException("Unknown operation: " + request.operation);
        }
    }
}
