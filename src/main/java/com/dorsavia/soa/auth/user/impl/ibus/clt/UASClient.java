/*
 * Client-side UserAuthService that turns each call into a request over the bus. Every user or
 * group method builds a UserGroupRequest tagged with a UASConst operation code and hands it to a
 * new UserOperationClt or GroupOperationClt, whose exec yields the Promise returned to the caller.
 * Permission specs, property definitions, listings and subscriptions go through their own request
 * helpers. connect must run first: it stores the connection data, the factory and the meta-info
 * flag that getEventQueue, getConnection, getServerProtocolVersion and supportsMetaInfo read. Each
 * helper is built with this client, which exposes that state through getConnection and
 * supportsMetaInfo.
 */
package com.dorsavia.soa.auth.user.impl.ibus.clt;

import static com.dorsavia.soa.auth.user.impl.ibus.UASConst.*;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.UserCredentials;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.MetaInfo;
import com.dorsavia.soa.auth.user.Permission;
import com.dorsavia.soa.auth.user.PermissionSpec;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.UserEvent;
import com.dorsavia.soa.auth.user.UserInfo;
import com.dorsavia.soa.auth.user.impl.AbstractUserAuthService;
import com.dorsavia.soa.auth.user.impl.GroupImpl;
import com.dorsavia.soa.auth.user.impl.GroupSubscription;
import com.dorsavia.soa.auth.user.impl.UserInfoBuilder;
import com.dorsavia.soa.auth.user.impl.UserInfoImpl;
import com.dorsavia.soa.auth.user.impl.ibus.PermRequest;
import com.dorsavia.soa.auth.user.impl.ibus.PropRequest;
import com.dorsavia.soa.auth.user.impl.ibus.SubscribeGroupsRequest;
import com.dorsavia.soa.auth.user.impl.ibus.UserGroupRequest;
import com.dorsavia.soa.auth.user.impl.ibus.clt.req.GetGroupsClt;
import com.dorsavia.soa.auth.user.impl.ibus.clt.req.GetUsersClt;
import com.dorsavia.soa.auth.user.impl.ibus.clt.req.GroupOperationClt;
import com.dorsavia.soa.auth.user.impl.ibus.clt.req.PermRegisterClt;
import com.dorsavia.soa.auth.user.impl.ibus.clt.req.PermRemoveClt;
import com.dorsavia.soa.auth.user.impl.ibus.clt.req.PropRegisterClt;
import com.dorsavia.soa.auth.user.impl.ibus.clt.req.SubscribeGroupsClt;
import com.dorsavia.soa.auth.user.impl.ibus.clt.req.UserOperationClt;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;
import com.dorsavia.soa.impl.proto.ibus.IbusClientService;

import java.util.Collection;

public class UASClient extends AbstractUserAuthService implements IbusClientService<UserAuthService>, UserAuthService {

    /**
     * Null until connect runs; getEventQueue dereferences it and getConnection returns it as is.
     */
    private UASCnxData cnxData;
    /**
     * Set in connect and read only by getServerProtocolVersion.
     */
    private AbstractIbusServiceFactory clientFactory;
    /**
     * Cached once in connect from the SUPPORT_META_INFO factory parameter and not read again from
     * the parameters.
     */
    private boolean supportMetaInfo;

    public UASClient(SOAContext ctx, String name) {
        super(ctx, name);
    }

    @Override
    public EventQueue getEventQueue() {
        return cnxData.bus.getQueue();
    }

    /**
     * The fields are assigned before fireReady, so anything reacting to readiness already finds
     * the connection data, factory and flag in place. Calling connect again replaces all three
     * with values from the new factory.
     */
    @Override
    public void connect(AbstractIbusServiceFactory factory) {
        cnxData = new UASCnxData(factory);
        clientFactory = factory;
        supportMetaInfo = factory.getParameters().getBoolean(SUPPORT_META_INFO);
        fireReady();
    }

    @Override
    public UASCnxData getConnection() {
        return cnxData;
    }

