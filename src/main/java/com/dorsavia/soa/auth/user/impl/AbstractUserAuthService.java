/*
 * Base for user authentication services. It supplies login-format checking and group-filtered
 * event subscriptions, and turns every no-MetaInfo convenience overload into a call on its
 * MetaInfo counterpart with MetaInfo.DEFAULT. Subscriptions are added and removed through the
 * service's event queue. fire must run on that queue's dispatch thread and walks every registered
 * GroupSubscription, each of which filters the event for its own subscriber. Subclasses supply
 * checkPassword(credentials), the MetaInfo-taking mutators and fireSnapshotEvent, which sends a
 * newly registered subscriber its initial state.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.MetaInfo;
import com.dorsavia.soa.auth.user.Permission;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.UserEvent;
import com.dorsavia.soa.auth.user.UserInfo;
import com.dorsavia.soa.auth.user.impl.util.PermissionSpecReader;
import com.dorsavia.soa.impl.AbstractService;
import com.dorsavia.soa.impl.UserImpl;
import com.dorsavia.soa.impl.proto.ibus.IbusClientService;

import java.util.Collection;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public abstract class AbstractUserAuthService extends AbstractService<UserAuthService> implements UserAuthService {

    private static final Log log = Logging.get(AbstractUserAuthService.class);
    /**
     * A Vector, so iterating in fire and changing the list through the event queue each work on a
     * synchronized collection. Adds happen only inside addSubscription's queued task.
     */
    private final Vector<GroupSubscription> subscriptions = new Vector<>();

    /**
     * Accepts an optional leading '$' followed by 1 to 32 letters, digits, '_', '.' or '-'.
     * matches() requires the whole login to fit, so "$svc.batch" passes, while "john doe" (space)
     * and any 33-character name fail.
     */
    private static final Pattern DEFAULT_LOGIN_PATTERN = Pattern.compile("\\$?[A-Za-z0-9_.\\-]{1,32}");
    private Pattern loginPattern = DEFAULT_LOGIN_PATTERN;

    public AbstractUserAuthService(SOAContext ctx, String name) {
        super(ctx, UserAuthService.class, name);
        // Only services that are not IbusClientService instances register the meta permissions,
        // and they do so once onReady completes.
        if (!(this instanceof IbusClientService)) {
            onReady().then(__ -> registerMetaPermissions());
        }
    }

    private void registerMetaPermissions() {
        registerPermissionSpecs(PermissionSpecReader.readPermissions("com/dorsavia/soa/auth/impl/soaPermissions.xml", getClass()));
    }

    @Override
    public Promise<User> checkPassword(String login, String password) {
        // Wraps the plain login and password in a CfgCredentials so that the credentials-based
        // overload does the actual check.
        return checkPassword(new CfgCredentials(login, password));
    }

    protected void fire(UserEventImpl e) {
        // Events must be fired on the event queue's dispatch thread. With assertions on, a call
        // from another thread fails and names both threads.
        assert getEventQueue().isDispatchThread() : "Called from " + Thread.currentThread().getName() + " instead of " + getEventQueue().getDispatchThread().getName();
        if (log.isDebugEnabled()) {
            log.debug("Fire %s", e);
        }
        // GroupSubscription.fire catches and logs its own exceptions, so one failing subscriber
        // does not stop delivery to the rest.
        for (GroupSubscription s : subscriptions) {
            s.fire(e);
        }
    }

    @Override
    public Promise<Subscription> subscribeGroups(Subscriber<UserEvent> sub, String... groups) {
        return addSubscription(new GroupSubscription(this::removeSubscription, sub, groups));
    }

    @Override
    public Promise<Subscription> subscribeAllGroups(Subscriber<UserEvent> sub) {
        return addSubscription(new GroupSubscription(this::removeSubscription, sub, null));
    }

    /**
     * The promise is returned at once but is resolved only when the queued task runs. Inside that
     * task the subscription is added before the snapshot is fired, so events fired after the
     * snapshot also reach it, and the promise resolves before the snapshot is delivered.
     */
    private Promise<Subscription> addSubscription(GroupSubscription sub) {
        getEventQueue().invokeLater(() -> {
            subscriptions.add(sub);
            sub.promise.resolve(sub);
            fireSnapshotEvent(sub);
        });
        return sub.promise;
    }

    /**
     * Called on the event queue right after s is registered, to send that one subscription its
     * initial state.
     */
    protected abstract void fireSnapshotEvent(GroupSubscription s);

    /**
     * Passed to each GroupSubscription as its cancel callback. The removal goes through the event
     * queue's testInvokeLater rather than touching the list directly.
     */
    private void removeSubscription(GroupSubscription sub) {
        getEventQueue().testInvokeLater(() -> {subscriptions.remove(sub);});
    }

    public void setLoginPattern(Pattern loginPattern) {
        // Null is rejected with a NullPointerException, so loginPattern is never null when
        // syncCheckLogin uses it.
        this.loginPattern = Objects.requireNonNull(loginPattern);
    }

    public Pattern getLoginPattern() {
        return loginPattern;
    }

    /**
     * Returns the login unchanged when it is non-null and fully matches loginPattern. Otherwise it
     * throws, and the message quotes the pattern and the rejected login.
     */
    protected String syncCheckLogin(String login) throws Exception {
        if (login == null) {
            throw new Exception("No login specified");
        }
        if (!loginPattern.matcher(login).matches()) {
            throw new Exception("Invalid login format (expected format is " + loginPattern.pattern() + "): '" + login + "'");
        }
        return login;
    }

    @Override
    public Promise<User> checkLogin(String login) {
        try {
            syncCheckLogin(login);
            // Only the format is checked here. On success the promise holds a new UserImpl built
            // from the login, and on failure it is rejected with syncCheckLogin's exception.
            return Promise.resolvedPromise(new UserImpl(0, login));
        } catch (Exception e) {
            return Promise.rejectedPromise(e);
        }
    }

    /**
     * This and the later no-MetaInfo overloads just pass MetaInfo.DEFAULT to the matching MetaInfo
     * variant, so only that variant carries the behaviour.
     */
    @Override
    public Promise<Group> addPermissions(String group, String... perms) {
        return addPermissions(MetaInfo.DEFAULT, group, perms);
    }

    @Override
    public Promise<Group> addPermissions(MetaInfo info, String group, String... perms) {
        // Each permission string is wrapped in a PermImpl before it reaches the Permission-array
        // overload.
        return addPermissions(info, group, Stream.of(perms).map(PermImpl::new).toArray(Permission[]::new));
    }

    @Override
    public Promise<Group> removePermissions(MetaInfo info, String group, Collection<Permission> perms) {
        // Turns the collection into an array for the varargs overload. An empty collection yields
        // an empty array.
        return removePermissions(info, group, perms.toArray(new Permission[0]));
    }

    @Override
    public Promise<User> updateUser(UserInfo user) {
        return updateUser(MetaInfo.DEFAULT, user);
    }

    @Override
    public Promise<User> addGroupsToUser(String login, String... groups) {
        return addGroupsToUser(MetaInfo.DEFAULT, login, groups);
    }

    @Override
    public Promise<User> removeGroupsFromUser(String login, String... groups) {
        return removeGroupsFromUser(MetaInfo.DEFAULT, login, groups);
    }

    @Override
    public Promise<User> setUserProperties(String login, Config config) {
        return setUserProperties(MetaInfo.DEFAULT, login, config);
    }

    @Override
    public Promise<Group> removePermissions(String group, Permission... perms) {
        return removePermissions(MetaInfo.DEFAULT, group, perms);
    }

    @Override
    public Promise<Group> addPermissions(String group, Permission... perms) {
        return addPermissions(MetaInfo.DEFAULT, group, perms);
    }

    @Override
    public Promise<User> setInactive(String login, boolean inactive) {
        return setInactive(MetaInfo.DEFAULT, login, inactive);
    }

    @Override
    public Promise<User> setBlocked(String login, boolean blocked) {
        return setBlocked(MetaInfo.DEFAULT, login, blocked);
    }

    @Override
    public Promise<User> setFailedLoginCount(String login, long failedLoginCount) {
        return setFailedLoginCount(MetaInfo.DEFAULT, login, failedLoginCount);
    }

    @Override
    public Promise<User> setPasswordUpdateTimestamp(String login, long passwordUpdateTimestamp) {
        return setPasswordUpdateTimestamp(MetaInfo.DEFAULT, login, passwordUpdateTimestamp);
    }

    @Override
    public Promise<User> setAuthentication(String login, User.Authentication authentication) {
        return setAuthentication(MetaInfo.DEFAULT, login, authentication);
    }

}
