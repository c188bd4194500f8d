/*
 * Holds users, groups, permission specs and user property declarations in insertion-ordered maps,
 * and its public operations change them inside tasks on the context's event queue. Each operation
 * looks up its target, runs modification hooks where it applies them, changes the stored object
 * and fires a UserEvent carrying a separate copy, which is also the promise's result. Password
 * checks send LDAP users to the LDAPUASPasswordCheck service and others to the stored hash, then
 * update login counters and may resynchronise LDAP groups. A new group subscriber is first given a
 * snapshot of the whole state.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.ThrowingSupplier;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.UserCredentials;
import com.dorsavia.soa.auth.ldap.LDAPSynchronization;
import com.dorsavia.soa.auth.ldap.LDAPUASPasswordCheck;
import com.dorsavia.soa.auth.user.CredentialsCheckException;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.MetaInfo;
import com.dorsavia.soa.auth.user.Permission;
import com.dorsavia.soa.auth.user.PermissionSpec;
import com.dorsavia.soa.auth.user.UserEvent;
import com.dorsavia.soa.auth.user.UserInfo;
import com.dorsavia.soa.auth.user.hook.UserModificationHook;
import com.dorsavia.soa.auth.user.hook.UserModificationHookAPI;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASFrontEnd;
import com.dorsavia.soa.impl.UserImpl;
import com.dorsavia.soa.mail.MailService;
import com.dorsavia.soa.mail.SendMailResults;
import com.dorsavia.soa.mail.impl.SendMailQueryImpl;
import com.dorsavia.util.RandomUtil;
import com.dorsavia.util.pwd.CredentialsHasher;
import com.dorsavia.util.pwd.CredentialsHasherFactory;
import com.dorsavia.util.pwd.CredentialsHasherResult;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Server side user auth service: keeps users, groups, permission specs and user properties, and
 * fires their changes to group subscribers. Every operation runs on the context's event queue.
 */
public class UserAuthServiceImpl extends AbstractUserAuthService {
    /**
     * Keyed by login; re-putting an existing login in updateUser keeps the entry's original
     * position, so listings and snapshots stay in creation order.
     */
    private final Map<String, UserImpl> users = new LinkedHashMap<>();
    private final Map<String, GroupImpl> groups = new LinkedHashMap<>();
    private final Map<String, PermissionSpec> permSpecs = new LinkedHashMap<>();
    private final Map<String, Property<?>> props = new LinkedHashMap<>();
    /**
     * Hooks that already had init called; identity-based, so two distinct hook objects that
     * compare equal are each initialised.
     */
    private final Set<UserModificationHook> initializedHooks = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Ids come from this counter, which only grows: the first user gets 1, the next 2, and a
     * deleted user's id is not handed out again.
     */
    private int nextId = 1;

    public UserAuthServiceImpl(SOAContext ctx, String name) {
        super(ctx, name);
        // No loading step comes before readiness: all maps start empty.
        fireReady();
    }

    @Override
    public void addFrontEnds() {
        addFrontend(new UASFrontEnd(this));
    }

    @Override
    public EventQueue getEventQueue() {
        return ctx.getEventQueue();
    }

    @Override
    public Map<String, String> getServiceMetaData() {
        // Recomputed on every call: reset is reported active exactly when a MailService is found,
        // the same lookup sendResetPassword relies on.
        setMetaData("isResetPasswordActive", String.valueOf(ctx.getService(MailService.class, null) != null));
        return super.getServiceMetaData();
    }

    /**
     * Every state-changing operation goes through this so that its work runs as a task on the
     * event queue.
     */
    private <T> Promise<T> run(ThrowingSupplier<T> f) {
        return Promise.applyAsync(getEventQueue(), f);
    }

    private UserImpl user(String login) {
        UserImpl u = users.get(login);
        if (u == null) throw new IllegalArgumentException("No such user: " + login);
        return u;
    }

    private GroupImpl group(String name) {
        GroupImpl g = groups.get(name);
        if (g == null) throw new IllegalArgumentException("No such group: " + name);
        return g;
    }

    /**
     * Events and results carry a User built from a UserInfoImpl of the stored entry rather than
     * the stored map entry itself.
     */
    private static User copy(UserImpl u) {
        return UserInfo.toUserImpl(new UserInfoImpl(u));
    }