    /**
     * The credentials travel as a UserInfo holding only the login and password.
     */
    @Override
    public Promise<User> checkPassword(UserCredentials c) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_CHECK_PASSWORD)
                .user(new UserInfoBuilder().login(c.getLogin()).password(c.getPassword()).get()));
    }

    @Override
    public Promise<User> createUser(MetaInfo meta, UserInfo u) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_CREATE).meta(meta).user(u));
    }

    /**
     * Only the login is filled in on the UserInfo; getUser and sendResetPassword build the same
     * payload under their own operation codes.
     */
    @Override
    public Promise<User> checkLogin(String login) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_CHECK_LOGIN)
                .user(new UserInfoBuilder().login(login).get()));
    }

    @Override
    public Promise<User> getOrCreateUser(MetaInfo meta, UserInfo user) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_GET_OR_CREATE).meta(meta).user(user));
    }

    @Override
    public Promise<User> getUser(String login) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_GET)
                .user(new UserInfoBuilder().login(login).get()));
    }

    /**
     * The new password goes in the UserInfo and the previous one in the request's oldPassword
     * field; no other method here sets oldPassword.
     */
    @Override
    public Promise<User> updatePassword(UserCredentials cred) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_UPDATE_PASSWORD)
                .user(new UserInfoBuilder().login(cred.getLogin()).password(cred.getPassword()).get())
                .oldPassword(cred.getOldPassword()));
    }

    @Override
    public Promise<User> sendResetPassword(String login) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_SEND_RESET_PASSWORD).user(new UserInfoBuilder().login(login).get()));
    }

    /**
     * The group names ride on a UserInfo holding only the login and those groups;
     * removeGroupsFromUser sends the same payload and differs only in its operation code.
     */
    @Override
    public Promise<User> addGroupsToUser(MetaInfo meta, String login, String... groups) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_ADD_GROUPS).meta(meta)
                .user(new UserInfoBuilder().login(login).groups(groups).get()));
    }

    /**
     * The set, add and remove property methods send the same payload, the login plus the Config;
     * only their OP_USER_*_PROPERTIES code tells them apart.
     */
    @Override
    public Promise<User> setUserProperties(MetaInfo meta, String login, Config properties) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_SET_PROPERTIES).meta(meta)
                .user(new UserInfoBuilder().login(login).properties(properties).get()));
    }

    @Override
    public Promise<User> addUserProperties(MetaInfo meta, String login, Config properties) {
        return new UserOperationClt(this).exec(
                new UserGroupRequest(OP_USER_ADD_PROPERTIES).meta(meta)
                        .user(new UserInfoBuilder().login(login).properties(properties).get()));
    }

    @Override
    public Promise<User> removeUserProperties(MetaInfo meta, String login, Config properties) {
        return new UserOperationClt(this).exec(
                new UserGroupRequest(OP_USER_REMOVE_PROPERTIES).meta(meta)
                        .user(new UserInfoBuilder().login(login).properties(properties).get()));
    }

    /**
     * Unlike the other login-only calls, the UserInfo comes straight from the UserInfoImpl login
     * constructor rather than the builder.
     */
    @Override
    public Promise<User> deleteUser(MetaInfo meta, String login) {
        return new UserOperationClt(this)
                .exec(new UserGroupRequest(OP_USER_DELETE).meta(meta).user(new UserInfoImpl(login)));
    }

    @Override
    public Promise<User> removeGroupsFromUser(MetaInfo meta, String login, String... groups) {
        return new UserOperationClt(this).exec(
                new UserGroupRequest(OP_USER_REMOVE_GROUPS).meta(meta)
                        .user(new UserInfoBuilder().login(login).groups(groups).get()));
    }

    @Override
    public Promise<Group> createGroup(MetaInfo meta, Group group) {
        return new GroupOperationClt(this).exec(new UserGroupRequest(OP_GROUP_CREATE).meta(meta).group(group));
    }

    /**
     * The group is named by a GroupImpl built from the name, with null and false as its other two
     * arguments; getGroup and both permission methods build the same kind of placeholder.
     */
    @Override
    public Promise<Group> deleteGroup(MetaInfo meta, String name) {
        return new GroupOperationClt(this).exec(new UserGroupRequest(OP_GROUP_DELETE).meta(meta).group(new GroupImpl(name, null, false)));
    }

    @Override
    public Promise<Group> updateGroup(MetaInfo meta, Group group) {
        return new GroupOperationClt(this).exec(new UserGroupRequest(OP_GROUP_UPDATE).meta(meta).group(group));
    }

    @Override
    public Promise<Group> getOrCreateGroup(MetaInfo meta, Group group) {
        return new GroupOperationClt(this).exec(new UserGroupRequest(OP_GROUP_GET_OR_CREATE).meta(meta).group(group));
    }

    @Override
    public Promise<Group> getGroup(String name) {
        return new GroupOperationClt(this).exec(new UserGroupRequest(OP_GROUP_GET).group(new GroupImpl(name, null, false)));
    }

    /**
     * The permissions are attached to the placeholder group, so one request carries the group name
     * and its permissions together.
     */
    @Override
    public Promise<Group> addPermissions(MetaInfo meta, String group, Permission... perms) {
        GroupImpl grp = new GroupImpl(group, null, false);
        grp.addPermissions(perms);
        return new GroupOperationClt(this).exec(new UserGroupRequest(OP_GROUP_ADD_PERMS).meta(meta).group(grp));
    }

    /**
     * The permissions are loaded into the placeholder exactly as in addPermissions; only
     * OP_GROUP_REMOVE_PERMS tells the two requests apart.
     */
    @Override
    public Promise<Group> removePermissions(MetaInfo meta, String group, Permission... perms) {
        GroupImpl grp = new GroupImpl(group, null, false);
        grp.addPermissions(perms);
        return new GroupOperationClt(this).exec(new UserGroupRequest(OP_GROUP_REMOVE_PERMS).meta(meta).group(grp));
    }

    /**
     * Registering and removing both send a PermRequest holding the specs array, each through its
     * own helper and operation code.
     */
    @Override
    public Promise<?> registerPermissionSpecs(PermissionSpec... perms) {
        return new PermRegisterClt(this).exec(new PermRequest(OP_PERM_REGISTER).perms(perms));
    }

    @Override
    public Promise<?> removePermissionSpecs(PermissionSpec... perms) {
        return new PermRemoveClt(this).exec(new PermRequest(OP_PERM_REMOVE).perms(perms));
    }

    /**
     * Property definitions go in a PropRequest, which, unlike the permission requests, has no
     * operation field.
     */
    @Override
    public Promise<?> registerUserProperties(Property... properties) {
        return new PropRegisterClt(this).exec(new PropRequest(properties));
    }

    /**
     * The two listing helpers get an empty string instead of a request object and resolve to a
     * collection.
     */
    @Override
    public Promise<Collection<User>> getUsers() {
        return new GetUsersClt(this).exec("");
    }

    @Override
    public Promise<Collection<Group>> getGroups() {
        return new GetGroupsClt(this).exec("");
    }

    /**
     * Unlike the other methods, this helper receives the subscriber at construction, and the
     * caller gets its promise through getPromise rather than from exec.
     */
    @Override
    public Promise<Subscription> subscribeGroups(Subscriber<UserEvent> sub, String... groups) {
        return new SubscribeGroupsClt(this, new SubscribeGroupsRequest(groups), sub).getPromise();
    }

    /**
     * Same as subscribeGroups except that the group array passed in the request is null.
     */
    @Override
    public Promise<Subscription> subscribeAllGroups(Subscriber<UserEvent> sub) {
        return new SubscribeGroupsClt(this, new SubscribeGroupsRequest(null), sub).getPromise();
    }

    /**
     * Every call throws a RuntimeException.
     */
    @Override
    protected void fireSnapshotEvent(GroupSubscription sub) {
        throw new RuntimeException("N/A");
    }

    /**
     * setInactive, setBlocked, setFailedLoginCount, setPasswordUpdateTimestamp and
     * setAuthentication share one shape: a UserInfo with the login plus the single field being
     * changed, sent under its own OP_USER_* code.
     */
    @Override
    public Promise<User> setInactive(MetaInfo meta, String login, boolean inactive) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_SET_INACTIVE).meta(meta).user(new UserInfoBuilder().login(login).inactive(inactive).get()));
    }

    @Override
    public Promise<User> setBlocked(MetaInfo meta, String login, boolean blocked) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_SET_BLOCKED).meta(meta).user(new UserInfoBuilder().login(login).blocked(blocked).get()));
    }

    /**
     * The whole caller-supplied UserInfo is sent; setting user before meta changes nothing, since
     * each setter only assigns its field.
     */
    @Override
    public Promise<User> updateUser(MetaInfo meta, UserInfo user) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_UPDATE).user(user).meta(meta));
    }

    @Override
    public Promise<User> setFailedLoginCount(MetaInfo meta, String login, long failedLoginCount) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_SET_FAILED_LOGIN_COUNT).meta(meta).user(new UserInfoBuilder().login(login).failedLoginCount(failedLoginCount).get()));
    }

    @Override
    public Promise<User> setPasswordUpdateTimestamp(MetaInfo meta, String login, long passwordUpdateTimestamp) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_SET_PASSWORD_UPDATE_TIMESTAMP).meta(meta).user(new UserInfoBuilder().login(login).passwordUpdateTimestamp(passwordUpdateTimestamp).get()));
    }

    @Override
    public Promise<User> setAuthentication(MetaInfo meta, String login, User.Authentication authentication) {
        return new UserOperationClt(this).exec(new UserGroupRequest(OP_USER_SET_AUTHENTICATION).meta(meta).user(new UserInfoBuilder().login(login).authentication(authentication).get()));
    }

    /**
     * clientFactory is set only in connect, so this needs connect to have run first.
     */
    public int getServerProtocolVersion() {
        return clientFactory.getServerProtocolVersion();
    }

    /**
     * Returns the flag cached in connect, which is false before connect runs.
     */
    public boolean supportsMetaInfo() {
        return supportMetaInfo;
    }
}
