/*
 * Handles the "misc" request, which carries one of many user operations in a UserGroupRequest and
 * passes it to the user auth service. Deserialization accepts a flat JSON form for password checks
 * and updates alongside the normal form. Handling first normalizes meta info against the session
 * user. A user changing their own password then goes straight through; every other operation
 * checks its permission list before calling the service. A request with no session user passes
 * every permission check.
 */
package com.dorsavia.soa.auth.user.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.MetaInfo;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.UserInfo;
import com.dorsavia.soa.auth.user.UserPerms;
import com.dorsavia.soa.auth.user.impl.UserInfoBuilder;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.UserGroupRequest;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASFrontEnd;
import com.dorsavia.soa.impl.UserCredentialsImpl;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.util.ExceptionUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class UserOperationSrv extends JsonServerPromise<UserAuthService, UserGroupRequest, User> {
    private final PermAPI api;
    /**
     * Holding any one of these permissions is enough for the user administration operations.
     */
    private final static List<String> USER_ADMIN_PERMISSION_LIST = Arrays.asList("soa.admin", "soa.user-admin");
    /**
     * Adding soa.reset-pwd means a user with only that permission can run checkPassword and
     * updatePassword, and none of the other operations.
     */
    private final static List<String> RESET_PASSWORD_PERMISSION_LIST = Arrays.asList("soa.admin", "soa.user-admin", "soa.reset-pwd");

    public UserOperationSrv(UASFrontEnd fe, UserAuthService service) {
        super(fe, service, "misc", UserGroupRequest.class, UASJsonHelper.getMapper());
        this.api = fe.api;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected UserGroupRequest deserialize(byte[] data, int offset, int length) throws IOException {
        // The body is first read as a generic map only to look at the operation and decide which
        // shape the payload has. The normal path then parses the same bytes again.
        final Map<?, ?> map = JsonUtils.MAP_READER.readValue(data, offset, length);
        final String operation = (String) map.get("operation");
        //the user login information can be contained in 2 different places on the json payload
        if(("checkPassword".equals(operation) || "updatePassword".equals(operation)) && map.containsKey("password")){
            final UserGroupRequest req = new UserGroupRequest(operation);
            // A missing oldPassword key yields null here, since map.get returns null for absent
            // keys.
            req.oldPassword = (String) map.get("oldPassword");
            req.user(new UserInfoBuilder()
                    .login((String) map.get("name"))
                    .password((String) map.get("password"))
                    .get());

            return req;
        }

        return super.deserialize(data, offset, length);
    }

    @Override
    protected Promise<User> handle(SessionContext sessionContext, UserGroupRequest r) {
        String op = r.operation;
        UserInfo u = r.user;
        User current = sessionContext.getUser();
        // This runs for every operation before the switch, including those that do not use meta,
        // so the service's calling user is set before any permission check.
        MetaInfo meta = UserUtil.normalizeMetaInfo(service, r.meta, current);
        // A session user changing their own password skips the permission lists entirely. For
        // example, session user u1 updating u1's password succeeds without soa.reset-pwd. Changing
        // someone else's password falls through to the switch and needs one of
        // RESET_PASSWORD_PERMISSION_LIST.
        if("updatePassword".equals(op) && current != null && current.getLogin().equals(u.getLogin())){
            // Both the new password and the request's oldPassword are handed to the service inside
            // one credentials object.
            return service.updatePassword(new UserCredentialsImpl(u.getLogin(), u.getPassword(), r.oldPassword));
        }
        switch (op) {
            case "checkPassword":
                checkPermission(current, RESET_PASSWORD_PERMISSION_LIST);
                return service.checkPassword(u.getLogin(), u.getPassword());
            case "checkLogin":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.checkLogin(u.getLogin());
            case "createUser":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.createUser(meta, u);
            case "getOrCreateUser":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.getOrCreateUser(meta, u);
            case "getUser":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.getUser(u.getLogin());
            case "setInactive":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                // The flag comes from the request's user info, so this one operation both sets and
                // clears the state. The same holds for setBlocked below.
                return service.setInactive(meta, u.getLogin(), u.isInactive());
            case "setBlocked":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.setBlocked(meta, u.getLogin(), u.isBlocked());
            case "setFailedLoginCount":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.setFailedLoginCount(meta, u.getLogin(), u.getFailedLoginCount());
            case "setPasswordUpdateTimestamp":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.setPasswordUpdateTimestamp(meta, u.getLogin(), u.getPasswordUpdateTimestamp());
            case "deleteUser":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.deleteUser(meta, u.getLogin());
            case "updatePassword":
                checkPermission(current, RESET_PASSWORD_PERMISSION_LIST);
                return service.updatePassword(new UserCredentialsImpl(u.getLogin(), u.getPassword(), r.oldPassword));
            case "addGroups":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                // Group names and properties travel inside the user info. The three property
                // operations below differ only in which service method receives them.
                return service.addGroupsToUser(meta, u.getLogin(), u.getGroupNames());
            case "removeGroups":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.removeGroupsFromUser(meta, u.getLogin(), u.getGroupNames());
            case "setUserProperties":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.setUserProperties(meta, u.getLogin(), u.getProperties());
            case "addUserProperties":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.addUserProperties(meta, u.getLogin(), u.getProperties());
            case "removeUserProperties":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.removeUserProperties(meta, u.getLogin(), u.getProperties());
            case "updateUser":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.updateUser(meta, u);
            case "setAuthentication":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.setAuthentication(meta, u.getLogin(), u.getAuthentication());
            case "sendResetPassword":
                checkPermission(current, USER_ADMIN_PERMISSION_LIST);
                return service.sendResetPassword(u.getLogin());
            default:
                // Unknown operations throw IllegalArgumentException from handle, so the service is
                // never called for them.
                throw new IllegalArgumentException("Unknown operation: " + op);
        }
    }

    /**
     * Returns normally if the user holds at least one of perms and throws otherwise. Permissions
     * are looked up by login through PermAPI, not read from the User object. A null current
     * returns at once without any lookup.
     */
    private void checkPermission(User current, Collection<String> perms){
        if( current == null ){
            //This is a valid scenario when there is an on behalf request
            return;
        }
        final UserPerms user = api.getUser(current.getLogin());
        if(perms.stream().noneMatch(user::hasPermission)) {
            throw ExceptionUtils.illegalArg("User %s does not have permission to access users.", current.getLogin());
        }
    }
}