    private User fireUser(MetaInfo meta, UserEvent.Action action, UserImpl u, boolean login) {
        User c = copy(u);
        UserEventImpl e = new UserEventImpl(action, c).meta(meta);
        e.setLoginEvent(login);
        fire(e);
        return c;
    }

    private Group fireGroup(MetaInfo meta, UserEvent.Action action, GroupImpl g) {
        Group c = new GroupImpl(g);
        fire(new UserEventImpl(action, c).meta(meta));
        return c;
    }

    /**
     * Each registered hook is initialised with this service the first time it is seen, then asked
     * to approve; oldUser is null for a creation. Every caller invokes this before changing
     * anything, so a hook that throws aborts the operation with the state untouched.
     */
    private void checkHooks(UserInfo newUser, User oldUser) throws Exception {
        for (UserModificationHook h : ctx.getOrAddAPI(UserModificationHookAPI.class).getHooks()) {
            if (initializedHooks.add(h)) h.init(this);
            h.beforeModification(newUser, oldUser);
        }
    }

    /**
     * Hashes with the default hasher, keyed on the login, and stamps the update time as now;
     * callers needing another timestamp must set it afterwards, as sendResetPassword does.
     */
    private static void setPassword(UserImpl u, String password) throws Exception {
        CredentialsHasherResult h = CredentialsHasherFactory.getDefaultCredentialsHasher(false, null)
                .hashCredentials(u.getLogin(), password.toCharArray());
        u.setHash(h.getHashedPassword());
        u.setSalt(h.getSalt());
        u.setPasswordUpdateTimestamp(System.currentTimeMillis());
    }

    /**
     * Rebuilds the user with the given id and the login passed through syncCheckLogin, taking
     * every other field from info.
     */
    private UserImpl toUser(int id, UserInfo info, UserImpl old) throws Exception {
        UserImpl u = UserInfo.toUserImpl(info);
        UserImpl res = new UserImpl(id, syncCheckLogin(info.getLogin()), u.getGroupNames(), u.getProperties(), u.isTechnical(), u.isInactive(),
                u.isBlocked(), u.getPasswordUpdateTimestamp(), u.getLastConnectionTimestamp(), u.getFailedLoginCount(), u.getAuthentication());
        // Credentials precedence: a clear password is hashed anew; otherwise an explicit hash, or
        // any brand-new user, takes info's hash and salt as they are, even null; otherwise the old
        // hash and salt are kept. For example an update carrying neither password nor hash leaves
        // the password unchanged.
        if (info.getPassword() != null) {
            setPassword(res, info.getPassword());
        } else if (info.getHash() != null || old == null) {
            res.setHash(info.getHash());
            res.setSalt(info.getSalt());
        } else {
            res.setHash(old.getHash());
            res.setSalt(old.getSalt());
        }
        return res;
    }

    @Override
    public Promise<User> createUser(MetaInfo meta, UserInfo info) {
        return run(() -> {
            // Rejects a duplicate login before hooks run; nextId is consumed only after the hooks
            // approve, so a rejected creation uses no id.
            if (users.containsKey(info.getLogin())) throw new IllegalArgumentException("User already exists: " + info.getLogin());
            checkHooks(info, null);
            UserImpl u = toUser(nextId++, info, null);
            users.put(u.getLogin(), u);
            return fireUser(meta, UserEvent.Action.INSERT, u, false);
        });
    }

    @Override
    public Promise<User> getOrCreateUser(MetaInfo meta, UserInfo info) {
        // An existing user comes back as a copy with no hook call and no event; only a missing
        // login goes through createUser.
        return Promise.composeAsync(() -> users.containsKey(info.getLogin())
                ? Promise.resolvedPromise(copy(users.get(info.getLogin()))) : createUser(meta, info), getEventQueue());
    }

    @Override
    public Promise<User> updateUser(MetaInfo meta, UserInfo info) {
        return run(() -> {
            // An unknown login fails here; updateUser never creates a user.
            UserImpl old = user(info.getLogin());
            checkHooks(info, old);
            UserImpl u = toUser(old.getId(), info, old);
            users.put(u.getLogin(), u);
            return fireUser(meta, UserEvent.Action.UPDATE, u, false);
        });
    }

    @Override
    public Promise<User> deleteUser(MetaInfo meta, String login) {
        // user(login) makes an unknown login fail before anything is removed; the DELETE event
        // carries the removed entry.
        return run(() -> fireUser(meta, UserEvent.Action.DELETE, users.remove(user(login).getLogin()), false));
    }

    /**
     * Applies change to the stored user in place, then fires one UPDATE with a copy of the result.
     */
    private Promise<User> modify(MetaInfo meta, String login, ThrowingConsumer<UserImpl> change) {
        return run(() -> {
            UserImpl u = user(login);
            change.acceptThrows(u);
            return fireUser(meta, UserEvent.Action.UPDATE, u, false);
        });
    }

    @Override
    public Promise<User> addGroupsToUser(MetaInfo meta, String login, String... grps) {
        return modify(meta, login, u -> {
            // Of the operations built on modify, only this one consults hooks; they see the login
            // and the groups being added, with the current user as old state, and the groups are
            // added only after every hook approves.
            checkHooks(new UserInfoBuilder().login(login).groups(grps).get(), u);
            u.addGroups(grps);
        });
    }

    @Override
    public Promise<User> removeGroupsFromUser(MetaInfo meta, String login, String... grps) {
        return modify(meta, login, u -> u.removeGroups(grps));
    }

    @Override
    public Promise<User> setUserProperties(MetaInfo meta, String login, Config properties) {
        return modify(meta, login, u -> u.setProperties(properties));
    }

    @Override
    public Promise<User> addUserProperties(MetaInfo meta, String login, Config properties) {
        return modify(meta, login, u -> u.addProperties(properties));
    }

    @Override
    public Promise<User> removeUserProperties(MetaInfo meta, String login, Config properties) {
        return modify(meta, login, u -> u.removeProperties(properties));
    }

    @Override
    public Promise<User> setInactive(MetaInfo meta, String login, boolean inactive) {
        return modify(meta, login, u -> u.setInactive(inactive));
    }

    @Override
    public Promise<User> setBlocked(MetaInfo meta, String login, boolean blocked) {
        return modify(meta, login, u -> u.setBlocked(blocked));
    }

    @Override
    public Promise<User> setFailedLoginCount(MetaInfo meta, String login, long count) {
        return modify(meta, login, u -> u.setFailedLoginCount(count));
    }

    @Override
    public Promise<User> setPasswordUpdateTimestamp(MetaInfo meta, String login, long timestamp) {
        return modify(meta, login, u -> u.setPasswordUpdateTimestamp(timestamp));
    }

    @Override
    public Promise<User> setAuthentication(MetaInfo meta, String login, User.Authentication authentication) {
        return modify(meta, login, u -> u.setAuthentication(authentication));
    }

    @Override
    public Promise<User> checkPassword(UserCredentials creds) {
        String login = creds.getLogin();
        // The lookup and status checks run on the event queue. An unknown login gets the same
        // message as a wrong password, while blocked and inactive users are refused before any
        // password check, so their failed-login count does not grow.
        return Promise.composeAsync(() -> {
            UserImpl u = users.get(login);
            if (u == null) throw new CredentialsCheckException("Invalid login or password");
            if (u.isBlocked()) throw new CredentialsCheckException("User " + login + " is blocked");
            if (u.isInactive()) throw new CredentialsCheckException("User " + login + " is inactive");
            if (u.getAuthentication() == User.Authentication.LDAP) {
                // LDAP users are checked by the LDAPUASPasswordCheck service; its answer is
                // handled back on the event queue because onLogin changes the stored user.
                LDAPUASPasswordCheck ldap = ctx.getAppContext().getService(LDAPUASPasswordCheck.class, true);
                return ldap.checkPassword(login, creds.getPassword()).thenApplyAsync(ok -> onLogin(u, ok), getEventQueue());
            }
            return Promise.resolvedPromise(onLogin(u, matches(u, creds.getPassword())));
        }, getEventQueue());
    }

    private static boolean matches(UserImpl u, String password) throws Exception {
        // A user with no stored hash, or a null password, never matches; the hasher is chosen by
        // passing the stored hash to the factory.
        if (u.getHash() == null || password == null) return false;
        CredentialsHasher hasher = CredentialsHasherFactory.getCredentialsHasher(u.getHash(), null);
        return hasher.checkCredentials(u.getLogin(), password.toCharArray(), u.getHash(), u.getSalt());
    }

    private User onLogin(UserImpl u, boolean ok) throws Exception {
        // A failed attempt raises the count, say from 2 to 3, fires an UPDATE flagged as a login
        // event, then fails with the generic message.
        if (!ok) {
            u.setFailedLoginCount(u.getFailedLoginCount() + 1);
            fireUser(MetaInfo.DEFAULT, UserEvent.Action.UPDATE, u, true);
            throw new CredentialsCheckException("Invalid login or password");
        }
        u.setFailedLoginCount(0);
        u.setLastConnectionTimestamp(System.currentTimeMillis());
        // Group names before synchronisation, compared at the end to choose the event's login
        // flag.
        Set<String> groupsBefore = new HashSet<>(u.getGroupNames());
        LDAPSynchronization sync = ctx.getAppContext().getService(LDAPSynchronization.class, false);
        // Runs only if an LDAPSynchronization service exists, the user authenticates through LDAP
        // and the property ldapGroupSynchronization is not the string false; missing properties
        // count as enabled. The groups are then replaced wholesale by the LDAP groups, so groups
        // added locally are dropped.
        if (sync != null && u.getAuthentication() == User.Authentication.LDAP
                && (u.getProperties() == null || !"false".equals(u.getProperties().getString("ldapGroupSynchronization")))) {
            u.removeGroups(u.getGroupNames().toArray(new String[0]));
            u.addGroups(sync.getGroups(u.getLogin()).toArray(new String[0]));
        }
        // Synchronised groups are an update of the user, which permission caches apply; a plain login is not.
        return fireUser(MetaInfo.DEFAULT, UserEvent.Action.UPDATE, u, groupsBefore.equals(u.getGroupNames()));
    }

    @Override
    public Promise<User> updatePassword(UserCredentials creds) {
        return run(() -> {
            UserImpl u = user(creds.getLogin());
            // The old password is verified only when given; with a null old password the new one
            // is set unchecked.
            if (creds.getOldPassword() != null && !matches(u, creds.getOldPassword())) {
                throw new CredentialsCheckException("Invalid old password for " + creds.getLogin());
            }
            setPassword(u, creds.getPassword());
            return fireUser(MetaInfo.DEFAULT, UserEvent.Action.UPDATE, u, false);
        });
    }

    /**
     * Sets a random temporary password (marked as to be changed) and mails it to the user's "email" property.
     */
    @Override
    public Promise<User> sendResetPassword(String login) {
        return Promise.composeAsync(() -> {
            UserImpl u = user(login);
            MailService mail = ctx.getService(MailService.class, null);
            String email = u.getProperties() == null ? null : u.getProperties().getString("email");
            if (mail == null) throw new IllegalStateException("Password reset is not active");
            if (email == null) throw new IllegalArgumentException("No mail associated to this account");
            // 9 random bytes make 72 bits, which URL-safe Base64 without padding writes as 12
            // characters.
            String pwd = Base64.getUrlEncoder().withoutPadding().encodeToString(RandomUtil.generateSeed(9));
            return mail.sendMail(new SendMailQueryImpl(email, "Password reset",
                            "A temporary password was set for " + login + ": " + pwd + "\nPlease change it at your next login."))
                    .thenApplyAsync(r -> {
                        // The password is replaced only once the mail was sent with status OK; a
                        // failed send leaves the old password working.
                        if (r.getStatus() != SendMailResults.Status.OK) throw new IllegalStateException(r.getMessage());
                        setPassword(u, pwd);
                        // Must come after setPassword, which would otherwise overwrite this zero
                        // with the current time.
                        u.setPasswordUpdateTimestamp(0);
                        return fireUser(MetaInfo.DEFAULT, UserEvent.Action.UPDATE, u, false);
                    }, getEventQueue());
        }, getEventQueue());
    }

    @Override
    public Promise<Collection<User>> getUsers() {
        return run(() -> {
            Collection<User> res = new ArrayList<>();
            users.values().forEach(u -> res.add(copy(u)));
            return res;
        });
    }

    @Override
    public Promise<Collection<Group>> getGroups() {
        return run(() -> {
            Collection<Group> res = new ArrayList<>();
            groups.values().forEach(g -> res.add(new GroupImpl(g)));
            return res;
        });
    }

    @Override
    public Promise<Group> createGroup(MetaInfo meta, Group group) {
        return run(() -> {
            // Names are unique; the stored group is a new GroupImpl built from the argument, not
            // the caller's object.
            if (groups.containsKey(group.getName())) throw new IllegalArgumentException("Group already exists: " + group.getName());
            GroupImpl g = new GroupImpl(group);
            groups.put(g.getName(), g);
            return fireGroup(meta, UserEvent.Action.INSERT, g);
        });
    }

    @Override
    public Promise<Group> getOrCreateGroup(MetaInfo meta, Group group) {
        return Promise.composeAsync(() -> groups.containsKey(group.getName())
                ? Promise.resolvedPromise(new GroupImpl(groups.get(group.getName()))) : createGroup(meta, group), getEventQueue());
    }

    @Override
    public Promise<Group> updateGroup(MetaInfo meta, Group group) {
        return run(() -> {
            // Only checks that the group exists; the stored group is then replaced by a new one
            // built from the argument.
            group(group.getName());
            GroupImpl g = new GroupImpl(group);
            groups.put(g.getName(), g);
            return fireGroup(meta, UserEvent.Action.UPDATE, g);
        });
    }

    @Override
    public Promise<Group> deleteGroup(MetaInfo meta, String name) {
        return run(() -> {
            GroupImpl g = group(name);
            // Members lose the group first, each with its own user UPDATE, before the group is
            // removed and its DELETE event fired.
            for (UserImpl u : users.values()) {
                if (u.getGroupNames().contains(name)) {
                    u.removeGroups(name);
                    fireUser(meta, UserEvent.Action.UPDATE, u, false);
                }
            }
            groups.remove(name);
            return fireGroup(meta, UserEvent.Action.DELETE, g);
        });
    }

    @Override
    public Promise<Group> addPermissions(MetaInfo meta, String grp, Permission... perms) {
        return run(() -> {
            GroupImpl g = group(grp);
            g.addPermissions(perms);
            return fireGroup(meta, UserEvent.Action.UPDATE, g);
        });
    }

    @Override
    public Promise<Group> removePermissions(MetaInfo meta, String grp, Permission... perms) {
        return run(() -> {
            GroupImpl g = group(grp);
            g.removePermissions(perms);
            return fireGroup(meta, UserEvent.Action.UPDATE, g);
        });
    }

    @Override
    public Promise<?> registerPermissionSpecs(PermissionSpec... specs) {
        return run(() -> {
            // Specs are keyed by name, so registering an existing name replaces its spec; the
            // event lists every spec given.
            for (PermissionSpec s : specs) permSpecs.put(s.getName(), s);
            fire(new UserEventImpl(UserEvent.Action.INSERT, specs));
            return "";
        });
    }

    @Override
    public Promise<?> removePermissionSpecs(PermissionSpec... specs) {
        return run(() -> {
            // Names that are not registered leave the map unchanged but are still listed in the
            // DELETE event.
            for (PermissionSpec s : specs) permSpecs.remove(s.getName());
            fire(new UserEventImpl(UserEvent.Action.DELETE, specs));
            return "";
        });
    }

    @Override
    public Promise<?> registerUserProperties(Property<?>... properties) {
        return run(() -> {
            for (Property<?> p : properties) props.put(p.getName(), p);
            fire(new UserEventImpl(UserEvent.Action.INSERT, (Property[]) properties));
            return "";
        });
    }

    @Override
    protected void fireSnapshotEvent(GroupSubscription s) {
        Collection<User> us = new ArrayList<>();
        users.values().forEach(u -> us.add(copy(u)));
        Collection<Group> gs = new ArrayList<>();
        groups.values().forEach(g -> gs.add(new GroupImpl(g)));
        s.fire(new UserEventImpl(UserEvent.Type.SNAPSHOT, UserEvent.Action.SNAPSHOT, us, gs,
                new ArrayList<>(permSpecs.values()), new ArrayList<Property>(props.values())));
    }
}
